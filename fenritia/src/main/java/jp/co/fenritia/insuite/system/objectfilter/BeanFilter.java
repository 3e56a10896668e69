package jp.co.fenritia.insuite.system.objectfilter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Conditions built from classes and bean getters.
 */
public class BeanFilter {

	private BeanFilter() {
	}

	public static <T> ObjectFilterCondition<Object, T> isInstanceOf(Class<T> type) {
		return new InstanceOfFilterCondition<>(type);
	}

	/**
	 * Turns an object into the result of its public no-argument method of that name.
	 *
	 * @param resultType the method's result type; a primitive type stands for its wrapper
	 */
	public static <T, R> ObjectFilterCondition<T, R> getter(Class<T> type, String methodName, Class<R> resultType) {
		final Method method;
		try {
			method = type.getMethod(methodName);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(type.getName() + "." + methodName + "()", e);
		}
		return new ObjectFilterCondition.AbstractFilterCondition<T, R>() {
			@SuppressWarnings("unchecked")
			@Override
			public R filter(T in) {
				try {
					return (R) method.invoke(in);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException(e.getCause());
				}
			}
		};
	}

	/**
	 * Passes the objects whose getter returns a value equal to the given one.
	 */
	public static <T> ObjectFilterCondition<T, T> getterResultEquals(Class<T> type, String methodName, final Object value) {
		final ObjectFilterCondition<T, Object> getter = getter(type, methodName, Object.class);
		return new ObjectFilterCondition.AbstractFilterCondition<T, T>() {
			@Override
			public T filter(T in) {
				return value.equals(getter.filter(in)) ? in : null;
			}
		};
	}

	/**
	 * Passes exactly the objects that the condition rejects.
	 */
	public static <I> ObjectFilterCondition<I, I> not(final ObjectFilterCondition<I, ?> condition) {
		return new ObjectFilterCondition.AbstractFilterCondition<I, I>() {
			@Override
			public I filter(I in) {
				return condition.filter(in) == null ? in : null;
			}
		};
	}
}
