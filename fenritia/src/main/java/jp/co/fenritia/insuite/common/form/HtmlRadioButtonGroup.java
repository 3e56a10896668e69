/*
 * Renders the options of HtmlAbstractSelectElement as radio buttons sharing the element's name,
 * checks the one whose value equals selected, and gives script that unchecks them all.
 */
package jp.co.fenritia.insuite.common.form;

import jp.co.fenritia.insuite.system.utils.StringFormatter;

/**
 * A group of radio buttons of one name, one per option, each followed by its label.
 */
public class HtmlRadioButtonGroup extends HtmlAbstractSelectElement {

	@Override
	public String getClearJS() {
		return "form.getInputs('radio', '" + name + "').each(function(input){\ninput.checked = \"\";\n});\n";
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<span class='RadioButtonGroup'>");
		for (int i = 0; i < options.size(); i++) {
			String value = getOptionValue(options.get(i));
			// Ids are the name plus the option's index, e.g. name "kind" gives kind_0, kind_1, and
			// each label points to its button by that id.
			String id = name + "_" + i;
			sb.append("<input type=\"radio\"");
			HtmlAnchorElement.appendAttribute(sb, "name", name);
			HtmlAnchorElement.appendAttribute(sb, "id", id);
			HtmlAnchorElement.appendAttribute(sb, "value", value);
			HtmlAnchorElement.appendAttribute(sb, "onclick", onclick);
			// getOptionValue goes through String.valueOf, so value is never null and a null
			// selected just checks nothing.
			if (value.equals(selected)) {
				sb.append(" checked=\"checked\"");
			}
			sb.append(" /><label for=\"").append(StringFormatter.escapeXml(id)).append("\">")
					.append(StringFormatter.escapeXml(getOptionDisplayLabel(options.get(i)))).append("</label>");
		}
		return sb.append("</span>").toString();
	}
}
