/*
 * Indexes message and acknowledgment handlers twice: by type string and by their send and receive
 * callback classes. A handler can therefore be found from an incoming type or from a callback
 * class. The register methods are the only place the maps are filled.
 */
package galnofen.android.messaging.impl;

import java.util.Collection;
import java.util.HashMap;

import galnofen.android.messaging.impl.handlers.AcknowledgmentHandler;

public class MessagingHandlerRegistry {

    /**
     * Keyed by getType; registering another handler with the same type replaces the earlier one.
     */
    private final HashMap<String, MessageHandler> messageHandlers;

    private final HashMap<String, AcknowledgmentHandler> acknowledgmentHandlers;

    /**
     * Both callback classes of a handler point at it; a class shared by two handlers maps to
     * whichever registered last.
     */
    private final HashMap<Class, MessageHandler> classMessageHandlerHashMap;

    private final HashMap<Class, AcknowledgmentHandler> classAcknowledgmentHandlerHashMap;

    public MessagingHandlerRegistry() {
        messageHandlers = new HashMap<String, MessageHandler>();
        acknowledgmentHandlers = new HashMap<String, AcknowledgmentHandler>();
        classMessageHandlerHashMap = new HashMap<Class, MessageHandler>();
        classAcknowledgmentHandlerHashMap = new HashMap<Class, AcknowledgmentHandler>();
    }

    public MessageHandler getMessageHandler(String messageType) {
        return messageHandlers.get(messageType);
    }

    public MessageHandler getMessageHandler(Class clazz) {
        return classMessageHandlerHashMap.get(clazz);
    }

    protected AcknowledgmentHandler getAcknowledgmentHandler(String acknowledgmentType) {
        return acknowledgmentHandlers.get(acknowledgmentType);
    }

    protected AcknowledgmentHandler getAcknowledgmentHandler(Class clazz) {
        return classAcknowledgmentHandlerHashMap.get(clazz);
    }

    /**
     * Returns the map's live values view, so it reflects later registrations.
     */
    protected Collection<MessageHandler> getMessageHandlers() {
        return messageHandlers.values();
    }

    protected Collection<AcknowledgmentHandler> getAcknowledgmentHandlers() {
        return acknowledgmentHandlers.values();
    }

    /**
     * Null handlers are ignored; a null callback class is stored under HashMap's null key.
     */
    public void register(final MessageHandler messageHandler) {
        if (messageHandler != null) {
            messageHandlers.put(messageHandler.getType(), messageHandler);
            classMessageHandlerHashMap.put(messageHandler.getSendCallbackClass(), messageHandler);
            classMessageHandlerHashMap.put(messageHandler.getReceiveCallbackClass(), messageHandler);
        }
    }

    /**
     * Follows the same rules as message handlers but uses separate maps, so types and classes
     * never clash between the two kinds.
     */
    public void register(final AcknowledgmentHandler acknowledgmentHandler) {
        if (acknowledgmentHandler != null) {
            acknowledgmentHandlers.put(acknowledgmentHandler.getType(), acknowledgmentHandler);
            classAcknowledgmentHandlerHashMap.put(acknowledgmentHandler.getSendCallbackClass(), acknowledgmentHandler);
            classAcknowledgmentHandlerHashMap.put(acknowledgmentHandler.getReceiveCallbackClass(), acknowledgmentHandler);
        }
    }
}
