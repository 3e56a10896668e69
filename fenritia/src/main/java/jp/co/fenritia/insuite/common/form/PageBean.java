package jp.co.fenritia.insuite.common.form;

/**
 * Page state of a paged list (the same as the binder list's page bean).
 */
public class PageBean<T> extends jp.co.fenritia.insuite.brd.form.PageBean<T> {

	private static final long serialVersionUID = 1L;
}
