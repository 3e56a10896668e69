/*
 * Renders a select element from the options of HtmlAbstractSelectElement, writing groups as
 * optgroup elements and marking the option whose value equals selected. getClearJS gives script
 * that resets each select of the name to its first option.
 */
package jp.co.fenritia.insuite.common.form;

import jp.co.fenritia.insuite.system.utils.StringFormatter;

/**
 * A &lt;select&gt; element.
 */
public class HtmlSelectElement extends HtmlAbstractSelectElement {

	@Override
	public String getClearJS() {
		return "form.select('select[name=\"" + name + "\"]').each(function(input){\ninput.selectedIndex = 0;\n});\n";
	}

	@Override
	public String toString() {
		return toString("");
	}

	/**
	 * The element with the id made of its name and the suffix.
	 */
	public String toString(String idSuffix) {
		StringBuilder sb = new StringBuilder("<select");
		HtmlAnchorElement.appendAttribute(sb, "name", name);
		// With name "type" and suffix "_2" the id is type_2; toString() passes an empty suffix, so
		// the id equals the name.
		HtmlAnchorElement.appendAttribute(sb, "id", name != null ? name + idSuffix : null);
		HtmlAnchorElement.appendAttribute(sb, "size", size != null ? size.toString() : null);
		HtmlAnchorElement.appendAttribute(sb, "onchange", onchange);
		HtmlAnchorElement.appendAttribute(sb, "onclick", onclick);
		sb.append('>');
		for (Object o : options) {
			if (o instanceof OptGroup) {
				sb.append("<optgroup");
				HtmlAnchorElement.appendAttribute(sb, "label", ((OptGroup) o).label);
				sb.append('>');
				for (Object option : ((OptGroup) o).options) {
					appendOption(sb, option);
				}
				sb.append("</optgroup>");
			} else {
				appendOption(sb, o);
			}
		}
		return sb.append("</select>").toString();
	}

	private void appendOption(StringBuilder sb, Object option) {
		String value = getOptionValue(option);
		sb.append("<option");
		HtmlAnchorElement.appendAttribute(sb, "value", value);
		// Values compare as strings: a selected of "1" matches an option built from Integer 1,
		// since both pass through String.valueOf.
		if (value.equals(selected)) {
			sb.append(" selected=\"selected\"");
		}
		// The display label is escaped, while the value is escaped by appendAttribute.
		sb.append('>').append(StringFormatter.escapeXml(getOptionDisplayLabel(option))).append("</option>");
	}
}
