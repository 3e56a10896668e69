/*
 * Stand-in for json-lib's JSONObject, written for this program: json-lib 1.1, whose API the program is written
 * against, adds a value to a key that is already there (put("k", 1) then put("k", 2) gives {"k":[1,2]}), where
 * the callers expect it replaced, and no json-lib served here has that API with a put that replaces. Only the
 * members the program calls. put replaces (a null value takes the key away); otherwise the values are kept and
 * written as json-lib 1.1 does, which the pages' scripts and the exported files read: keys in hash order, a bean
 * as the object of its getters (a null string as "", a null number as 0, a null list or array as [], a null
 * Boolean as false where json-lib wrote the string "false"), a date as its getters, an enum by its name, a string
 * that is a JSON object or array text as that object or array, "null" as null, a JSONString as the object or
 * array of its text, a "function(...){...}" string unquoted, whole doubles without ".0", "</" as "<\/".
 */
package net.sf.json;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public final class JSONObject implements JSON {

	/** The JSON null, a value of its own (get gives it, has is true). */
	static final Object NULL = new Object() {
		@Override
		public String toString() {
			return "null";
		}
	};

	private static final Pattern FUNCTION = Pattern.compile("^function\\s*\\(.*?\\)\\s*\\{.*\\}$", Pattern.DOTALL);

	private final Map<String, Object> properties = new HashMap<String, Object>();

	/** The JSON null as an object (from "null" or a null bean or map): written as null, anything else refused. */
	private boolean nullObject;

	public JSONObject() {
	}

	public JSONObject(String text) {
		this(new JSONParser(text).object());
	}

	@SuppressWarnings("rawtypes")
	public JSONObject(Map map) {
		for (Object entry : map.entrySet()) {
			Map.Entry e = (Map.Entry) entry;
			properties.put(String.valueOf(e.getKey()), e.getValue() == null ? NULL : value(e.getValue()));
		}
	}

	private JSONObject(JSONObject other) {
		properties.putAll(other.properties);
		nullObject = other.nullObject;
	}

	private static JSONObject nullObject() {
		JSONObject object = new JSONObject();
		object.nullObject = true;
		return object;
	}

	public static JSONObject fromString(String text) {
		return text == null || text.trim().equals("null") ? nullObject() : new JSONParser(text).object();
	}

	@SuppressWarnings("rawtypes")
	public static JSONObject fromMap(Map map) {
		return map == null ? nullObject() : new JSONObject(map);
	}

	@SuppressWarnings("rawtypes")
	public static JSONObject fromObject(Object object) {
		if (object == null) {
			return nullObject();
		}
		if (object instanceof JSONObject) {
			return new JSONObject((JSONObject) object);
		}
		if (object instanceof String || object instanceof JSONString) {
			return fromString(object instanceof String ? (String) object : ((JSONString) object).toJSONString());
		}
		if (object instanceof Map) {
			return new JSONObject((Map) object);
		}
		if (object instanceof Collection || object instanceof JSONArray || object.getClass().isArray()) {
			throw new JSONException("'object' is an array. Use JSONArray instead");
		}
		return fromBean(object);
	}

	/** The object of a bean's readable properties. */
	public static JSONObject fromBean(Object bean) {
		if (bean == null) {
			return nullObject();
		}
		JSONObject object = new JSONObject();
		try {
			for (PropertyDescriptor property : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
				Method getter = property.getReadMethod();
				if (getter == null) {
					continue;
				}
				getter.setAccessible(true);
				Object value = getter.invoke(bean);
				object.properties.put(property.getName(), value == null ? emptyValue(property.getPropertyType()) : value(value));
			}
		} catch (JSONException e) {
			throw e;
		} catch (Exception e) {
			throw new JSONException(e);
		}
		return object;
	}

	/** What a bean's null property is written as, by its type. */
	private static Object emptyValue(Class<?> type) {
		if (type == String.class || type == Character.class) {
			return "";
		}
		if (Number.class.isAssignableFrom(type)) {
			return Integer.valueOf(0);
		}
		if (type == Boolean.class) {
			return Boolean.FALSE;
		}
		if (type.isArray() || Collection.class.isAssignableFrom(type)) {
			return new JSONArray();
		}
		return NULL;
	}

	/** A Java value as it is kept: JSON texts parsed, numbers narrowed, beans, maps, lists and arrays converted. */
	@SuppressWarnings("rawtypes")
	static Object value(Object value) {
		if (value == null || value == NULL || value instanceof JSONObject || value instanceof JSONArray
				|| value instanceof Boolean || value instanceof Function) {
			return value == null ? NULL : value;
		}
		if (value instanceof String) {
			return stringValue((String) value);
		}
		if (value instanceof JSONString) {
			String text = ((JSONString) value).toJSONString();
			if (!text.startsWith("{") && !text.startsWith("[")) {
				throw new JSONException("Invalid JSON String");
			}
			return new JSONParser(text).value();
		}
		if (value instanceof Number) {
			return number((Number) value);
		}
		if (value instanceof Character || value instanceof Enum || value instanceof Class) {
			return value instanceof Class ? ((Class) value).getName() : value.toString();
		}
		if (value instanceof Map) {
			return new JSONObject((Map) value);
		}
		if (value instanceof Collection || value.getClass().isArray()) {
			return JSONArray.fromObject(value);
		}
		return fromBean(value);
	}

	private static Object stringValue(String text) {
		if ("null".equals(text)) {
			return NULL;
		}
		if ((text.startsWith("{") && text.endsWith("}")) || (text.startsWith("[") && text.endsWith("]"))) {
			try {
				return new JSONParser(text).value();
			} catch (JSONException e) {
				return text;
			}
		}
		if (text.startsWith("function") && FUNCTION.matcher(text).matches()) {
			return new Function(text);
		}
		return text;
	}

	private static Object number(Number number) {
		if (number instanceof Double || number instanceof Float) {
			double d = number.doubleValue();
			if (Double.isInfinite(d) || Double.isNaN(d)) {
				throw new JSONException("JSON does not allow non-finite numbers");
			}
			return Double.valueOf(d);
		}
		if (number instanceof BigDecimal || number instanceof BigInteger) {
			return number;
		}
		long l = number.longValue();
		return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
	}

	private void checkNotNull() {
		if (nullObject) {
			throw new JSONException("null object");
		}
	}

	/** Sets the key to the value, replacing what it held; a null value takes the key away. */
	public JSONObject put(String key, Object value) {
		checkNotNull();
		if (key == null) {
			throw new JSONException("Null key.");
		}
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value(value));
		}
		return this;
	}

	/** Sets a value as it is kept, for the parser. */
	void putValue(String key, Object value) {
		properties.put(key, value);
	}

	public JSONObject put(String key, int value) {
		return put(key, Integer.valueOf(value));
	}

	public JSONObject put(String key, long value) {
		return put(key, Long.valueOf(value));
	}

	public JSONObject put(String key, boolean value) {
		return put(key, Boolean.valueOf(value));
	}

	@SuppressWarnings("rawtypes")
	public JSONObject put(String key, Collection value) {
		return put(key, (Object) (value == null ? JSONArray.fromObject(null) : JSONArray.fromCollection(value)));
	}

	@SuppressWarnings("rawtypes")
	public JSONObject put(String key, Map value) {
		return put(key, (Object) fromMap(value));
	}

	/** As put, when key and value are both there. */
	public JSONObject putOpt(String key, Object value) {
		return key != null && value != null ? put(key, value) : this;
	}

	public Object remove(String key) {
		checkNotNull();
		return properties.remove(key);
	}

	public boolean has(String key) {
		checkNotNull();
		return key != null && properties.containsKey(key);
	}

	public Object opt(String key) {
		checkNotNull();
		return key == null ? null : properties.get(key);
	}

	public Object get(String key) {
		Object value = opt(key);
		if (value == null) {
			throw new JSONException("JSONObject[" + quote(key == null ? "" : key) + "] not found.");
		}
		return value;
	}

	private JSONException notA(String key, String type) {
		return new JSONException("JSONObject[" + quote(key) + "] is not a " + type + ".");
	}

	public String getString(String key) {
		return get(key).toString();
	}

	public int getInt(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : (int) toDouble(value, key);
	}

	public long getLong(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).longValue() : (long) toDouble(value, key);
	}

	private double toDouble(Object value, String key) {
		try {
			if (value instanceof String) {
				return Double.parseDouble((String) value);
			}
		} catch (NumberFormatException e) {
			// not a number
		}
		throw notA(key, "number");
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof String && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value))) {
			return "true".equalsIgnoreCase((String) value);
		}
		throw notA(key, "Boolean");
	}

	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		throw notA(key, "JSONArray");
	}

	public JSONObject getJSONObject(String key) {
		Object value = get(key);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		throw notA(key, "JSONObject");
	}

	public String optString(String key) {
		return optString(key, "");
	}

	public String optString(String key, String defaultValue) {
		Object value = opt(key);
		return value == null ? defaultValue : value.toString();
	}

	public int optInt(String key) {
		return optInt(key, 0);
	}

	public int optInt(String key, int defaultValue) {
		try {
			return has(key) ? getInt(key) : defaultValue;
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	public boolean optBoolean(String key) {
		return optBoolean(key, false);
	}

	public boolean optBoolean(String key, boolean defaultValue) {
		try {
			return has(key) ? getBoolean(key) : defaultValue;
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	public JSONArray optJSONArray(String key) {
		Object value = opt(key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	@SuppressWarnings("rawtypes")
	public Iterator keys() {
		checkNotNull();
		return properties.keySet().iterator();
	}

	public JSONArray names() {
		JSONArray names = new JSONArray();
		for (Iterator<?> keys = keys(); keys.hasNext();) {
			names.put(keys.next());
		}
		return names;
	}

	public int length() {
		checkNotNull();
		return properties.size();
	}

	public boolean isEmpty() {
		return nullObject || properties.isEmpty();
	}

	@Override
	public String toString() {
		if (nullObject) {
			return "null";
		}
		StringBuilder text = new StringBuilder("{");
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			if (text.length() > 1) {
				text.append(',');
			}
			text.append(quote(property.getKey())).append(':').append(valueToString(property.getValue()));
		}
		return text.append('}').toString();
	}

	public Writer write(Writer writer) {
		try {
			writer.write(toString());
			return writer;
		} catch (IOException e) {
			throw new JSONException(e);
		}
	}

	/** A kept value as JSON text. */
	static String valueToString(Object value) {
		if (value instanceof String) {
			return quote((String) value);
		}
		if (value instanceof Number) {
			String text = value.toString();
			if (text.indexOf('.') > 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
				text = text.replaceAll("0+$", "");
				if (text.endsWith(".")) {
					text = text.substring(0, text.length() - 1);
				}
			}
			return text;
		}
		return value.toString();
	}

	/** A string as a JSON string: quotes, backslashes, "</" and control characters escaped. */
	static String quote(String text) {
		StringBuilder quoted = new StringBuilder(text.length() + 2).append('"');
		char previous = 0;
		for (char c : text.toCharArray()) {
			switch (c) {
			case '"':
			case '\\':
				quoted.append('\\').append(c);
				break;
			case '/':
				quoted.append(previous == '<' ? "\\/" : "/");
				break;
			case '\b':
				quoted.append("\\b");
				break;
			case '\t':
				quoted.append("\\t");
				break;
			case '\n':
				quoted.append("\\n");
				break;
			case '\f':
				quoted.append("\\f");
				break;
			case '\r':
				quoted.append("\\r");
				break;
			default:
				if (c < ' ') {
					quoted.append(String.format("\\u%04x", (int) c));
				} else {
					quoted.append(c);
				}
			}
			previous = c;
		}
		return quoted.append('"').toString();
	}

	/** A "function(...){...}" string, kept to be written as it is. */
	static final class Function {

		private final String text;

		Function(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** Array elements of an array of any component type, for JSONArray. */
	static Object[] elements(Object array) {
		Object[] elements = new Object[Array.getLength(array)];
		for (int i = 0; i < elements.length; i++) {
			elements[i] = Array.get(array, i);
		}
		return elements;
	}
}
