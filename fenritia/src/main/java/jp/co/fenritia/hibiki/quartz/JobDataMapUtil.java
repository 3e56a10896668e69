package jp.co.fenritia.hibiki.quartz;

import org.quartz.JobDataMap;

/**
 * Reads job data values that may be stored either typed or as strings (jobs defined in XML store
 * strings), falling back to a default when the key is absent.
 */
public class JobDataMapUtil {

	public static int getInt(JobDataMap map, String key, int defaultValue) {
		Object v = map.get(key);
		if (v == null) {
			return defaultValue;
		}
		return (v instanceof Number) ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
	}

	public static boolean getBoolean(JobDataMap map, String key, boolean defaultValue) {
		Object v = map.get(key);
		if (v == null) {
			return defaultValue;
		}
		return (v instanceof Boolean) ? (Boolean) v : Boolean.parseBoolean(v.toString().trim());
	}

	public static String getString(JobDataMap map, String key, String defaultValue) {
		Object v = map.get(key);
		return (v == null) ? defaultValue : v.toString();
	}
}
