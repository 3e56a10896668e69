/*
 * Stand-in for json-lib's JSON type (see JSONObject): what a JSONObject and a JSONArray have in common, taken by
 * JSONArray.put(JSON); the program calls nothing through it.
 */
package net.sf.json;

public interface JSON {
}
