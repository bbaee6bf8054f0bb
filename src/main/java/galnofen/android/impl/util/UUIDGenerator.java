package galnofen.android.impl.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public final class UUIDGenerator {

    private UUIDGenerator() {
    }

    /**
     * @return a random id of digits and lower case letters (a random UUID in base 36), safe in names of files and URLs
     */
    public static String generateShortUUID() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer bytes = ByteBuffer.allocate(16);
        bytes.putLong(uuid.getMostSignificantBits());
        bytes.putLong(uuid.getLeastSignificantBits());
        return new BigInteger(1, bytes.array()).toString(Character.MAX_RADIX);
    }

    /**
     * @return a random UUID, drawn from a cryptographically strong generator
     */
    public static String generateSecureUUID() {
        return UUID.randomUUID().toString();
    }
}
