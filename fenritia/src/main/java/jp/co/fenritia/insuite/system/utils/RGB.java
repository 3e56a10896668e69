package jp.co.fenritia.insuite.system.utils;

import net.sf.json.JSONObject;
import net.sf.json.JSONString;

/**
 * A color, written "#rrggbb"; in JSON {"rgb":"#rrggbb"}.
 */
public class RGB implements JSONString {

	private final int value;

	/**
	 * @param color "#rrggbb", "#rgb", either without "#", or the JSON an RGB is written as
	 * @throws IllegalArgumentException for anything else
	 */
	public RGB(String color) {
		if (color != null && color.trim().startsWith("{")) {
			color = JSONObject.fromObject(color).optString("rgb");
		}
		String n = ColorCodeUtil.normalizeRGBString(color);
		if (n == null || !n.matches("#[0-9a-f]{6}")) {
			throw new IllegalArgumentException("not a color: " + color);
		}
		this.value = Integer.parseInt(n.substring(1), 16);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RGB && ((RGB) o).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	/**
	 * json-lib writes a value only as a JSON object or array (an object without getters as {}), so an RGB put in a
	 * JSONObject (a common form item's bgColor) is written {"rgb":"#rrggbb"}, which its getString gives the
	 * constructor back.
	 */
	@Override
	public String toJSONString() {
		return "{\"rgb\":\"" + this + "\"}";
	}

	@Override
	public String toString() {
		return String.format("#%06x", value);
	}
}
