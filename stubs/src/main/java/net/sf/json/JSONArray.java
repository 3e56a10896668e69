/*
 * Stand-in for json-lib's JSONArray (see JSONObject, why): only the members the program calls; elements are kept
 * and written as JSONObject keeps its values. toList and toArray with a class give strings for String (as the
 * callers read them) and beans filled through their setters for a bean class.
 */
package net.sf.json;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class JSONArray implements JSON {

	private final List<Object> elements = new ArrayList<Object>();

	public JSONArray() {
	}

	public JSONArray(String text) {
		elements.addAll(new JSONParser(text).array().elements);
	}

	public static JSONArray fromString(String text) {
		return new JSONParser(text).array();
	}

	@SuppressWarnings("rawtypes")
	public static JSONArray fromCollection(Collection collection) {
		JSONArray array = new JSONArray();
		if (collection != null) {
			for (Object element : collection) {
				array.put(element);
			}
		}
		return array;
	}

	public static JSONArray fromArray(Object[] objects) {
		return fromCollection(Arrays.asList(objects));
	}

	/** A collection, array or JSON array text as an array; anything else as an array of it. */
	@SuppressWarnings("rawtypes")
	public static JSONArray fromObject(Object object) {
		if (object instanceof JSONArray) {
			return fromCollection(((JSONArray) object).elements);
		}
		if (object instanceof Collection) {
			return fromCollection((Collection) object);
		}
		if (object != null && object.getClass().isArray()) {
			return fromArray(JSONObject.elements(object));
		}
		if (object instanceof String) {
			return fromString((String) object);
		}
		return new JSONArray().put(object);
	}

	public JSONArray put(Object value) {
		elements.add(JSONObject.value(value));
		return this;
	}

	/** Adds a value as it is kept, for the parser. */
	JSONArray add(Object value) {
		elements.add(value);
		return this;
	}

	public JSONArray put(JSON value) {
		return put((Object) value);
	}

	/** A null string is put as "". */
	public JSONArray put(String value) {
		return put((Object) (value == null ? "" : value));
	}

	public int length() {
		return elements.size();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	@SuppressWarnings("rawtypes")
	public Iterator iterator() {
		return elements.iterator();
	}

	public Object[] toArray() {
		return elements.toArray();
	}

	public Object get(int index) {
		if (index < 0 || index >= elements.size()) {
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		return elements.get(index);
	}

	public String getString(int index) {
		return get(index).toString();
	}

	public int getInt(int index) {
		Object value = get(index);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			if (value instanceof String) {
				return (int) Double.parseDouble((String) value);
			}
		} catch (NumberFormatException e) {
			// not a number
		}
		throw new JSONException("JSONArray[" + index + "] is not a number.");
	}

	public JSONObject getJSONObject(int index) {
		Object value = get(index);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
	}

	public JSONObject optJSONObject(int index) {
		Object value = index < 0 || index >= elements.size() ? null : elements.get(index);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public JSONArray optJSONArray(int index) {
		Object value = index < 0 || index >= elements.size() ? null : elements.get(index);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	/** The elements as Java values: null for null, a list for an array. */
	@SuppressWarnings("rawtypes")
	public static List toList(JSONArray array) {
		List<Object> list = new ArrayList<Object>();
		for (Object element : array.elements) {
			list.add(element == JSONObject.NULL ? null : element instanceof JSONArray ? toList((JSONArray) element) : element);
		}
		return list;
	}

	/** The elements as the class: strings for String, otherwise beans filled from the objects. */
	@SuppressWarnings("rawtypes")
	public static List toList(JSONArray array, Class type) {
		List<Object> list = new ArrayList<Object>();
		for (Object element : array.elements) {
			list.add(convert(element, type));
		}
		return list;
	}

	@SuppressWarnings("rawtypes")
	public static Object[] toArray(JSONArray array, Class type) {
		return toList(array, type).toArray();
	}

	/** An element as a value of the type: a string, a number, a boolean, a list, or a bean filled through its setters. */
	private static Object convert(Object element, Class<?> type) {
		if (element == JSONObject.NULL) {
			return null;
		}
		if (element instanceof JSONArray) {
			return toList((JSONArray) element, type);
		}
		if (type == String.class) {
			return element.toString();
		}
		if (!(element instanceof JSONObject)) {
			return simpleValue(element, type);
		}
		JSONObject object = (JSONObject) element;
		try {
			Object bean = type.getDeclaredConstructor().newInstance();
			PropertyDescriptor[] properties = Introspector.getBeanInfo(type).getPropertyDescriptors();
			for (Iterator<?> keys = object.keys(); keys.hasNext();) {
				String key = (String) keys.next();
				Method setter = null;
				for (PropertyDescriptor property : properties) {
					if (property.getName().equals(key)) {
						setter = property.getWriteMethod();
					}
				}
				if (setter == null) {
					throw new NoSuchMethodException("Unknown property '" + key + "' on class '" + type + "'");
				}
				Object value = object.get(key);
				Class<?> propertyType = setter.getParameterTypes()[0];
				setter.invoke(bean, value instanceof JSONArray ? toList((JSONArray) value)
						: value == JSONObject.NULL ? null : simpleValue(value, propertyType));
			}
			return bean;
		} catch (Exception e) {
			throw new JSONException(e);
		}
	}

	private static Object simpleValue(Object value, Class<?> type) {
		String text = value.toString();
		if (type == String.class) {
			return text;
		}
		if (type == int.class || type == Integer.class) {
			return value instanceof Number ? ((Number) value).intValue() : (int) Double.parseDouble(text);
		}
		if (type == long.class || type == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : (long) Double.parseDouble(text);
		}
		if (type == double.class || type == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		}
		return value;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("[");
		for (Object element : elements) {
			if (text.length() > 1) {
				text.append(',');
			}
			text.append(JSONObject.valueToString(element));
		}
		return text.append(']').toString();
	}
}
