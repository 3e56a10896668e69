/*
 * Stand-in for the Seasar2 string utility, which no registry here serves: the two members the program calls.
 */
package org.seasar.framework.util;

public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static String replace(String text, String fromText, String toText) {
		if (text == null || fromText == null || toText == null || fromText.length() == 0) {
			return text;
		}
		return text.replace(fromText, toText);
	}
}
