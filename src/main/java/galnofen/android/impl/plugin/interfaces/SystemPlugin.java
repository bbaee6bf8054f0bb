package galnofen.android.impl.plugin.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A built-in plugin: registered even when the envars do not name it, and
 * enabled unless its envars say otherwise.
 */
public interface SystemPlugin extends Plugin {

    /**
     * @return the plugin's envars when the envars have none for it
     */
    JSONObject getDefaultEnvars() throws JSONException;
}
