package jp.co.fenritia.insuite.system.utils.crypt;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.Md5Crypt;

/**
 * The MD5-based crypt(3) hash, "$1$salt$hash".
 */
public class MD5Crypt {

	private MD5Crypt() {
	}

	/** Hashes the text with a new random salt. */
	public static String crypt(String text) {
		return Md5Crypt.md5Crypt(text.getBytes(StandardCharsets.UTF_8));
	}
}
