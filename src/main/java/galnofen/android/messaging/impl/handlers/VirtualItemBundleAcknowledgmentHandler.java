/*
 * Connects acknowledgments of virtual item bundle messages to the generic acknowledgment handling
 * in BaseAcknowledgmentHandler. It supplies the receive and send callback types, a type tag, and a
 * factory method that wraps raw data and the referenced bundle message. Sent and received
 * acknowledgments are forwarded unchanged to the matching typed callback.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.ReceiveVirtualItemBundleAcknowledgmentCallback;
import galnofen.android.messaging.SendVirtualItemBundleAcknowledgmentCallback;
import galnofen.android.messaging.VirtualItemBundleAcknowledgment;
import galnofen.android.messaging.VirtualItemBundleMessage;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;

public class VirtualItemBundleAcknowledgmentHandler
    extends
    BaseAcknowledgmentHandler<VirtualItemBundleAcknowledgment, VirtualItemBundleMessage, ReceiveVirtualItemBundleAcknowledgmentCallback, SendVirtualItemBundleAcknowledgmentCallback> {

    public VirtualItemBundleAcknowledgmentHandler(MessagingContext messagingContext,
        CallbackCenter callbackCenter) {
        // The callback interfaces are passed as class tokens because the generic type parameters
        // are erased at run time.
        super(messagingContext, callbackCenter,
                ReceiveVirtualItemBundleAcknowledgmentCallback.class,
                SendVirtualItemBundleAcknowledgmentCallback.class);
    }

    @Override
    public String getType() {
        // A constant tag for this acknowledgment kind; it differs from the tags of the other
        // handlers shown here.
        return "a:c";
    }

    @Override
    public void handleSend(VirtualItemBundleAcknowledgment virtualItemBundleAcknowledgment,
        VirtualItemBundleAcknowledgment outboxAck, CallbackContext callbackContext, GalnofenException exception,
        SendVirtualItemBundleAcknowledgmentCallback virtualItemBundleAcknowledgmentCallback) {
        // All four arguments are forwarded as received, so the callback sees the acknowledgment
        // and its outbox copy together with any failure.
        virtualItemBundleAcknowledgmentCallback.onSendVirtualItemBundleAcknowledgment(virtualItemBundleAcknowledgment,
                outboxAck,
                callbackContext,
                exception);
    }

    @Override
    public void handleReceive(VirtualItemBundleAcknowledgment virtualItemBundleAcknowledgment,
        ReceiveVirtualItemBundleAcknowledgmentCallback ackCallback) throws Exception {

        // Any exception thrown by the callback propagates out of this method, which the throws
        // clause allows.
        ackCallback.onReceiveVirtualItemBundleAcknowledgment(virtualItemBundleAcknowledgment);
    }

    @Override
    public VirtualItemBundleAcknowledgment createAcknowledgment(MessagingData messagingData, VirtualItemBundleMessage referencedMessage) throws Exception {
        // The acknowledgment keeps the raw JSON and the referenced bundle message; it does not
        // parse the bundle contents, unlike the message handler.
        return new VirtualItemBundleAcknowledgment(messagingData.toJson(), referencedMessage);
    }
}
