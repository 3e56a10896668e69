package jp.co.fenritia.insuite.system.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class ArrayUtil {

	private ArrayUtil() {
	}

	/** A modifiable list of the elements. */
	@SafeVarargs
	public static <T> List<T> asList(T... a) {
		return new ArrayList<>(Arrays.asList(a));
	}

	public static List<Long> asList(long[] a) {
		List<Long> r = new ArrayList<>(a.length);
		for (long l : a) {
			r.add(l);
		}
		return r;
	}

	/** The elements joined by the separator, e.g. "a,b". */
	public static String asTokenString(Collection<?> c, String separator) {
		return StringUtils.join(c, separator);
	}

	/**
	 * A copy of the array, of the same component type, without the elements equal to value.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] removeAll(T[] a, Object value) {
		List<T> r = new ArrayList<>(a.length);
		for (T t : a) {
			if (!Objects.equals(t, value)) {
				r.add(t);
			}
		}
		return r.toArray((T[]) Array.newInstance(a.getClass().getComponentType(), r.size()));
	}
}
