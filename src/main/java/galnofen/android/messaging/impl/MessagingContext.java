/*
 * Holds the MessagingStore handed to its constructor, so callers can reach it through one object.
 */
package galnofen.android.messaging.impl;

public class MessagingContext {

    private final MessagingStore messagingStore;

    public MessagingContext(MessagingStore messagingStore) {
        this.messagingStore = messagingStore;
    }

    public MessagingStore getMessagingStore() {
        return this.messagingStore;
    }

}
