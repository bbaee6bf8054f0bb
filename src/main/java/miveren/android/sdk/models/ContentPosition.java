/*
 * Two content sides, each mapped to a lowercase text value that getType matches
 * case-insensitively.
 */
package miveren.android.sdk.models;

public enum ContentPosition {
    Left("left"),
    Right("right");

    private final String value;

    ContentPosition(String string) {
        value = string;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * For example, "RIGHT" gives Right, while null or any other text throws
     * IllegalArgumentException.
     */
    public static ContentPosition getType(String value) {
        for (ContentPosition v : ContentPosition.values()) {
            if (v.toString().equalsIgnoreCase(value)) {
                return v;
            }
        }
        throw new IllegalArgumentException();
    }
}
