/*
 * Parses one contribution. The point and value are checked and trimmed, and the attribute text
 * becomes an ordered key/value map that ExtensionPoints matches its filters against.
 */
package jp.co.fenritia.insuite.system.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * One contribution to an extension point: its value (mostly a class name) and optional
 * attributes written as "key=value" pairs separated by ";" or ",".
 */
public class ExtensionProperty {

	private final String extensionPoint;
	private final String contributor;
	private final String value;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	/**
	 * A blank point or value throws IllegalArgumentException, and null attribute text means no
	 * attributes; contributor is kept as given.
	 */
	public ExtensionProperty(String extensionPoint, String contributor, String value, String attributes) {
		if (StringUtils.isBlank(extensionPoint) || StringUtils.isBlank(value)) {
			throw new IllegalArgumentException("extension point and value are required: " + extensionPoint + "=" + value);
		}
		this.extensionPoint = extensionPoint.trim();
		this.contributor = contributor;
		this.value = value.trim();
		// Empty pieces are dropped; the key is the text before the first '=' and the value is all
		// after it, so "a=1, b=x=y" gives {a=1, b=x=y}.
		for (String pair : StringUtils.split(StringUtils.defaultString(attributes), ";,")) {
			if (pair.indexOf('=') < 0) {
				throw new IllegalArgumentException("attribute without '=': " + pair);
			}
			this.attributes.put(StringUtils.substringBefore(pair, "=").trim(), StringUtils.substringAfter(pair, "=").trim());
		}
	}

	public String getExtensionPoint() {
		return extensionPoint;
	}

	public String getContributor() {
		return contributor;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The live map, not a copy.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		// For example, "p=com.X;{a=1}".
		return extensionPoint + "=" + value + (attributes.isEmpty() ? "" : ";" + attributes);
	}
}
