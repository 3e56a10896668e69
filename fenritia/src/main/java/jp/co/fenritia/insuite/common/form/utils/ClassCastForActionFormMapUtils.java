package jp.co.fenritia.insuite.common.form.utils;

import java.util.Map;

/**
 * Struts fills map-backed form properties with the String[] of the request parameter, whatever the
 * map's declared value type. This turns such values back into single strings.
 */
public final class ClassCastForActionFormMapUtils {

	private ClassCastForActionFormMapUtils() {
	}

	/**
	 * Replaces, in place, every String[] value by its first element (null when empty) and returns
	 * the same map.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> mapValueClassCast(Map<K, V> map) {
		if (map != null) {
			for (Map.Entry<K, V> e : map.entrySet()) {
				Object value = e.getValue();
				if (value instanceof String[]) {
					String[] values = (String[]) value;
					e.setValue((V) (values.length > 0 ? values[0] : null));
				}
			}
		}
		return map;
	}
}
