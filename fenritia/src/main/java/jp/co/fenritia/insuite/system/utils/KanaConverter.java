package jp.co.fenritia.insuite.system.utils;

/**
 * Width conversion of Japanese input.
 */
public class KanaConverter {

	private KanaConverter() {
	}

	/**
	 * Turns full-width ASCII letters, digits and symbols (U+FF01 to U+FF5E) and the full-width space
	 * into their half-width forms, e.g. "１２３ＡＢ" gives "123AB". Null stays null.
	 */
	public static String hankakuConvert(String s) {
		if (s == null) {
			return null;
		}
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] >= '\uFF01' && c[i] <= '\uFF5E') {
				c[i] = (char) (c[i] - 0xFEE0);
			} else if (c[i] == '\u3000') {
				c[i] = ' ';
			}
		}
		return new String(c);
	}
}
