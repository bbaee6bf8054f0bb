/*
 * Adapts a string-based AES encryptor to the Encryptor interface. Strings go straight to the
 * wrapped encryptor. Byte arrays are Base64-encoded without line breaks, encrypted as text and
 * returned as the ASCII bytes of the result; decrypt undoes these steps in reverse order.
 */
package galnofen.android.impl.services;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;

/**
 * The store's encryption: the AES scheme of the reading SDK
 * ({@link miveren.android.sdk.utils.AESEncryptor}). Bytes are encrypted as
 * their Base64 text; null stays null.
 */
public class AESEncryptor implements Encryptor {

    private final miveren.android.sdk.utils.AESEncryptor encryptor;

    /**
     * @throws GalnofenException when there is no key
     */
    public AESEncryptor(String key) throws GalnofenException {
        if (key == null) {
            throw ExceptionManager.newException(GalnofenException.class, "Encryption key missing");
        }
        this.encryptor = new miveren.android.sdk.utils.AESEncryptor(key);
    }

    @Override
    public String encrypt(String value) {
        return encryptor.encrypt(value);
    }

    @Override
    public byte[] encrypt(byte[] value) {
        if (value == null) {
            return null;
        }
        // Base64 lets arbitrary bytes pass through the string-only encryptor. NO_WRAP keeps
        // newlines out of the text and matches the flag that decrypt uses with Base64.decode.
        String encrypted = encrypt(Base64.encodeToString(value, Base64.NO_WRAP));
        return encrypted != null ? encrypted.getBytes(StandardCharsets.US_ASCII) : null;
    }

    @Override
    public String decrypt(String value) {
        return encryptor.decrypt(value);
    }

    @Override
    public byte[] decrypt(byte[] value) {
        if (value == null) {
            return null;
        }
        // ASCII matches the bytes written by encrypt(byte[]). Input not produced by that method
        // may fail here: Base64.decode throws IllegalArgumentException on text that is not valid
        // Base64.
        String decrypted = decrypt(new String(value, StandardCharsets.US_ASCII));
        return decrypted != null ? Base64.decode(decrypted, Base64.NO_WRAP) : null;
    }
}
