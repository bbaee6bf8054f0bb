package galnofen.android.impl.util;

import org.json.JSONObject;

/**
 * A key to value table read from a JSON object (of the envars).
 */
public class Mappings<T> {

    private final JSONObject mappings;

    public Mappings(JSONObject mappings) {
        this.mappings = mappings;
    }

    /**
     * @return the value for the key, or null when there is none
     */
    @SuppressWarnings("unchecked")
    public T map(String key) {
        return (mappings != null && key != null) ? (T) mappings.opt(key) : null;
    }
}
