/*
 * Builds the JSON header sent with API requests. The default constructor starts it with a
 * millisecond timestamp; setModvars then copies selected Modvars collections into it by key and
 * merges any extra header values last.
 */
package galnofen.android.impl.api;

import java.util.HashMap;

import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.vars.Modvars;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHeader {

    private static final Logger LOGGER = new Logger(ApiHeader.class, "HEADER");

    private JSONObject jsonObject;

    /**
     * ts holds System.currentTimeMillis at construction, so each header records when it was
     * created.
     */
    public ApiHeader() {
        jsonObject = new JSONObject();
        try {
            jsonObject.put("ts", System.currentTimeMillis());
        } catch (JSONException e) {
            LOGGER.e(e);
        }
    }

    /**
     * Wraps the given object as is; if it is null, toJson returns a fresh empty object.
     */
    public ApiHeader(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Reads app.packageName, with an empty default when the path is absent.
     */
    public String getAppPackageName() {
        return JsonHelper.traverse(jsonObject, "app", "packageName").asString("");
    }

    public String getInstallId() {
        return JsonHelper.traverse(jsonObject, "user", "installId").asString("");
    }

    public JSONObject toJson() {
        return jsonObject != null ? jsonObject : new JSONObject();
    }

    /**
     * Keys other than installId are optional and copied only when present; installId has no
     * presence check, so a collection without it throws NullPointerException.
     */
    public void setModvars(HashMap<String, Modvars> collection) {
        if (collection.containsKey("optout")) {
            try {
                jsonObject.put("optout", collection.get("optout").getValues());
            } catch (JSONException e) {
                LOGGER.e(e);
            }
        }

        if (collection.containsKey("member")) {
            try {
                jsonObject.put("member", collection.get("member").getValues());
            } catch (JSONException e) {
                LOGGER.e(e);
            }
        }
        // user API Header
        JSONObject installId = collection.get("installId").getValues();
        JSONObject user = JsonHelper.mergeJSONObject(installId);
        try {
            // deviceId is set from the installId value; if that key is missing, the JSONException
            // is only logged and user is still stored.
            user.put("deviceId", installId.get("installId"));
        } catch (JSONException e) {
            LOGGER.e(e);
        }
        // A deviceId collection, when present, is merged into the user object after the installId
        // value has been copied in.
        if (collection.containsKey("deviceId")) {
            user = JsonHelper.mergeJSONObject(user, collection.get("deviceId").getValues());
        }

        try {
            jsonObject.put("user", user);
        } catch (JSONException e) {
            LOGGER.e(e);
        }

        if (collection.containsKey("locale")) {
            try {
                jsonObject.put("locale", collection.get("locale").getValues());
            } catch (JSONException e) {
                LOGGER.e(e);
            }
        }

        if (collection.containsKey("cookies")) {
            try {
                jsonObject.put("cookies", collection.get("cookies").getValues());
            } catch (JSONException e) {
                LOGGER.e(e);
            }
        }

        if (collection.containsKey("app")) {
            try {
                jsonObject.put("app", collection.get("app").getValues());
            } catch (JSONException e) {
                LOGGER.e(e);
            }
        }

        if (collection.containsKey("agent")) {
            try {
                jsonObject.put("agent", collection.get("agent").getValues());
            } catch (JSONException e) {
                LOGGER.e(e);
            }
        }
        // Merged last onto the finished header, replacing the jsonObject reference; an empty extra
        // header is skipped.
        if (collection.containsKey("extraApiHeader")) {
            JSONObject extraApiHeader = collection.get("extraApiHeader").getValues();
            if (extraApiHeader.length() > 0) {
                jsonObject = JsonHelper.mergeJSONObject(jsonObject, extraApiHeader);
            }
        }
    }
}
