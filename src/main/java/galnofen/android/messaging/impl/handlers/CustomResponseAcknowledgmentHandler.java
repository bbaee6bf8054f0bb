/*
 * Connects acknowledgments of custom response messages to the generic acknowledgment handling in
 * BaseAcknowledgmentHandler. It gives the base class the receive and send callback types, a fixed
 * type tag, and a way to build an acknowledgment from raw messaging data and the message it refers
 * to. Send results and received acknowledgments go to the one matching typed callback method
 * without change.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.CustomResponseAcknowledgment;
import galnofen.android.messaging.CustomResponseMessage;
import galnofen.android.messaging.ReceiveCustomResponseAcknowledgmentCallback;
import galnofen.android.messaging.SendCustomResponseAcknowledgmentCallback;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;

public class CustomResponseAcknowledgmentHandler extends
BaseAcknowledgmentHandler<CustomResponseAcknowledgment,
CustomResponseMessage,
ReceiveCustomResponseAcknowledgmentCallback,
SendCustomResponseAcknowledgmentCallback> {

    /**
     * The callback interfaces are passed as class tokens because the generic type parameters are
     * erased at run time and cannot be read back from the subclass.
     */
    public CustomResponseAcknowledgmentHandler(MessagingContext messagingContext, CallbackCenter callbackCenter) {
        super(messagingContext, callbackCenter,
                ReceiveCustomResponseAcknowledgmentCallback.class,
                SendCustomResponseAcknowledgmentCallback.class);
    }

    @Override
    public String getType() {
        // A constant tag for this acknowledgment kind; it differs from the tags returned by every
        // other handler shown here.
        return "a:rpu";
    }

    @Override
    public void handleSend(CustomResponseAcknowledgment customResponseAcknowledgment,
            CustomResponseAcknowledgment outboxAck,
            CallbackContext callbackContext, GalnofenException exception,
            SendCustomResponseAcknowledgmentCallback cb) {
        // All four arguments are forwarded as received, so the callback gets the acknowledgment,
        // its outbox copy and the context together with any failure, which may be null.
        cb.onSendCustomResponseAcknowledgment(customResponseAcknowledgment,
                outboxAck,
                callbackContext,
                exception);
    }

    @Override
    public void handleReceive(CustomResponseAcknowledgment customResponseAcknowledgment,
            ReceiveCustomResponseAcknowledgmentCallback cb) throws Exception {
        cb.onReceiveCustomResponseAcknowledgment(customResponseAcknowledgment);
    }

    @Override
    public CustomResponseAcknowledgment createAcknowledgment(MessagingData messagingData, CustomResponseMessage referencedMessage) throws Exception {
        // The acknowledgment is built from the JSON form of the raw data plus the referenced
        // message; an exception from toJson or the constructor propagates, as the throws clause
        // allows.
        return new CustomResponseAcknowledgment(messagingData.toJson(), referencedMessage);
    }
}
