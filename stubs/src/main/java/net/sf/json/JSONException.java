/*
 * Stand-in for json-lib's JSONException (see JSONObject): thrown when a key or index is missing, a value is not
 * of the type asked for, or a text is not JSON.
 */
package net.sf.json;

public class JSONException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}

	public JSONException(Throwable cause) {
		super(cause);
	}
}
