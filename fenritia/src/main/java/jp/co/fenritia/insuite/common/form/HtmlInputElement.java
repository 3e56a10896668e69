/*
 * Renders an input tag from chained setters; toString writes each non-null attribute through
 * HtmlAnchorElement.appendAttribute in a fixed order. setValue(request) reads the parameter named
 * like the element, so setName has to come first. A label, when set, follows the tag and is tied
 * to it through the id.
 */
package jp.co.fenritia.insuite.common.form;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.utils.StringFormatter;

/**
 * An &lt;input&gt; element; a check box or radio button is followed by its label.
 */
public class HtmlInputElement {

	/**
	 * Defaults to text; setType(null) drops the type attribute altogether.
	 */
	private String type = "text";
	private String name;
	private String id;
	private String value;
	private String style;
	private Integer size;
	private Integer maxLength;
	private boolean disabled;
	private boolean checked;
	private String label;

	public HtmlInputElement setType(String type) {
		this.type = type;
		return this;
	}

	public String getName() {
		return name;
	}

	public HtmlInputElement setName(String name) {
		this.name = name;
		return this;
	}

	public HtmlInputElement setId(String id) {
		this.id = id;
		return this;
	}

	public HtmlInputElement setValue(String value) {
		this.value = value;
		return this;
	}

	/**
	 * Takes the value of the request parameter of the element's name.
	 */
	public HtmlInputElement setValue(HttpServletRequest request) {
		// Reads the parameter of the current name; a missing parameter gives null, which leaves
		// the value attribute out.
		return setValue(request.getParameter(name));
	}

	public HtmlInputElement setStyle(String style) {
		this.style = style;
		return this;
	}

	public HtmlInputElement setSize(int size) {
		this.size = size;
		return this;
	}

	public HtmlInputElement setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
		return this;
	}

	public HtmlInputElement setDisabled(boolean disabled) {
		this.disabled = disabled;
		return this;
	}

	public HtmlInputElement setChecked(boolean checked) {
		this.checked = checked;
		return this;
	}

	public HtmlInputElement setLabel(String label) {
		this.label = label;
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<input");
		HtmlAnchorElement.appendAttribute(sb, "type", type);
		HtmlAnchorElement.appendAttribute(sb, "name", name);
		HtmlAnchorElement.appendAttribute(sb, "id", id);
		HtmlAnchorElement.appendAttribute(sb, "value", value);
		// Size and maxlength are boxed so that unset ones stay null and are left out rather than
		// written as 0.
		HtmlAnchorElement.appendAttribute(sb, "size", size != null ? size.toString() : null);
		HtmlAnchorElement.appendAttribute(sb, "maxlength", maxLength != null ? maxLength.toString() : null);
		HtmlAnchorElement.appendAttribute(sb, "style", style);
		// checked and disabled are written only when true, as boolean attributes whose value
		// repeats the attribute name.
		if (checked) {
			sb.append(" checked=\"checked\"");
		}
		if (disabled) {
			sb.append(" disabled=\"disabled\"");
		}
		sb.append(" />");
		// The label's for attribute comes from id; with no id the label is written without for and
		// the browser does not link it to the input.
		if (label != null) {
			sb.append("<label");
			HtmlAnchorElement.appendAttribute(sb, "for", id);
			sb.append('>').append(StringFormatter.escapeXml(label)).append("</label>");
		}
		return sb.toString();
	}
}
