package jp.co.fenritia.insuite.common.conf;

import java.util.NoSuchElementException;

import org.apache.commons.logging.LogFactory;

/**
 * Key/value configuration (for example default.xml). Keys are dotted paths such as
 * "hibiki.brd.binderPageSize".
 * <p>
 * The getXxx methods return the default when the key is absent and throw an
 * IllegalArgumentException when the value cannot be converted; without a default they throw a
 * NoSuchElementException for an absent key. The defaultXxx methods never throw: an absent or
 * malformed value gives the default.
 */
public interface Configuration {

	/**
	 * @return the value of the key, or null if it is not set
	 */
	String getString(String key);

	default String getString(String key, String defaultValue) {
		String v = getString(key);
		return v == null ? defaultValue : v;
	}

	default boolean getBoolean(String key) {
		return toBoolean(key, required(key));
	}

	default Boolean getBoolean(String key, boolean defaultValue) {
		String v = getString(key);
		return v == null ? defaultValue : toBoolean(key, v);
	}

	default int getInt(String key) {
		return toInteger(key, required(key));
	}

	default int getInt(String key, int defaultValue) {
		String v = getString(key);
		return v == null ? defaultValue : toInteger(key, v);
	}

	/**
	 * @return the value, or null if the key is not set
	 */
	default Integer getInteger(String key) {
		return getInteger(key, null);
	}

	default Integer getInteger(String key, Integer defaultValue) {
		String v = getString(key);
		return v == null ? defaultValue : Integer.valueOf(toInteger(key, v));
	}

	default long getLong(String key) {
		return toLong(key, required(key));
	}

	default long getLong(String key, long defaultValue) {
		String v = getString(key);
		return v == null ? defaultValue : toLong(key, v);
	}

	default String defaultString(String key, String defaultValue) {
		return getString(key, defaultValue);
	}

	default boolean defaultBoolean(String key, boolean defaultValue) {
		try {
			return getBoolean(key, defaultValue);
		} catch (IllegalArgumentException e) {
			LogFactory.getLog(Configuration.class).warn(e.getMessage() + ", using " + defaultValue);
			return defaultValue;
		}
	}

	default int defaultInt(String key, int defaultValue) {
		try {
			return getInt(key, defaultValue);
		} catch (IllegalArgumentException e) {
			LogFactory.getLog(Configuration.class).warn(e.getMessage() + ", using " + defaultValue);
			return defaultValue;
		}
	}

	default long defaultLong(String key, long defaultValue) {
		try {
			return getLong(key, defaultValue);
		} catch (IllegalArgumentException e) {
			LogFactory.getLog(Configuration.class).warn(e.getMessage() + ", using " + defaultValue);
			return defaultValue;
		}
	}

	private String required(String key) {
		String v = getString(key);
		if (v == null) {
			throw new NoSuchElementException("configuration key " + key + " is not set");
		}
		return v;
	}

	private static boolean toBoolean(String key, String v) {
		String s = v.trim();
		if ("true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s)) {
			return true;
		}
		if ("false".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s) || "off".equalsIgnoreCase(s)) {
			return false;
		}
		throw new IllegalArgumentException("configuration key " + key + " is not a boolean: " + v);
	}

	private static int toInteger(String key, String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("configuration key " + key + " is not an integer: " + v, e);
		}
	}

	private static long toLong(String key, String v) {
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("configuration key " + key + " is not a long: " + v, e);
		}
	}
}
