/*
 * Send request for one message. On top of what BaseSendRequest holds from the builder, callback
 * context and error, it adds the source and target addresses and an outbox message that can be set
 * after construction.
 */
package galnofen.android.messaging.impl;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;

import org.json.JSONException;

public class MessageSendRequest<T extends Message> extends BaseSendRequest {

    private final SourceAddress sourceAddress;
    private final TargetAddress targetAddress;
    /**
     * Not final: null until setOutboxMessage assigns it.
     */
    private T outboxMessage;

    public MessageSendRequest(MessagingDataBuilder messagingDataBuilder, CallbackContext callbackContext,
                              GalnofenException galnofenException, SourceAddress sourceAddress,
                              TargetAddress targetAddress) throws JSONException {
        // The JSONException in the signature can only come from the BaseSendRequest constructor,
        // since the rest just assigns fields.
        super(messagingDataBuilder, callbackContext, galnofenException);
        this.sourceAddress = sourceAddress;
        this.targetAddress = targetAddress;
    }

    public SourceAddress getSourceAddress() {
        return sourceAddress;
    }

    public TargetAddress getTargetAddress() {
        return targetAddress;
    }

    public void setOutboxMessage(T outboxMessage) {
        this.outboxMessage = outboxMessage;
    }

}
