/*
 * Encrypts a known text with the JCE's AES/CBC/PKCS5Padding and checks that AesCrypto.decrypt
 * recovers it. The input is Base64 of the IV followed by the ciphertext, and the key is derived
 * from the passphrase.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class AesCryptoTest {
    @Test
    void decryptsTheIvPrefixedCipherText() throws Exception {
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        // The key is the first 16 bytes of the passphrase's SHA-256, giving AES-128. decrypt must
        // derive its key the same way.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("the secret".getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal("http://localhost/webhook".getBytes(StandardCharsets.UTF_8));
        // The 24-byte text pads to 32 bytes of ciphertext. copyOf makes a 48-byte array starting
        // with the 16-byte IV, and arraycopy fills the rest.
        byte[] input = Arrays.copyOf(iv, iv.length + cipherText.length);
        System.arraycopy(cipherText, 0, input, iv.length, cipherText.length);

        assertEquals("http://localhost/webhook", AesCrypto.decrypt(Base64.getEncoder().encodeToString(input), "the secret"));
    }
}
