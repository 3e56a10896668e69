/*
 * Encrypts strings with Blowfish under a key given at construction and carries the ciphertext as
 * lowercase hex text. decrypt reverses encrypt, reading hex and returning UTF-8 text, and both
 * return null for null input.
 */
package jp.co.fenritia.hibiki.smartdb.background.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class Blowfish {

    private final String secretKey;

    public Blowfish(String secretKey) {
        this.secretKey = secretKey;
    }

    public String encrypt(String plainText)
    throws Exception {

        if (plainText == null) {
            return null;
        }

        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
        byte[] plainBytes = plainText.getBytes("UTF-8");
        byte[] secretBytes = cipher.doFinal(plainBytes);
        char[] encode = Hex.encodeHex(secretBytes);

        return String.valueOf(encode);
    }

    public String decrypt(String secretText)
    throws Exception {

        if (secretText == null) {
            return null;
        }

        Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
        // Hex.decodeHex throws on odd-length or non-hex input, which surfaces through the declared
        // Exception.
        byte[] secretBytes = Hex.decodeHex(secretText.toCharArray());
        byte[] plainBytes = cipher.doFinal(secretBytes);

        return new String(plainBytes, "UTF-8");
    }

    /**
     * A fresh Cipher is built on each call, so no cipher state is shared between calls. The key
     * bytes come from getBytes() with the platform default charset.
     */
    private Cipher createCipher(int mode)
    throws Exception {

        SecretKeySpec certificate = new SecretKeySpec(secretKey.getBytes(), "Blowfish");
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(mode, certificate);

        return cipher;
    }

}
