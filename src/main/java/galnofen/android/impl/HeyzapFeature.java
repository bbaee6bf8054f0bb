package galnofen.android.impl;

/**
 * Enumerates two features, each tied to a string key, and resolves a key back to its constant.
 */
public enum HeyzapFeature {
    REWARDEDVIDEO("rewardedVideo"), INTERSTITIAL("takeover");

    public final String key;

    HeyzapFeature(String name) {
        this.key = name;
    }

    /**
     * Matches the key field first, then falls back to the constant name, so both "takeover" and
     * "INTERSTITIAL" give INTERSTITIAL. An unknown key throws IllegalArgumentException, and a null
     * key throws NullPointerException from valueOf.
     */
    public static HeyzapFeature lookup(final String key) throws IllegalArgumentException {
        for (HeyzapFeature feature : values()) {
            if (feature.key.equals(key)) {
                return feature;
            }
        }
        return valueOf(key);
    }
}
