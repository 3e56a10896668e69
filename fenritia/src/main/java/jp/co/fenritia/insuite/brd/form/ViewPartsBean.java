/*
 * Holds display settings for page parts in one map keyed by part name: setVisible stores Boolean
 * flags, while setValue stores Booleans or strings. getVisible falls back to a default flag for
 * names without an entry, and getUrlParameter writes every entry as a query-string fragment.
 */
package jp.co.fenritia.insuite.brd.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ViewPartsBean implements Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -8461760603789635549L;

	/**
	 * Part names used as map keys, and so also as the names getUrlParameter writes.
	 */
	public static final String TITLE = "title";
	public static final String DOC_COMMON_HEADER = "documentCommonHeader";
	public static final String ACTION = "action";
	public static final String NAVI = "navi";
	public static final String LIST_BUTTON = "listButton";
	public static final String CANCEL_BUTTON = "cancelButton";
	public static final String EDIT_BUTTON = "editButton";
	public static final String PRINT_BUTTON = "printButton";
	public static final String NOTIFY_BUTTON = "notifyButton";
	public static final String DELETE_BUTTON = "deleteButton";
	public static final String RECALC_BUTTON = "recalcButton";
	public static final String LOCK_BUTTON = "lockButton";
	public static final String CONFIRM_DELETE = "confirmDelete";
	public static final String RECEIPT_MESSAGE = "receiptMessage";
	public static final String CRITERIA = "criteria";
	public static final String HEADER = "header";
	public static final String GRAPH = "graph";
	public static final String PRINTER = "printer";
	public static final String COUNT = "count";
	public static final String EXTENSION = "extension";
	public static final String TOP_PAGE_NAVI = "topPageNavi";

	/**
	 * Shared by setVisible and setValue, so a later call for the same name replaces the earlier
	 * value of either kind.
	 */
	private Map<String, Object> visible = new HashMap<String, Object>();
	private Boolean defaultVisibility = Boolean.TRUE;

	public Object getVisible(String name) {
		Object value = null;
		Object v = this.visible.get(name);
		// A name never set yields defaultVisibility, which starts as true.
		value = v != null ? v : this.defaultVisibility;
		return value;
	}

	public Object getValue(String name) {
		Object value = null;
		try {
			// A name with no entry makes toString throw, which is caught, so null comes back;
			// Boolean entries come back as "true" or "false".
			value = this.visible.get(name).toString();
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * 表示物のプロパティを設定する。
	 * @param name 表示物の名称
	 * @param value 文字列として設定したいプロパティの内容
	 */
	public void setValue( String name, Object value ) {
		if( value instanceof Boolean ) {
			this.visible.put(name, value);
		} else {
			try {
				// A null value makes toString throw and the call is ignored, leaving any earlier
				// entry in place.
				this.visible.put(name, value.toString());
			} catch (Exception e) {
			}
		}
	}

	public void setVisible( String name, Object value ) {
		if( value instanceof Boolean ) {
			this.visible.put(name, value);
		} else {
			try {
				// Boolean.valueOf gives true only for text equal to "true" ignoring case, so "yes"
				// or "1" store false.
				this.visible.put(name, Boolean.valueOf(value.toString()));
			} catch (Exception e) {
			}
		}
	}

	public void setDefaultVisibility(Object defaultVisibility) {
		if( defaultVisibility instanceof Boolean ) {
			this.defaultVisibility = (Boolean)defaultVisibility;
		} else {
			// Same parsing as setVisible, but a null argument throws instead of being ignored.
			this.defaultVisibility = Boolean.valueOf(defaultVisibility.toString());
		}
	}


	public String getUrlParameter() {
		StringBuilder buf = new StringBuilder();
		// Entry order follows the HashMap and is not fixed; each entry adds a piece such as
		// &parts.visible(title)=false.
		for (Map.Entry<String, Object> e : this.visible.entrySet()) {
			buf.append("&parts.visible(");
			buf.append(e.getKey());
			buf.append(")=");
			buf.append(e.getValue());
		}
		return buf.toString();
	}

}
