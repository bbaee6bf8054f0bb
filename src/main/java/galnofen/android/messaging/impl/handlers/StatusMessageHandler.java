/*
 * Connects status messages to the generic message handling in BaseMessageHandler. It supplies the
 * callback types, a type tag and the way to build a StatusMessage from raw data and its addresses.
 * The constructor pairs the StatusAcknowledgmentHandler with the messaging store in one
 * AcknowledgmentFactory, and that factory is handed to every message built here. Receive, send and
 * query results go unchanged to one matching typed callback method each.
 */
package galnofen.android.messaging.impl.handlers;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.FindStatusMessagesCallback;
import galnofen.android.messaging.ReceiveStatusMessageCallback;
import galnofen.android.messaging.SendStatusMessageCallback;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.StatusAcknowledgment;
import galnofen.android.messaging.StatusMessage;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

public class StatusMessageHandler extends
    BaseMessageHandler<StatusMessage, StatusAcknowledgment, ReceiveStatusMessageCallback, SendStatusMessageCallback, FindStatusMessagesCallback> {
    private static final Logger LOGGER = Logger.getLogger(StatusMessageHandler.class);

    /**
     * messagingContext must not be null, because getMessagingStore is called on it while the
     * arguments to the base constructor are evaluated.
     */
    public StatusMessageHandler(MessagingContext messagingContext, CallbackCenter callbackCenter,
        StatusAcknowledgmentHandler acknowledgmentHandler) {
        // The factory's type parameters bind StatusMessage to StatusAcknowledgment, so a different
        // acknowledgment handler type cannot be passed here.
        super(messagingContext, callbackCenter, ReceiveStatusMessageCallback.class,
                SendStatusMessageCallback.class, new AcknowledgmentFactory<StatusMessage, StatusAcknowledgment>(acknowledgmentHandler,
                        messagingContext.getMessagingStore()));
    }

    @Override
    public String getType() {
        // A constant tag for this message kind; it differs from the tags of the other handlers
        // shown here.
        return "n";
    }

    @Override
    public void handleReceive(StatusMessage statusMessage,
        ReceiveStatusMessageCallback cb) throws Exception {
        cb.onReceiveStatusMessage(statusMessage);
    }

    @Override
    public StatusMessage createMessage(MessagingData messagingData,
        SourceAddress source, TargetAddress target) throws Exception {
        // Every message receives the same inherited factory instance; unlike the bundle handler,
        // no body fields are parsed here.
        return new StatusMessage(messagingData.toJson(), source, target, acknowledgmentFactory);
    }

    @Override
    public void handleQuery(ArrayList<StatusMessage> statusMessages,
        CallbackContext callbackContext, GalnofenException exception, FindStatusMessagesCallback callback)
        throws Exception {
        // The list, context and exception reach the callback unchanged, in the order the callback
        // declares them.
        callback.onFindStatusMessages(statusMessages, callbackContext, exception);
    }

    @Override
    public void handleSend(StatusMessage statusMessage,
        StatusMessage outboxMessage, CallbackContext callbackContext, GalnofenException exception,
        SendStatusMessageCallback statusMessageCallback) {
        // Forwards the message, its outbox copy, the context and any failure as received.
        statusMessageCallback.onSendStatusMessage(statusMessage, outboxMessage, callbackContext, exception);
    }

}
