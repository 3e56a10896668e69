/*
 * Builds the HTML of a link from setters that each return the element, so calls chain, and writes
 * it in toString. Its static appendAttribute writes one escaped attribute and is shared by the
 * other form elements here to build their tags. getHibikiButton presets the href, onclick, the
 * button classes and a label read from the messages.
 */
package jp.co.fenritia.insuite.common.form;

import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

/**
 * An &lt;a&gt; element: an optional image (HTML, written as is) followed by the label (escaped).
 */
public class HtmlAnchorElement {

	private String href;
	private String onclick;
	private String label;
	private String imgHtml;
	private String title;
	private String target;
	private String cssClass;

	/**
	 * The standard button: a link styled as a button, labelled with the message of the key.
	 */
	public static HtmlAnchorElement getHibikiButton(String href, String onclick, String labelKey) {
		// A null href falls back to "#", so the button always has an href; the class string is
		// written exactly as given.
		HtmlAnchorElement e = new HtmlAnchorElement().setHref(href != null ? href : "#").setOnclick(onclick)
				.setCSSClass("BtnLinkDetailsSelect  BtnDetailsSelect");
		if (labelKey != null) {
			// The message text gets one space on each side; with a null key no label is set and
			// the link has no text.
			e.setLabel(" " + new HibikiMessageTool().get(labelKey) + " ");
		}
		return e;
	}

	/**
	 * Appends the attribute (name="escaped value"); nothing when the value is null.
	 */
	public static void appendAttribute(StringBuilder sb, String name, String value) {
		// A null value leaves the attribute out entirely, while an empty string still writes
		// name=""; only the value is escaped, never the name.
		if (value != null) {
			sb.append(' ').append(name).append("=\"").append(StringFormatter.escapeXml(value)).append('"');
		}
	}

	public String getHref() {
		return href;
	}

	public HtmlAnchorElement setHref(String href) {
		this.href = href;
		return this;
	}

	public HtmlAnchorElement setOnclick(String onclick) {
		this.onclick = onclick;
		return this;
	}

	public HtmlAnchorElement setLabel(String label) {
		this.label = label;
		return this;
	}

	public HtmlAnchorElement setImgHtml(String imgHtml) {
		this.imgHtml = imgHtml;
		return this;
	}

	public HtmlAnchorElement setTitle(String title) {
		this.title = title;
		return this;
	}

	public HtmlAnchorElement setTarget(String target) {
		this.target = target;
		return this;
	}

	public HtmlAnchorElement setCSSClass(String cssClass) {
		this.cssClass = cssClass;
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<a");
		appendAttribute(sb, "href", href);
		appendAttribute(sb, "onclick", onclick);
		appendAttribute(sb, "title", title);
		appendAttribute(sb, "target", target);
		appendAttribute(sb, "class", cssClass);
		sb.append('>');
		// The image HTML goes in before the label and is not escaped, so callers pass ready markup
		// here and plain text as the label.
		if (imgHtml != null) {
			sb.append(imgHtml);
		}
		if (label != null) {
			sb.append(StringFormatter.escapeXml(label));
		}
		return sb.append("</a>").toString();
	}
}
