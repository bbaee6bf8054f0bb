/*
 * Connects acknowledgments of status messages to the generic acknowledgment handling in
 * BaseAcknowledgmentHandler. It supplies the callback types, a type tag and a factory method for
 * the base class. Sent and received acknowledgments go unchanged to the matching typed callback.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.ReceiveStatusAcknowledgmentCallback;
import galnofen.android.messaging.SendStatusAcknowledgmentCallback;
import galnofen.android.messaging.StatusAcknowledgment;
import galnofen.android.messaging.StatusMessage;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;

public class StatusAcknowledgmentHandler
    extends
    BaseAcknowledgmentHandler<StatusAcknowledgment, StatusMessage, ReceiveStatusAcknowledgmentCallback, SendStatusAcknowledgmentCallback> {

    public StatusAcknowledgmentHandler(MessagingContext messagingContext, CallbackCenter callbackCenter) {
        // The callback interfaces are passed as class tokens because the generic type parameters
        // are erased at run time.
        super(messagingContext, callbackCenter, ReceiveStatusAcknowledgmentCallback.class,
                SendStatusAcknowledgmentCallback.class);
    }

    @Override
    public String getType() {
        // A constant tag for this acknowledgment kind; it differs from the tags of the other
        // handlers shown here.
        return "a:n";
    }

    @Override
    public void handleSend(StatusAcknowledgment statusAcknowledgment,
        StatusAcknowledgment outboxAck, CallbackContext callbackContext, GalnofenException exception,
        SendStatusAcknowledgmentCallback cb) {
        // Forwards the acknowledgment, its outbox copy, the context and any failure exactly as
        // received.
        cb.onSendStatusAcknowledgment(statusAcknowledgment, outboxAck, callbackContext, exception);
    }

    @Override
    public void handleReceive(StatusAcknowledgment statusAcknowledgment,
        ReceiveStatusAcknowledgmentCallback cb) throws Exception {
        cb.onReceiveStatusAcknowledgment(statusAcknowledgment);
    }

    @Override
    public StatusAcknowledgment createAcknowledgment(MessagingData messagingData, StatusMessage referencedMessage) throws Exception {
        // The acknowledgment wraps the JSON form of the raw data and the status message it
        // acknowledges; failures propagate to the caller.
        return new StatusAcknowledgment(messagingData.toJson(), referencedMessage);
    }
}
