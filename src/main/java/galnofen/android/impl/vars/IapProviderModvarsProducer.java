/*
 * Holds the in-app purchase plugin name, stored once under a fixed key and returned unchanged by
 * every refresh.
 */
package galnofen.android.impl.vars;

import galnofen.android.impl.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class IapProviderModvarsProducer extends ModvarsProducer {

    private final static String KEY_PLUGIN_NAME = "iapProviderName";
    /**
     * This logger shadows the inherited one for this class only.
     */
    private static final Logger LOGGER = new Logger(IapProviderModvarsProducer.class);

    private final JSONObject jsonObject;

    public IapProviderModvarsProducer(String iapPluginName) {
        jsonObject = new JSONObject();
        try {
            // A null name adds no key, leaving the object empty.
            this.jsonObject.put(KEY_PLUGIN_NAME,iapPluginName);
        } catch (JSONException e) {
            LOGGER.e(e);
        }
    }

    @Override
    protected String getName() {
        return "iapProvider";
    }

    @Override
    protected JSONObject produce() throws Exception {
        return jsonObject;
    }
}
