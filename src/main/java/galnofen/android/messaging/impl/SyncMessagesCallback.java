package galnofen.android.messaging.impl;

import galnofen.android.Callback;

/**
 * Called when a message sync reached its last page.
 */
public interface SyncMessagesCallback extends Callback {
    void onSyncMessages();
}
