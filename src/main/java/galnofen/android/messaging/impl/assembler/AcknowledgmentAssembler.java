/*
 * Produces an Acknowledgment through a CompleteListener. The message it answers is either one the
 * caller already holds, or is first built from the referenced message's data by a MessageAssembler
 * under the given timeout. The acknowledgment handler then builds the acknowledgment from its data
 * and that message, and reports either the acknowledgment or the first error.
 */
package galnofen.android.messaging.impl.assembler;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import galnofen.android.impl.app.AppRegulator;
import galnofen.android.impl.util.CompleteListener;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.impl.AddressFactoryRegistry;
import galnofen.android.messaging.impl.MessageHandler;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.handlers.AcknowledgmentHandler;

/**
 * Builds an Acknowledgment from its data and the message it answers, which is first built from its
 * data when only that is at hand.
 */
public class AcknowledgmentAssembler {

    private final MessagingData acknowledgmentData;
    private final AcknowledgmentHandler acknowledgmentHandler;
    private final Message message;
    private final MessageAssembler messageAssembler;

    public AcknowledgmentAssembler(MessagingData acknowledgmentData, Message message, AcknowledgmentHandler acknowledgmentHandler) {
        this.acknowledgmentData = acknowledgmentData;
        this.message = message;
        this.acknowledgmentHandler = acknowledgmentHandler;
        // With a ready message no assembly is needed. Each constructor sets exactly one of message
        // and messageAssembler.
        this.messageAssembler = null;
    }

    public AcknowledgmentAssembler(MessagingData acknowledgmentData, MessagingData referencedMessageData,
                                   AddressFactoryRegistry addressFactoryRegistry, MessageHandler messageHandler,
                                   AppRegulator appRegulator, AcknowledgmentHandler acknowledgmentHandler) {
        this.acknowledgmentData = acknowledgmentData;
        this.message = null;
        this.acknowledgmentHandler = acknowledgmentHandler;
        // The message is only built later, in assemble; if it cannot be built, the acknowledgment
        // fails too.
        this.messageAssembler = new MessageAssembler(referencedMessageData, addressFactoryRegistry, messageHandler, appRegulator);
    }

    public void assemble(Timer timer, long timeout, TimeUnit timeUnit, final CompleteListener<Acknowledgment, Exception> listener) {
        // With a ready message the listener is called synchronously, and the timer and timeout are
        // not used.
        if (messageAssembler == null) {
            createAcknowledgment(message, listener);
            return;
        }
        messageAssembler.assemble(timer, timeout, timeUnit, new CompleteListener<Message, Exception>() {
            @Override
            public void onComplete(Message message, Exception error) {
                if (error != null) {
                    // An error from message assembly, such as a timeout, is passed on as it is,
                    // and no acknowledgment is built.
                    listener.onComplete(null, error);
                } else {
                    createAcknowledgment(message, listener);
                }
            }
        });
    }

    private void createAcknowledgment(Message message, CompleteListener<Acknowledgment, Exception> listener) {
        Acknowledgment acknowledgment;
        try {
            acknowledgment = acknowledgmentHandler.createAcknowledgment(acknowledgmentData, message);
        } catch (Exception e) {
            listener.onComplete(null, e);
            return;
        }
        // Called outside the try, so an exception thrown by the listener itself is not caught and
        // reported to it a second time as a failure.
        listener.onComplete(acknowledgment, null);
    }

}
