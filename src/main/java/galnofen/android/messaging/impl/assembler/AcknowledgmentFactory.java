package galnofen.android.messaging.impl.assembler;

import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.MessagingStore;
import galnofen.android.messaging.impl.handlers.AcknowledgmentHandler;

/**
 * Builds the stored acknowledgment of a message.
 */
public class AcknowledgmentFactory<M extends Message<A>, A extends Acknowledgment<M>> {

    private static final Logger LOGGER = new Logger(AcknowledgmentFactory.class);

    private final AcknowledgmentHandler<A, M, ?, ?> acknowledgmentHandler;
    private final MessagingStore messagingStore;

    public AcknowledgmentFactory(AcknowledgmentHandler<A, M, ?, ?> acknowledgmentHandler, MessagingStore messagingStore) {
        this.acknowledgmentHandler = acknowledgmentHandler;
        this.messagingStore = messagingStore;
    }

    /**
     * @return the acknowledgment stored for the message, or null if there is none
     */
    public A createAcknowledgment(M message) {
        MessagingData data = messagingStore.getAcknowledgmentData(message.getMessageId());
        if (data == null) {
            return null;
        }
        try {
            return acknowledgmentHandler.createAcknowledgment(data, message);
        } catch (Exception e) {
            LOGGER.w("Cannot create acknowledgment " + data.getMessageId(), e);
            return null;
        }
    }

}
