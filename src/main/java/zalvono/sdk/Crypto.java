/*
 * Encrypts a string with a key derived from another string and puts the random IV in front of the
 * cipher text, so a decryptor must take the first 16 bytes as the IV.
 */
package zalvono.sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    /**
     * AES-256/CBC/PKCS5 with the SHA-256 of the key string as the key. Returns Base64 of a random
     * 16-byte IV followed by the cipher text.
     */
    public String encrypt(String text, String key) throws NoSuchAlgorithmException, NoSuchPaddingException, GeneralSecurityException {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        // A fresh random IV on every call means the same text and key give different output each
        // time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        // Example: 5 bytes of text pad to one 16-byte block; with the IV that makes 16 + 16 = 32
        // bytes, which encode as 44 Base64 characters with no line breaks.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
