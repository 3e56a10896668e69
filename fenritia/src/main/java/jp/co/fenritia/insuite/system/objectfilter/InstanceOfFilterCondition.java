package jp.co.fenritia.insuite.system.objectfilter;

/**
 * Passes the objects of a class, as that class.
 */
public class InstanceOfFilterCondition<T> extends ObjectFilterCondition.AbstractFilterCondition<Object, T> {

	private final Class<T> type;

	public InstanceOfFilterCondition(Class<T> type) {
		this.type = type;
	}

	@Override
	public T filter(Object in) {
		return type.isInstance(in) ? type.cast(in) : null;
	}
}
