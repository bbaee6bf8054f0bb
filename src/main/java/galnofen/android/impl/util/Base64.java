package galnofen.android.impl.util;

import java.nio.charset.Charset;

/**
 * Base64 coding for when <code>android.util.Base64</code> is not available.
 * Encoded with line separators, lines are 76 characters long and end with CRLF.
 */
public final class Base64 {

    private static final Charset ASCII = Charset.forName("US-ASCII");

    private Base64() {
    }

    public static byte[] encodeToByte(byte[] data, boolean lineSep) {
        return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
    }

    public static String encodeToString(byte[] data, boolean lineSep) {
        return new String(encodeToByte(data, lineSep), ASCII);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
