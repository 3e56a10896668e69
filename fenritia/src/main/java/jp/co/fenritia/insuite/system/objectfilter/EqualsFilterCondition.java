/*
 * Returns the input when value.equals(in), otherwise null. A null value throws
 * NullPointerException in filter.
 */
package jp.co.fenritia.insuite.system.objectfilter;

/**
 * Passes the objects equal to a value.
 */
public class EqualsFilterCondition extends ObjectFilterCondition.AbstractFilterCondition<Object, Object> {

	private final Object value;

	public EqualsFilterCondition(Object value) {
		this.value = value;
	}

	@Override
	public Object filter(Object in) {
		return value.equals(in) ? in : null;
	}
}
