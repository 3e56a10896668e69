/*
 * String helpers: a trim that counts every char up to the space char and Unicode white space as
 * blank, the UTF-8 byte length of a string and its longest prefix within a byte limit, number
 * checks, random strings, and reading and writing sizes in powers of 1024. wtrim also serves
 * defaultIfBlank and parseHumanReadableCapacity.
 */
package jp.co.fenritia.insuite.system.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

	/**
	 * A unit's index is its power of 1024: B is 0, K is 1, M is 2, up to E at 6.
	 */
	private static final String UNITS = "BKMGTPE";

	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom random = new SecureRandom();

	private StringUtil() {
	}

	private static boolean isWhite(char c) {
		// Chars up to ' ' cover the control characters as well as the space.
		return c <= ' ' || c == '\u3000' || Character.isWhitespace(c);
	}

	/**
	 * Removes leading and trailing white space, full-width spaces included. Null stays null.
	 */
	public static String wtrim(String s) {
		if (s == null) {
			return null;
		}
		int b = 0;
		int e = s.length();
		while (b < e && isWhite(s.charAt(b))) {
			b++;
		}
		while (e > b && isWhite(s.charAt(e - 1))) {
			e--;
		}
		return s.substring(b, e);
	}

	public static String defaultIfBlank(String s, String def) {
		// A string that is not blank comes back untrimmed; null or white space alone gives def.
		return StringUtils.isBlank(wtrim(s)) ? def : s;
	}

	public static int getUtf8Length(String s) {
		return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
	}

	/**
	 * The longest prefix whose UTF-8 form fits in maxBytes, never cutting a surrogate pair.
	 */
	public static String getLongestSubstringBoundToUtf8Length(String s, int maxBytes) {
		if (s == null) {
			return null;
		}
		int bytes = 0;
		int i = 0;
		while (i < s.length()) {
			int cp = s.codePointAt(i);
			// UTF-8 bytes per code point. For "aé" and an emoji, with maxBytes 4: 'a' takes 1 byte
			// and 'é' brings the total to 3. The emoji needs 4 more, making 7, so the loop stops
			// and "aé" is returned.
			int n = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
			if (bytes + n > maxBytes) {
				break;
			}
			bytes += n;
			i += Character.charCount(cp);
		}
		return s.substring(0, i);
	}

	public static boolean isIntegerString(String s) {
		try {
			// A null string makes Integer.parseInt throw NumberFormatException, so it gives false.
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isLongString(String s) {
		try {
			Long.parseLong(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isContainSlash(String s) {
		return s != null && s.indexOf('/') >= 0;
	}

	public static boolean equalWithNullEqualsEmpty(String a, String b) {
		return StringUtils.defaultString(a).equals(StringUtils.defaultString(b));
	}

	public static String getRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each char is picked uniformly from the 62 letters and digits by SecureRandom; a
			// length of 0 gives "".
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * Reads a size such as "1G", "500M", "20KB" or "100" in bytes (powers of 1024). A number without
	 * a unit is taken in defaultUnit. Throws NumberFormatException for anything else.
	 */
	public static long parseHumanReadableCapacity(String s, char defaultUnit) {
		// wtrim turns null into null, so a null size fails with a NullPointerException at
		// toUpperCase.
		String t = wtrim(s).toUpperCase();
		// "KB" becomes "K" only when the char before B is a unit other than B (index > 0), so "B"
		// alone or "100B" keep B as the unit. "20KB" becomes "20K", then unit K with power 1 gives
		// 20 * 1024 = 20480.
		if (t.endsWith("B") && t.length() > 1 && UNITS.indexOf(t.charAt(t.length() - 2)) > 0) {
			t = t.substring(0, t.length() - 1);
		}
		char unit = Character.toUpperCase(defaultUnit);
		if (t.length() > 0 && UNITS.indexOf(t.charAt(t.length() - 1)) >= 0) {
			unit = t.charAt(t.length() - 1);
			t = t.substring(0, t.length() - 1).trim();
		}
		int power = UNITS.indexOf(unit);
		if (power < 0) {
			throw new NumberFormatException("unknown unit: " + unit);
		}
		// "1.5M" gives 1.5 * 1048576 = 1572864, rounded to the nearest long.
		return Math.round(Double.parseDouble(t) * Math.pow(1024, power));
	}

	/**
	 * Writes a byte count in the given unit, e.g. 1572864 in 'M' gives "1.5M".
	 */
	public static String formatHumanReadableCapacity(long bytes, char unit) {
		char u = Character.toUpperCase(unit);
		// An unknown unit counts as power 0, bytes.
		int power = Math.max(UNITS.indexOf(u), 0);
		String n = new DecimalFormat("#,##0.##").format(bytes / Math.pow(1024, power));
		// At power 0 the unit shown is B, so 1536 with 'X' gives "1,536B"; the pattern groups
		// thousands and keeps at most two decimals.
		return power == 0 ? n + "B" : n + u;
	}
}
