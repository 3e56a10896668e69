package jp.co.fenritia.insuite.system.utils;

/**
 * A color, written "#rrggbb".
 */
public class RGB {

	private final int value;

	/**
	 * @param color "#rrggbb", "#rgb", or either without "#"
	 * @throws IllegalArgumentException for anything else
	 */
	public RGB(String color) {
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

	@Override
	public String toString() {
		return String.format("#%06x", value);
	}
}
