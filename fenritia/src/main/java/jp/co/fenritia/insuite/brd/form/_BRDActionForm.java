/*
 * Base form for BRD actions, adding popup and portlet flags and a ViewPartsBean of part settings
 * exposed through getParts.
 */
package jp.co.fenritia.insuite.brd.form;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class _BRDActionForm extends HibikiActionForm {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -7862428772032869759L;

	public static final String RSS = "rss";




	private boolean popup = false;
	private boolean portlet = false;
	private ViewPartsBean visible = new ViewPartsBean();

	public boolean isPopup() {
		return popup;
	}

	public void setPopup(boolean popup) {
		this.popup = popup;
	}

	/**
	 * Returns the held bean itself, so callers change part settings in place.
	 */
	public ViewPartsBean getParts() {
		return this.visible;
	}

	public boolean isPortlet() {
		return portlet;
	}

	public void setPortlet(boolean portlet) {
		this.portlet = portlet;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hcb = new HashCodeBuilder(17, 37);
		hcb.append(this.popup);
		hcb.append(this.portlet);
		hcb.append(this.getFunc());
		hcb.append(this.getScrollPosition());
		hcb.append(this.visible);
		return hcb.toHashCode();
	}
}
