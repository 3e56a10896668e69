package jp.co.fenritia.insuite.common.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * An element that offers options and has one selected. An option is a String (value and label),
 * an Object[] or String[] of value and label, or any object, whose value and label subclasses
 * give through getOptionValue and getOptionDisplayLabel. Options can be grouped under a label.
 */
public abstract class HtmlAbstractSelectElement {

	/**
	 * A labelled group of options.
	 */
	protected static class OptGroup {
		final String label;
		final List<Object> options = new ArrayList<Object>();

		OptGroup(String label, List<?> options) {
			this.label = label;
			this.options.addAll(options);
		}
	}

	protected String name;
	protected Integer size;
	protected String onchange;
	protected String onclick;
	/** The value of the selected option. */
	protected String selected;
	/** The options and option groups, in order. */
	protected final List<Object> options = new ArrayList<Object>();

	public String getName() {
		return name;
	}

	public HtmlAbstractSelectElement setName(String name) {
		this.name = name;
		return this;
	}

	public HtmlAbstractSelectElement setSize(int size) {
		this.size = size;
		return this;
	}

	public HtmlAbstractSelectElement setOnchange(String onchange) {
		this.onchange = onchange;
		return this;
	}

	public HtmlAbstractSelectElement setOnclick(String onclick) {
		this.onclick = onclick;
		return this;
	}

	/**
	 * Selects the option of the value: a string or number as it is, an option object by its
	 * option value.
	 */
	public HtmlAbstractSelectElement setSelected(Object value) {
		selected = value == null ? null
				: value instanceof String || value instanceof Number ? String.valueOf(value) : getOptionValue(value);
		return this;
	}

	/**
	 * Replaces the options by the strings.
	 */
	public HtmlAbstractSelectElement setOptions(List<String> values) {
		options.clear();
		options.addAll(values);
		return this;
	}

	public HtmlAbstractSelectElement addOption(Object option) {
		options.add(option);
		return this;
	}

	public HtmlAbstractSelectElement addOptions(List<?> list) {
		options.addAll(list);
		return this;
	}

	public HtmlAbstractSelectElement addOptGroup(String label, List<?> list) {
		options.add(new OptGroup(label, list));
		return this;
	}

	/**
	 * The option of the value (also inside groups), or null.
	 */
	public Object findOption(String value) {
		for (Object o : options) {
			for (Object option : o instanceof OptGroup ? ((OptGroup) o).options : Collections.singletonList(o)) {
				if (getOptionValue(option).equals(value)) {
					return option;
				}
			}
		}
		return null;
	}

	/**
	 * Selects the value of the request parameter of the element's name.
	 */
	public HtmlAbstractSelectElement setValue(HttpServletRequest request) {
		selected = request.getParameter(name);
		return this;
	}

	/**
	 * Selects the value of the bean property of the element's name (none when the bean has none).
	 */
	public HtmlAbstractSelectElement setValueFromBean(Object bean) {
		try {
			Object value = bean != null ? PropertyUtils.getProperty(bean, name) : null;
			selected = value != null ? String.valueOf(value) : null;
		} catch (Exception e) {
			selected = null;
		}
		return this;
	}

	protected String getOptionValue(Object option) {
		return String.valueOf(option instanceof Object[] ? ((Object[]) option)[0] : option);
	}

	protected String getOptionDisplayLabel(Object option) {
		if (option instanceof Object[]) {
			Object[] pair = (Object[]) option;
			return String.valueOf(pair[pair.length > 1 ? 1 : 0]);
		}
		return String.valueOf(option);
	}

	/**
	 * JavaScript that resets the element; it expects the form in the variable "form".
	 */
	public abstract String getClearJS();
}
