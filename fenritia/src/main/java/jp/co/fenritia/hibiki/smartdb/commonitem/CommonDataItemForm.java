/*
 * Form bean holding the type, key and name of one common data item, an existed flag, and the state
 * of the item list view. The sort and page objects are created once per form, and the getters hand
 * out those same instances. Callers therefore change them in place.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import jp.co.fenritia.insuite.brd.form._BRDActionForm;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.form.PageBean;

/**
 * Action form of one common data item (type, key, name), plus the sort and paging state of the
 * data item list.
 */
public class CommonDataItemForm extends _BRDActionForm {
	private static final long serialVersionUID = 1L;
	private String dataType;
	private String dataKey;
	private String name;
	/**
	 * Only the setter changes this flag; nothing in this class derives it from the other fields.
	 */
	private boolean existed;
	private final SortBean sort = new SortBean();
	/**
	 * Final, so paging state lives as long as the form and cannot be swapped for another PageBean.
	 */
	private final PageBean<CommonDataItem> page = new PageBean<CommonDataItem>();

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataKey() {
		return dataKey;
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isExisted() {
		return existed;
	}

	public void setExisted(boolean existed) {
		this.existed = existed;
	}

	public PageBean<CommonDataItem> getPage() {
		return page;
	}

	public SortBean getSort() {
		return sort;
	}
}
