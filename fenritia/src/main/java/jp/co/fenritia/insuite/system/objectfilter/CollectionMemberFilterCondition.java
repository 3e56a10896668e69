/*
 * Returns the input unchanged when members.contains(in) is true, otherwise null. The collection is
 * kept by reference, so later changes to it change the result.
 */
package jp.co.fenritia.insuite.system.objectfilter;

import java.util.Collection;

/**
 * Passes the objects that a collection contains.
 */
public class CollectionMemberFilterCondition<T> extends ObjectFilterCondition.AbstractFilterCondition<T, T> {

	private final Collection<? extends T> members;

	public CollectionMemberFilterCondition(Collection<? extends T> members) {
		this.members = members;
	}

	@Override
	public T filter(T in) {
		return members.contains(in) ? in : null;
	}
}
