package galnofen.android.messaging.impl;

import galnofen.android.Callback;

/**
 * Marks the callbacks that report sent messages and acknowledgments.
 */
public interface SendMessagingCallback extends Callback {
}
