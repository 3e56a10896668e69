/*
 * Stand-in for json-lib's JSONString (see JSONObject): a value that gives its own JSON text, an object or an array,
 * which is kept as that object or array when put (RGB writes itself {"rgb":"#rrggbb"}).
 */
package net.sf.json;

public interface JSONString {

	String toJSONString();
}
