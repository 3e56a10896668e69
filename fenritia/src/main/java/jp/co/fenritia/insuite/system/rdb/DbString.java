package jp.co.fenritia.insuite.system.rdb;

/**
 * Text as stored in VARCHAR columns. Oracle keeps no empty strings (they turn into NULL), so an
 * empty or missing string is stored as a single blank and read back as empty, the same on every database.
 */
public class DbString {

	private static final String EMPTY_MARK = " ";

	public static String convert(String s) {
		return (s == null || s.isEmpty()) ? EMPTY_MARK : s;
	}

	public static String parse(String s) {
		return EMPTY_MARK.equals(s) ? "" : s;
	}
}
