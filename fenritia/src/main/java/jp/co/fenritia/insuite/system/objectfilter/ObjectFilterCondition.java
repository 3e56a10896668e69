package jp.co.fenritia.insuite.system.objectfilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A condition that also converts: {@link #filter} gives the value for an object, or null when the
 * object does not pass. The default methods apply it to whole collections.
 *
 * @param <I> the objects tested
 * @param <O> what an object is turned into
 */
public interface ObjectFilterCondition<I, O> {

	O filter(I in);

	default boolean matches(I in) {
		return filter(in) != null;
	}

	/**
	 * The value of every element, in order, nulls included.
	 */
	default List<O> map(Collection<? extends I> c) {
		List<O> r = new ArrayList<>(c.size());
		for (I in : c) {
			r.add(filter(in));
		}
		return r;
	}

	default List<O> map(I[] a) {
		return map(Arrays.asList(a));
	}

	/**
	 * The elements that pass, in order.
	 */
	@SuppressWarnings("unchecked")
	default <T extends I> List<T> grep(Collection<? extends I> c) {
		List<T> r = new ArrayList<>();
		for (I in : c) {
			if (filter(in) != null) {
				r.add((T) in);
			}
		}
		return r;
	}

	/**
	 * The elements whose key (given by the key condition) passes, in order.
	 */
	default <T> List<T> grep(Collection<T> c, ObjectFilterCondition<? super T, ? extends I> key) {
		List<T> r = new ArrayList<>();
		for (T t : c) {
			if (filter(key.filter(t)) != null) {
				r.add(t);
			}
		}
		return r;
	}

	default <T extends I> void grepInto(Iterator<T> it, Collection<? super T> into) {
		while (it.hasNext()) {
			T in = it.next();
			if (filter(in) != null) {
				into.add(in);
			}
		}
	}

	/**
	 * Adds the non-null values of the elements to the collection and returns it.
	 */
	default <C extends Collection<? super O>> C iterateInto(Iterator<? extends I> it, C into) {
		while (it.hasNext()) {
			O out = filter(it.next());
			if (out != null) {
				into.add(out);
			}
		}
		return into;
	}

	/**
	 * The first element that passes, or null.
	 */
	@SuppressWarnings("unchecked")
	default <T extends I> T findFirst(Collection<? extends I> c) {
		for (I in : c) {
			if (filter(in) != null) {
				return (T) in;
			}
		}
		return null;
	}

	/**
	 * The first element whose key passes, or null.
	 */
	default <T> T findFirst(Collection<T> c, ObjectFilterCondition<? super T, ? extends I> key) {
		for (T t : c) {
			if (filter(key.filter(t)) != null) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Removes the elements that do not pass and returns the collection.
	 */
	default <C extends Collection<? extends I>> C retainInCollection(C c) {
		c.removeIf(in -> filter(in) == null);
		return c;
	}

	/**
	 * The elements keyed by their non-null values, in order.
	 */
	default <T extends I> Map<O, T> putIntoMap(Collection<T> c) {
		Map<O, T> r = new LinkedHashMap<>();
		for (T in : c) {
			O key = filter(in);
			if (key != null) {
				r.put(key, in);
			}
		}
		return r;
	}

	/**
	 * Base for conditions written as anonymous classes: only {@link #filter} is left to write.
	 */
	public static abstract class AbstractFilterCondition<I, O> implements ObjectFilterCondition<I, O> {
	}
}
