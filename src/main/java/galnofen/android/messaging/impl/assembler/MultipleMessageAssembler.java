/*
 * Builds a list of messages from a list of message data, starting one MessageAssembler per item
 * with the handler registered for that item's type. Results and errors are kept in arrays by each
 * item's position. An atomic counter of pending items triggers a single final report when the last
 * item finishes. That report lists the built messages in input order and carries the error of the
 * failed item with the lowest position.
 */
package galnofen.android.messaging.impl.assembler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.app.AppRegulator;
import galnofen.android.impl.util.CompleteListener;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.MessageException;
import galnofen.android.messaging.UnsupportedMessageException;
import galnofen.android.messaging.impl.AddressFactoryRegistry;
import galnofen.android.messaging.impl.MessageHandler;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.MessagingHandlerRegistry;

/**
 * Builds several Messages, each with the handler of its type, keeping their order. Reports the
 * messages that could be built and the first error, if any.
 */
public class MultipleMessageAssembler {

    private final ArrayList<MessagingData> messagingDataList;
    private final AddressFactoryRegistry addressFactoryRegistry;
    private final MessagingHandlerRegistry messagingHandlerRegistry;
    private final AppRegulator appRegulator;

    public MultipleMessageAssembler(ArrayList<MessagingData> messagingDataList, AddressFactoryRegistry addressFactoryRegistry,
                                    MessagingHandlerRegistry messagingHandlerRegistry, AppRegulator appRegulator) {
        this.messagingDataList = messagingDataList;
        this.addressFactoryRegistry = addressFactoryRegistry;
        this.messagingHandlerRegistry = messagingHandlerRegistry;
        this.appRegulator = appRegulator;
    }

    public void assemble(Timer timer, long timeout, TimeUnit timeUnit, final CompleteListener<ArrayList<Message>, Exception> listener) {
        final int count = messagingDataList.size();
        final Message[] messages = new Message[count];
        final Exception[] errors = new Exception[count];
        final AtomicInteger pending = new AtomicInteger(count);
        // With no items, no per-item listener would ever fire, so the empty result is reported at
        // once.
        if (count == 0) {
            listener.onComplete(new ArrayList<Message>(), null);
            return;
        }
        for (int i = 0; i < count; i++) {
            final int index = i;
            // Each item writes only its own slots, and the item whose result brings the counter to
            // zero sends the final report.
            CompleteListener<Message, Exception> one = new CompleteListener<Message, Exception>() {
                @Override
                public void onComplete(Message message, Exception error) {
                    messages[index] = message;
                    errors[index] = error;
                    if (pending.decrementAndGet() == 0) {
                        done(messages, errors, listener);
                    }
                }
            };
            MessagingData data = messagingDataList.get(i);
            // A null entry, or a type with no registered handler, fails its item synchronously
            // without building anything; the other items still go on.
            MessageHandler handler = data == null ? null : messagingHandlerRegistry.getMessageHandler(data.getType());
            if (data == null) {
                one.onComplete(null, ExceptionManager.newException(MessageException.class, "Message not found"));
            } else if (handler == null) {
                one.onComplete(null, ExceptionManager.newException(UnsupportedMessageException.class, data.getType()));
            } else {
                // Each item gets its own MessageAssembler and its own timeout task on the shared
                // timer, so the timeout applies to each item, not to the whole batch.
                new MessageAssembler(data, addressFactoryRegistry, handler, appRegulator).assemble(timer, timeout, timeUnit, one);
            }
        }
    }

    /**
     * Worked case: with three items where item 1 fails, the result is [message 0, message 2] with
     * item 1's error. An item with neither a message nor an error is left out without a report.
     */
    private static void done(Message[] messages, Exception[] errors, CompleteListener<ArrayList<Message>, Exception> listener) {
        ArrayList<Message> assembled = new ArrayList<Message>();
        Exception firstError = null;
        for (int i = 0; i < messages.length; i++) {
            if (errors[i] != null) {
                // Keeps the error with the lowest index, not the one that happened first in time.
                firstError = firstError == null ? errors[i] : firstError;
            } else if (messages[i] != null) {
                assembled.add(messages[i]);
            }
        }
        listener.onComplete(assembled, firstError);
    }

}
