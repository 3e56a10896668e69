package jp.co.fenritia.insuite.system.utils;

import org.apache.commons.lang.StringUtils;

public class ColorCodeUtil {

	private static final String PATTERN = "#?([0-9a-fA-F]{3}|[0-9a-fA-F]{6})";

	private ColorCodeUtil() {
	}

	/**
	 * Whether the text is a color code ("#rrggbb", "#rgb", with or without "#"). Blank counts as
	 * valid: it stands for no color.
	 */
	public static boolean isValidRGBString(String s) {
		return StringUtils.isBlank(s) || s.trim().matches(PATTERN);
	}

	/**
	 * A valid color code as "#rrggbb" in lower case; null for blank; anything else unchanged.
	 */
	public static String normalizeRGBString(String s) {
		if (StringUtils.isBlank(s)) {
			return null;
		}
		String t = s.trim();
		if (!t.matches(PATTERN)) {
			return s;
		}
		t = t.startsWith("#") ? t.substring(1) : t;
		if (t.length() == 3) {
			t = "" + t.charAt(0) + t.charAt(0) + t.charAt(1) + t.charAt(1) + t.charAt(2) + t.charAt(2);
		}
		return "#" + t.toLowerCase();
	}
}
