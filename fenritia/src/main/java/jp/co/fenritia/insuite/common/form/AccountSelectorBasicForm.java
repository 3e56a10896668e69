package jp.co.fenritia.insuite.common.form;

/**
 * The form of the basic account selector (group browsing without search).
 */
public class AccountSelectorBasicForm extends AccountSelectorForm {

	private static final long serialVersionUID = 1L;
}
