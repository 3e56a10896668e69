/*
 * Struts form for list screens, holding the sort key and order, a PageBean for paging and a
 * portlet flag. The constructor starts sorting at key "" with order 0.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.form.HibikiActionForm;

/**
 * <P>一覧表示用のフォームクラス</P>
 */
public class ListForm extends HibikiActionForm {

	private static final long serialVersionUID = 856149634859144646L;

	private SortBean sort;
	private PageBean page = new PageBean();
	private boolean portlet = false;

	/**
	 * @return portlet
	 */
	public boolean isPortlet() {
		return portlet;
	}
	
	/**
	 * @param portlet セットする portlet
	 */
	public void setPortlet(boolean portlet) {
		this.portlet = portlet;
	}
	
	/**
	 * コンストラクタ
	 */
	public ListForm() {
		sort = new SortBean();
		sort.setOrder(0);
		sort.setKey("");
	}

	public SortBean getSort() {
		return sort;
	}

	/**
	 * Mutates the existing SortBean rather than replacing it, so a bean already returned by
	 * getSort sees the new key and order.
	 */
	public void setSort(String key, int order) {
		sort.setKey(key);
		sort.setOrder(order);
	}

	public PageBean getPage() {
		return page;
	}

	public void setPage(PageBean page) {
		this.page = page;
	}
}
