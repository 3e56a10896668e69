/*
 * Part of the json-lib stand-in (see JSONObject): reads a JSON text into JSONObject and JSONArray values, as
 * leniently as the texts the program keeps need (unquoted keys, single quotes, a comma before the closing brace,
 * comments); a key given twice gathers its values into an array, as json-lib 1.1 reads it.
 */
package net.sf.json;

final class JSONParser {

	private final String text;

	private int position;

	JSONParser(String text) {
		this.text = text;
		text.length();
	}

	private JSONException error(String message) {
		return new JSONException(message + " at character " + position + " of " + text);
	}

	/** The next character that is not white space or in a comment, or 0 at the end. */
	private char next() {
		while (position < text.length()) {
			char c = text.charAt(position++);
			if (c == '/' && position < text.length() && (text.charAt(position) == '/' || text.charAt(position) == '*')) {
				boolean line = text.charAt(position) == '/';
				int end = line ? text.indexOf('\n', position) : text.indexOf("*/", position);
				if (end < 0 && !line) {
					throw error("Unclosed comment");
				}
				position = end < 0 ? text.length() : end + (line ? 1 : 2);
			} else if (c > ' ') {
				return c;
			}
		}
		return 0;
	}

	JSONObject object() {
		if (next() != '{') {
			throw error("A JSONObject text must begin with '{'");
		}
		JSONObject object = new JSONObject();
		char c = next();
		while (c != '}') {
			if (c == 0) {
				throw error("A JSONObject text must end with '}'");
			}
			position--;
			String key = token(true).toString();
			c = next();
			if (c == '=') {
				if (position < text.length() && text.charAt(position) == '>') {
					position++;
				}
			} else if (c != ':') {
				throw error("Expected a ':' after a key");
			}
			Object value = value();
			if (object.has(key)) {
				Object held = object.get(key);
				JSONArray values = held instanceof JSONArray ? (JSONArray) held : new JSONArray().add(held);
				object.putValue(key, values.add(value));
			} else {
				object.putValue(key, value);
			}
			c = next();
			if (c == ',' || c == ';') {
				c = next();
			} else if (c != '}') {
				throw error("Expected a ',' or '}'");
			}
		}
		return object;
	}

	JSONArray array() {
		if (next() != '[') {
			throw error("A JSONArray text must start with '['");
		}
		JSONArray array = new JSONArray();
		char c = next();
		while (c != ']') {
			if (c == ',' || c == ';') {
				array.add(JSONObject.NULL);
			} else {
				position--;
				array.add(value());
				c = next();
				if (c == ']') {
					break;
				}
				if (c != ',' && c != ';') {
					throw error("Expected a ',' or ']'");
				}
			}
			c = next();
		}
		return array;
	}

	/** A value: an object, an array, a string, a number, true, false or null. */
	Object value() {
		return token(false);
	}

	private Object token(boolean key) {
		char c = next();
		if (c == '{' || c == '[') {
			position--;
			return c == '{' ? object() : array();
		}
		if (c == '"' || c == '\'') {
			return string(c);
		}
		int start = --position;
		while (position < text.length() && text.charAt(position) >= ' ' && ",:]}/\\\"[{;=#".indexOf(text.charAt(position)) < 0) {
			position++;
		}
		String word = text.substring(start, position).trim();
		if (word.length() == 0) {
			throw error("Missing value.");
		}
		if (key) {
			return word;
		}
		if (word.equals("true") || word.equals("false")) {
			return Boolean.valueOf(word);
		}
		if (word.equals("null")) {
			return JSONObject.NULL;
		}
		try {
			if (word.indexOf('.') < 0 && word.indexOf('e') < 0 && word.indexOf('E') < 0) {
				long number = Long.parseLong(word);
				return number == (int) number ? (Object) Integer.valueOf((int) number) : (Object) Long.valueOf(number);
			}
		} catch (NumberFormatException e) {
			// too long for a long, or not a number
		}
		try {
			return Double.valueOf(word);
		} catch (NumberFormatException e) {
			throw new JSONException("Unquotted string '" + word + "'");
		}
	}

	private String string(char quote) {
		StringBuilder string = new StringBuilder();
		while (true) {
			if (position >= text.length()) {
				throw error("Unterminated string");
			}
			char c = text.charAt(position++);
			if (c == quote) {
				return string.toString();
			}
			if (c == '\n' || c == '\r') {
				throw error("Unterminated string");
			}
			if (c == '\\' && position < text.length()) {
				c = text.charAt(position++);
				switch (c) {
				case 'b':
					c = '\b';
					break;
				case 't':
					c = '\t';
					break;
				case 'n':
					c = '\n';
					break;
				case 'f':
					c = '\f';
					break;
				case 'r':
					c = '\r';
					break;
				case 'u':
					if (position + 4 > text.length()) {
						throw error("Substring bounds error");
					}
					c = (char) Integer.parseInt(text.substring(position, position + 4), 16);
					position += 4;
					break;
				default:
					// \" \' \\ \/ stand for the character itself
				}
			}
			string.append(c);
		}
	}
}
