/*
 * Decrypts text made by AESEncryptor or read from an encrypted asset. The stream overload reads
 * all the bytes, decodes them as Base64 text and decrypts them. It returns the plaintext as a
 * UTF-8 reader. The shared cipher helper is also used by AESEncryptor, so both classes derive the
 * key the same way.
 */
package miveren.android.sdk.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES scheme of the assets and of {@link AESEncryptor}: AES-256/CBC/PKCS5Padding, keyed by the
 * SHA-256 of the secret; the 16-byte IV precedes the cipher text, and the whole is Base64 text.
 */
public class AESDecryptor {

    static final int IV_LENGTH = 16;

    /**
     * Holds the whole stream in memory and closes it even if reading fails.
     */
    public static Reader decrypt(InputStream in, String key) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        byte[] plain = decrypt(new String(out.toByteArray(), StandardCharsets.US_ASCII), key);
        return new InputStreamReader(new ByteArrayInputStream(plain), StandardCharsets.UTF_8);
    }

    /**
     * Turns a bad Base64 string or a short input into GeneralSecurityException, so callers have
     * one exception type to handle.
     */
    static byte[] decrypt(String base64, String key) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not Base64 text.", e);
        }
        // Needs at least one byte after the IV. A 16-byte input has an IV but no cipher text.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Cipher text too short.");
        }
        // The first 16 bytes are the IV, and the rest is decrypted in place from offset 16.
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        // Hashing gives 32 bytes for a key of any length, so even a one-character key yields an
        // AES-256 key.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
