/*
 * Turns one message's data into a Message asynchronously. The source and target addresses are
 * requested at the same time from the factories registered for their types. Once both have
 * arrived, the app of each address that has an app id is looked up in turn, source first, and then
 * the message handler creates the message. A timer task bounds the whole run. An atomic flag lets
 * the listener be told exactly once, by whichever of success, error or timeout comes first; later
 * results are dropped.
 */
package galnofen.android.messaging.impl.assembler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import galnofen.android.App;
import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.app.AppRegulator;
import galnofen.android.impl.util.CompleteListener;
import galnofen.android.impl.util.regulator.CollectorListener;
import galnofen.android.messaging.Address;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.MessageTargetTypeNotFoundException;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.AddressFactory;
import galnofen.android.messaging.impl.AddressFactoryRegistry;
import galnofen.android.messaging.impl.BaseAddress;
import galnofen.android.messaging.impl.MessageAddressData;
import galnofen.android.messaging.impl.MessageHandler;
import galnofen.android.messaging.impl.MessagingData;

/**
 * Builds a Message from its data: resolves its source and target addresses (a channel may have to
 * be fetched) and the apps they name, then has the handler of its type create it.
 */
public class MessageAssembler {

    private final MessagingData messagingData;
    private final AddressFactoryRegistry addressFactoryRegistry;
    private final MessageHandler messageHandler;
    private final AppRegulator appRegulator;

    /**
     * Slot 0 holds the source address and slot 1 the target address, matching the indexes passed
     * to onAddress and resolveApp.
     */
    private final Address[] addresses = new Address[2];
    /**
     * Counts the addresses still to arrive. Only successful arrivals decrement it, so after an
     * error it never reaches zero and the app lookup never starts.
     */
    private final AtomicInteger pendingAddresses = new AtomicInteger(2);
    /**
     * Set by the first call to finish; every later call does nothing.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private TimerTask timeoutTask;
    private CompleteListener<Message, Exception> listener;

    public MessageAssembler(MessagingData messagingData, AddressFactoryRegistry addressFactoryRegistry,
                            MessageHandler messageHandler, AppRegulator appRegulator) {
        this.messagingData = messagingData;
        this.addressFactoryRegistry = addressFactoryRegistry;
        this.messageHandler = messageHandler;
        this.appRegulator = appRegulator;
    }

    /**
     * Reports the message, or the error that stopped it, once, within the timeout.
     */
    public void assemble(Timer timer, long timeout, TimeUnit timeUnit, CompleteListener<Message, Exception> listener) {
        // The listener and the timeout task are set before any work starts, because finish uses
        // both and may run from the try below or from the timer.
        this.listener = listener;
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                finish(null, new TimeoutException("Message assembly timeout."));
            }
        };
        // Scheduled first, so a factory that never answers still ends the assembly with a
        // TimeoutException after the given delay.
        timer.schedule(timeoutTask, timeUnit.toMillis(timeout));

        try {
            MessageAddressData srcData = messagingData.getSrcAddressData();
            MessageAddressData tgtData = messagingData.getTgtAddressData();
            AddressFactory srcFactory = getAddressFactory(srcData);
            AddressFactory tgtFactory = getAddressFactory(tgtData);

            srcFactory.createSourceMessageAddress(srcData, new CompleteListener<SourceAddress, Exception>() {
                @Override
                public void onComplete(SourceAddress address, Exception error) {
                    onAddress(0, address, error);
                }
            });
            tgtFactory.createTargetMessageAddress(tgtData, new CompleteListener<TargetAddress, Exception>() {
                @Override
                public void onComplete(TargetAddress address, Exception error) {
                    onAddress(1, address, error);
                }
            });
        } catch (Exception e) {
            // A missing factory or a factory call that throws ends the run here, and finish also
            // cancels the timer task scheduled above.
            finish(null, e);
        }
    }

    private AddressFactory getAddressFactory(MessageAddressData addressData) throws GalnofenException {
        AddressFactory factory = addressFactoryRegistry.get(addressData.getTypeString());
        if (factory == null) {
            throw ExceptionManager.newException(MessageTargetTypeNotFoundException.class,
                    "No address of type " + addressData.getTypeString());
        }
        return factory;
    }

    private void onAddress(int index, Address address, Exception error) {
        if (error != null) {
            finish(null, error);
            return;
        }
        addresses[index] = address;
        // Whichever address arrives second starts the app lookup. The decrement is atomic, so
        // exactly one of the two arrivals sees zero.
        if (pendingAddresses.decrementAndGet() == 0) {
            resolveApp(0);
        }
    }

    /**
     * Walks the addresses one at a time by recursion: index 0, then 1, and at index 2 (the array
     * length) it creates the message. An address is skipped when its data has no app id or it is
     * not a BaseAddress, since only a BaseAddress can take an app.
     */
    private void resolveApp(final int index) {
        if (index == addresses.length) {
            createMessage();
            return;
        }
        MessageAddressData addressData = index == 0 ? messagingData.getSrcAddressData() : messagingData.getTgtAddressData();
        final String appId = addressData.getAppId();
        if (appId == null || !(addresses[index] instanceof BaseAddress)) {
            resolveApp(index + 1);
            return;
        }
        try {
            appRegulator.findAppWithAppId(appId, new CollectorListener<String, App>() {
                @Override
                public void onComplete(ArrayList<App> apps, HashMap<String, GalnofenException> errors) {
                    if (errors != null && !errors.isEmpty()) {
                        // When there are several errors, only the first one the error map's
                        // iterator yields is reported.
                        finish(null, errors.values().iterator().next());
                        return;
                    }
                    // Every returned app with the same app id is set on the address, so the last
                    // match wins. When none matches, the address keeps no app and assembly still
                    // goes on.
                    for (App app : apps) {
                        if (appId.equals(app.getAppId())) {
                            ((BaseAddress) addresses[index]).setApp(app);
                        }
                    }
                    resolveApp(index + 1);
                }
            });
        } catch (Exception e) {
            finish(null, e);
        }
    }

    private void createMessage() {
        try {
            // The casts rely on slot 0 being filled by the source factory and slot 1 by the target
            // factory.
            Message message = messageHandler.createMessage(messagingData,
                    (SourceAddress) addresses[0], (TargetAddress) addresses[1]);
            finish(message, null);
        } catch (Exception e) {
            finish(null, e);
        }
    }

    private void finish(Message message, Exception error) {
        // compareAndSet lets only the first caller through, whether that is the timer, an error or
        // the created message.
        if (finished.compareAndSet(false, true)) {
            timeoutTask.cancel();
            listener.onComplete(message, error);
        }
    }

}
