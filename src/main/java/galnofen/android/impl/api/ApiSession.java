package galnofen.android.impl.api;

import org.json.JSONObject;

/**
 * The session issued by the server, sent back with every call.
 */
public class ApiSession {

    private JSONObject session = new JSONObject();

    public JSONObject getSession() {
        return session;
    }

    public void setSession(JSONObject session) {
        this.session = session;
    }
}
