/*
 * Subclasses define select, and the final methods apply it to a list. find returns the first
 * match, exists reports whether any element matches, and filter returns a new list of the matches
 * in their original order.
 */
package jp.co.fenritia.hibiki.smartdb.api.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public abstract class CollectionSelector<T> {

	public abstract boolean select(T t);
	
	public final T find(List<T> list) {
		// Null or empty input gives null, which is the same as no match.
		if (CollectionUtils.isEmpty(list)) {
			return null;
		}
		
		for (T obj : list) {
			if (select(obj)) {
				return obj;
			}
		}
		
		return null;
	}

	public final boolean exists(List<T> list) {
		if (CollectionUtils.isEmpty(list)) {
			return false;
		}
		
		for (T obj : list) {
			if (select(obj)) {
				return true;
			}
		}
		
		return false;
	}

	public final List<T> filter(List<T> list) {
		if (CollectionUtils.isEmpty(list)) {
			// Empty input is returned as the very same instance, null included, rather than as a
			// new list.
			return list;
		}
		
		List<T> filtered = new ArrayList<T>();
		for (T obj : list) {
			if (select(obj)) {
				filtered.add(obj);
			}
		}
		return filtered;
	}
}
