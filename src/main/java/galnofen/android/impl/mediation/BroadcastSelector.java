package galnofen.android.impl.mediation;

import org.json.JSONObject;

/**
 * Mediation over every plugin of a mediation config at once: all of
 * {@link #getPluginKeys()} are asked.
 */
public class BroadcastSelector extends LegacySelector {

    public BroadcastSelector(JSONObject config) {
        super(config);
    }
}
