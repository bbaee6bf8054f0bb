/*
 * Holds an error reported by the server: its type and subtype, extra JSON details and whether a
 * retry is advised. getException passes the type and subtype to ExceptionManager to build an
 * exception of the requested class.
 */
package galnofen.android.impl.api;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiError {
    private String type;
    private String subtype;
    private JSONObject errorInfo;
    /**
     * Only stored here; nothing in this class acts on it.
     */
    private boolean shouldRetry;
    private JSONArray extraInfo;

    public JSONObject getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(JSONObject errorInfo) {
        this.errorInfo = errorInfo;
    }

    public boolean isShouldRetry() {
        return shouldRetry;
    }

    public void setShouldRetry(boolean shouldRetry) {
        this.shouldRetry = shouldRetry;
    }

    public JSONArray getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(JSONArray extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Builds a new exception on each call from the stored type and subtype, which stay null if
     * never set.
     */
    public <T extends GalnofenException> T getException(Class<T> exClass) {
        return ExceptionManager.newException(type, subtype, exClass);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }
}
