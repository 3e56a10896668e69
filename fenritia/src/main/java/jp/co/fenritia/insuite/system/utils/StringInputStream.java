package jp.co.fenritia.insuite.system.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The bytes of a string.
 */
public class StringInputStream extends ByteArrayInputStream {

	/**
	 * @param latin1 true for one byte per char (ISO-8859-1), false for UTF-8
	 */
	public StringInputStream(String s, boolean latin1) {
		super(s.getBytes(latin1 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
	}
}
