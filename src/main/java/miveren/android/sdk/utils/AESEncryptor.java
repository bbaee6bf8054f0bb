/*
 * Encrypts and decrypts strings with a key held for the object's lifetime. It builds on the cipher
 * and decoding in AESDecryptor.
 */
package miveren.android.sdk.utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * String encryption in the scheme of {@link AESDecryptor}. A null key passes the text through;
 * a null text, or one that can't be decrypted, gives null.
 */
public class AESEncryptor {

    private final String key;
    private final SecureRandom random = new SecureRandom();

    public AESEncryptor(String key) {
        this.key = key;
    }

    public String encrypt(String text) {
        if (text == null || key == null) {
            return text;
        }
        try {
            byte[] iv = new byte[AESDecryptor.IV_LENGTH];
            // Uses a fresh random IV on each call, so the same text encrypts to different output
            // each time.
            random.nextBytes(iv);
            byte[] cipherText = AESDecryptor.cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Puts the IV first and the cipher text after it, the layout that AESDecryptor.decrypt
            // splits at byte 16.
            byte[] data = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, data, 0, iv.length);
            System.arraycopy(cipherText, 0, data, iv.length, cipherText.length);
            // NO_WRAP gives one line with no line breaks.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.e("MIVEREN", "Failed to encrypt.", e);
            return null;
        }
    }

    public String decrypt(String text) {
        if (text == null || key == null) {
            return text;
        }
        try {
            return new String(AESDecryptor.decrypt(text, key), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // A wrong key usually shows up here as a padding failure, which is a
            // GeneralSecurityException. So is bad Base64, because AESDecryptor converts it to one.
            Log.e("MIVEREN", "Failed to decrypt.", e);
            return null;
        }
    }
}
