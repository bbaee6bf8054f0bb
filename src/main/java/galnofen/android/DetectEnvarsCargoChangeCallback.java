package galnofen.android;

import org.json.JSONObject;

/**
 * Receives the application's settings from the envars ("galnofen.cargo"),
 * when they are loaded and whenever the server changes them.
 */
public interface DetectEnvarsCargoChangeCallback extends Callback {

    void onDetectEnvarsCargoChange(JSONObject cargo);
}
