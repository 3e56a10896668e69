package jp.co.fenritia.insuite.system.utils;

public class Base64 {

	private Base64() {
	}

	/** Decodes Base64 text; characters outside the alphabet are skipped. */
	public static byte[] decodeBase64(String s) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(s);
	}
}
