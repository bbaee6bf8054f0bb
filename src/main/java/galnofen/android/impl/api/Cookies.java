package galnofen.android.impl.api;

import org.json.JSONObject;

/**
 * Cookies the server set in a response header, sent back in the header of later calls.
 */
public class Cookies {

    private volatile JSONObject cookies = new JSONObject();

    public JSONObject getCookies() {
        return cookies;
    }

    public void setCookies(JSONObject cookies) {
        this.cookies = cookies;
    }
}
