package galnofen.android.impl.api;

/**
 * Keeps the latest session the server issued.
 */
public class ApiSessionManager {

    private volatile ApiSession apiSession = new ApiSession();

    public ApiSession getApiSession() {
        return apiSession;
    }

    public void setApiSession(ApiSession apiSession) {
        this.apiSession = apiSession;
    }
}
