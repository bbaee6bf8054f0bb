package galnofen.android.impl.api;

/**
 * Receives requests the throttle sends out or drops as failed.
 */
public interface ApiRequestThrottleListener {

    void executeApiRequest(ApiRequest apiRequest);
    
    void failApiRequest(ApiRequest apiRequest);

}
