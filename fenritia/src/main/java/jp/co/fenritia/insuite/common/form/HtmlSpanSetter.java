/*
 * Renders two text inputs named from the base name plus _minValue and _maxValue, the escaped
 * separator between them and a clear button with the same classes as getHibikiButton's. setValues
 * refills both from the request parameters of those names. The button empties both in the browser,
 * and getClearJS does the same through the form variable.
 */
package jp.co.fenritia.insuite.common.form;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.velocity.tools.struts.MessageTool;

/**
 * Two text inputs for a range of numbers: NAME_minValue and NAME_maxValue, with the separator
 * between them and a button that clears both.
 */
public class HtmlSpanSetter {

	/**
	 * Shifts each character from U+FF01 to U+FF5E down by 0xFEE0, e.g. U+FF11 becomes U+0031, the
	 * digit 1; it runs on change, once the value has been typed.
	 */
	private static final String TO_HANKAKU = "this.value=this.value.replace(/[\\uFF01-\\uFF5E]/g,"
			+ "function(c){return String.fromCharCode(c.charCodeAt(0)-0xFEE0);});";

	private final String name;
	private MessageTool messages;
	private boolean convertToHankaku;
	private String rangeSeparator = "\uFF5E";
	private String minValue;
	private String maxValue;

	public HtmlSpanSetter(String name) {
		this.name = name;
	}

	public void setMessageTool(MessageTool messages) {
		this.messages = messages;
	}

	/**
	 * Whether full-width characters typed in are turned into half-width ones.
	 */
	public void setConvertToHankaku(boolean convertToHankaku) {
		this.convertToHankaku = convertToHankaku;
	}

	public void setRangeSeparator(String rangeSeparator) {
		this.rangeSeparator = rangeSeparator;
	}

	public void setValues(HttpServletRequest request) {
		minValue = request.getParameter(name + "_minValue");
		maxValue = request.getParameter(name + "_maxValue");
	}

	public String getClearJS() {
		return "form['" + name + "_minValue'].value = '';\nform['" + name + "_maxValue'].value = '';\n";
	}

	/**
	 * Name and id are the same string, which the clear button's $() lookup by id relies on.
	 */
	private String input(String suffix, String value) {
		StringBuilder sb = new StringBuilder("<input type=\"text\" size=\"10\"");
		HtmlAnchorElement.appendAttribute(sb, "name", name + suffix);
		HtmlAnchorElement.appendAttribute(sb, "id", name + suffix);
		HtmlAnchorElement.appendAttribute(sb, "value", value);
		// The onchange attribute is written only when conversion is on; otherwise it is null and
		// left out.
		HtmlAnchorElement.appendAttribute(sb, "onchange", convertToHankaku ? TO_HANKAKU : null);
		return sb.append(" />").toString();
	}

	@Override
	public String toString() {
		// A MessageTool, when set, gives the button label; otherwise a new HibikiMessageTool looks
		// up the same key.
		String clear = messages != null ? String.valueOf(messages.get("button.clear")) : new HibikiMessageTool().get("button.clear");
		// The final return false stops the browser from following the link's "#" href.
		String clearJS = "$('" + name + "_minValue').value='';$('" + name + "_maxValue').value='';return false;";
		return "<span class='SpanSetter'>" + input("_minValue", minValue) + "&nbsp;"
				+ StringFormatter.escapeXml(rangeSeparator) + "&nbsp;"
				+ input("_maxValue", maxValue) + "&nbsp;"
				+ new HtmlAnchorElement().setHref("#").setOnclick(clearJS).setCSSClass("BtnLinkDetailsSelect  BtnDetailsSelect")
						.setLabel(" " + clear + " ")
				+ "</span>";
	}
}
