/*
 * Connects custom response messages to the generic message handling in BaseMessageHandler. It
 * gives the base class the receive and send callback types, a type tag, and a way to build a
 * message from raw data and its source and target addresses. The constructor builds one
 * AcknowledgmentFactory from the matching acknowledgment handler and the messaging store, and
 * every message built here is given that factory. Send results, received messages and query
 * results each go to one typed callback method without change.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.CustomResponseAcknowledgment;
import galnofen.android.messaging.CustomResponseMessage;
import galnofen.android.messaging.FindCustomResponseMessagesCallback;
import galnofen.android.messaging.ReceiveCustomResponseMessageCallback;
import galnofen.android.messaging.SendCustomResponseMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

public class CustomResponseMessageHandler
    extends
    BaseMessageHandler<CustomResponseMessage, CustomResponseAcknowledgment, ReceiveCustomResponseMessageCallback, SendCustomResponseMessageCallback, FindCustomResponseMessagesCallback> {
    private static final Logger LOGGER = Logger.getLogger(CustomResponseMessageHandler.class);
    /**
     * messagingContext must not be null, because its messaging store is read while the arguments
     * to the base constructor are evaluated.
     */
    public CustomResponseMessageHandler(MessagingContext messagingContext, CallbackCenter callbackCenter,
                    CustomResponseAcknowledgmentHandler acknowledgmentHandler) {
        // The factory is tied to the CustomResponseAcknowledgmentHandler, so acknowledgments it
        // produces are typed as CustomResponseAcknowledgment for CustomResponseMessage.
        super(messagingContext, callbackCenter, ReceiveCustomResponseMessageCallback.class,
                SendCustomResponseMessageCallback.class, new AcknowledgmentFactory<CustomResponseMessage, CustomResponseAcknowledgment>(
                                acknowledgmentHandler, messagingContext.getMessagingStore()));
    }

    @Override
    public String getType() {
        // A constant tag for this message kind; it differs from the tags of the other handlers
        // shown here.
        return "rpu";
    }

    @Override
    public void handleReceive(CustomResponseMessage customResponseMessage,
        ReceiveCustomResponseMessageCallback cb) throws Exception {
        cb.onReceiveCustomResponseMessage(customResponseMessage);
    }

    @Override
    public CustomResponseMessage createMessage(MessagingData messagingData,
        SourceAddress source, TargetAddress target) throws Exception {
        // The inherited acknowledgmentFactory field refers to the single factory passed to the
        // base constructor, so all messages from this handler share it.
        return new CustomResponseMessage(messagingData.toJson(), source, target, acknowledgmentFactory);
    }

    @Override
    public void handleQuery(ArrayList<CustomResponseMessage> customResponseMessages,
        CallbackContext callbackContext, GalnofenException exception,
        FindCustomResponseMessagesCallback callback) throws Exception {
        // The found list, context and exception are passed through unchanged; the callback
        // receives the list exactly as the caller supplied it.
        callback.onFindCustomResponseMessages(customResponseMessages, callbackContext, exception);
    }

    @Override
    public void handleSend(CustomResponseMessage customResponseMessage,
        CustomResponseMessage outboxMessage,
        CallbackContext callbackContext,
        GalnofenException exception,
        SendCustomResponseMessageCallback customResponseMessageCallback) {
        // The message, its outbox copy, the context and any exception are forwarded in the same
        // order the callback declares them.
        customResponseMessageCallback.onSendCustomResponseMessage(customResponseMessage,
            outboxMessage,
            callbackContext,
            exception);
    }

}
