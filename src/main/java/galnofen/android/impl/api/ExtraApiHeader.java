package galnofen.android.impl.api;

import org.json.JSONObject;

/**
 * Implemented by the optional class <code>galnofen.android.impl.DefaultExtraApiHeader</code>
 * to add fields to the header of every call.
 */
public interface ExtraApiHeader {

    JSONObject getExtraApiHeader();
}
