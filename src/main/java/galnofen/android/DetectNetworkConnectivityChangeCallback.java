package galnofen.android;

/**
 * Receives the network connectivity when it is first known and whenever it changes.
 */
public interface DetectNetworkConnectivityChangeCallback extends Callback {

    void onDetectNetworkConnectivityChange(boolean isOnline);
}
