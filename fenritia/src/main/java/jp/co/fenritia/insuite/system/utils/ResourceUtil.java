package jp.co.fenritia.insuite.system.utils;

import java.util.Properties;

public class ResourceUtil {

	private ResourceUtil() {
	}

	/** The trimmed property, or def when the properties are null or the value is blank. */
	public static String getString(Properties props, String key, String def) {
		String v = props != null ? StringUtil.wtrim(props.getProperty(key)) : null;
		return v == null || v.isEmpty() ? def : v;
	}
}
