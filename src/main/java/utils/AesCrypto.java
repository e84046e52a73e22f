/*
 * Decrypts Base64 text made of a 16-byte IV followed by AES-CBC cipher text, using an AES-128 key
 * derived from a secret string.
 */
package utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    private static final int IV_LENGTH = 16;

    /**
     * @param encrypted Base64 of the 16-byte IV followed by the AES/CBC/PKCS5Padding cipher text
     * @param secretKey the key is the first 16 bytes of its SHA-256
     */
    public static String decrypt(String encrypted, String secretKey) throws Exception {
        byte[] input = Base64.getDecoder().decode(encrypted);
        // SHA-256 gives 32 bytes, and keeping the first 16 makes a 128-bit AES key.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(input, 0, IV_LENGTH));
        // Decryption starts after the IV, so for 48 input bytes the last 32 are deciphered.
        return new String(cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
