package galnofen.android.appevent.impl;

import galnofen.android.Callback;

/**
 * Told when a new app event session starts.
 */
public interface AppSessionCallback extends Callback {

    void onNewSessionStart();
}
