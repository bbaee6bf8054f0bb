package galnofen.android.impl;

import org.json.JSONObject;

/**
 * An object that carries cargo, JSON defined on the server.
 */
public interface CargoSupport {

    JSONObject getCargo();
}
