package jp.co.fenritia.insuite.system.utils;

import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;

/**
 * SQL fragments that depend on the database product.
 */
public class SqlUtil {

	/** The escape character of the LIKE patterns ("... LIKE ? ESCAPE '$'"). */
	private static final char ESCAPE = '$';

	/** Stands in for a character that a MySQL utf8 (3-byte) column cannot hold. */
	private static final String REPLACEMENT = "\u3013";

	private SqlUtil() {
	}

	/** Whether the application's database is MySQL or MariaDB. */
	public static boolean isMySQL() {
		try {
			return DatabaseSessionJDBC.isMysql(Application.getHibikiApplication().getDatabaseProductName());
		} catch (SQLException e) {
			throw new IllegalStateException("cannot read the database product name", e);
		}
	}

	/**
	 * Replaces every character outside the Basic Multilingual Plane (4 bytes in UTF-8). Null stays
	 * null.
	 */
	public static String replaceSupplementary(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		s.codePoints().forEach(cp -> {
			if (Character.isSupplementaryCodePoint(cp)) {
				sb.append(REPLACEMENT);
			} else {
				sb.appendCodePoint(cp);
			}
		});
		return sb.toString();
	}

	/**
	 * Escapes '%', '_' and the escape character '$' itself for a LIKE pattern with ESCAPE '$'.
	 * Null stays null.
	 */
	public static String escapeSqlConditionalString(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (char c : s.toCharArray()) {
			if (c == '%' || c == '_' || c == ESCAPE) {
				sb.append(ESCAPE);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * "column LIKE ? ESCAPE '$'" matching the value anywhere in the column; the pattern is added to
	 * binds.
	 */
	public static String addLike_substring(String column, List<Object> binds, String value) {
		binds.add("%" + escapeSqlConditionalString(value) + "%");
		return column + " LIKE ? ESCAPE '" + ESCAPE + "'";
	}

	/**
	 * An expression joining the columns' text with the separator between them, e.g. CONCAT(a, ' ', b)
	 * on MySQL and a || ' ' || b elsewhere.
	 */
	public static String concat(String separator, String... columns) {
		String sep = "'" + separator.replace("'", "''") + "'";
		if (isMySQL()) {
			return "CONCAT(" + String.join(", " + sep + ", ", columns) + ")";
		}
		return String.join(" || " + sep + " || ", columns);
	}
}
