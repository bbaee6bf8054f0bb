/*
 * Routes messaging and acknowledgment data between API calls, a local messaging store and the
 * handlers and callbacks registered per message type. Incoming JSON is normalized by
 * convertMessageJSON, wrapped as MessagingData and dispatched by routeMessagingData to one of four
 * paths, chosen by whether it is an acknowledgment and whether the event context counts it as
 * outgoing. Each path stores history, checks the store's done-marks, assembles a Message or
 * Acknowledgment asynchronously with a 30-second timeout and hands it to a callback. Sends store
 * an outbox copy, execute an API call and keep the request, keyed by outbox id, until a routed
 * send for that id completes. Adding a callback replays stored data that still needs callbacks, 50
 * items at a time, one chunk per second.
 */
package galnofen.android.messaging.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.DeviceIdentifiers;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.UpdateNetworkStatusCallback;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.app.AppRegulator;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.cache.WeakCacheRef;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.Channel;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.CompleteListener;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.vars.ModvarsManager;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.FindMessagesCallback;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.MessageException;
import galnofen.android.messaging.MessageInvalidException;
import galnofen.android.messaging.MessageSendException;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.assembler.AcknowledgmentAssembler;
import galnofen.android.messaging.impl.assembler.MessageAssembler;
import galnofen.android.messaging.impl.assembler.MultipleMessageAssembler;
import galnofen.android.messaging.impl.handlers.AcknowledgmentHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for callback additions, which trigger a replay of stored messages for matching handlers,
 * and for network status changes, which trigger a member sync.
 */
public class MessageManager implements CallbackChangeCallback, UpdateNetworkStatusCallback {
    private static final Logger LOGGER = new Logger(MessageManager.class, "MESSAGES");
    /**
     * User-id type passed to syncMessages by the no-argument overload and by onUpdateNetworkStatus
     * when the device comes online.
     */
    protected static final String SYNC_MESSAGES_USERTYPE_MEMBER = "m";
    /**
     * Second user-id type value for syncMessages, visible to the package and subclasses.
     */
    protected static final String SYNC_MESSAGES_USERTYPE_INSTALLINSTANCE = "i";
    /**
     * Timeout in seconds given to every assembler call in this class, for single messages,
     * acknowledgments and query batches.
     */
    private static final long TIMEOUT_IN_SEC = 30;
    /**
     * Pending message sends keyed by outbox id. An entry is put only after the API call returns
     * without throwing, is read by routeMessageSend for its callback context and processing flag,
     * and is removed only when a send-success callback completes.
     */
    private final HashMap<String, MessageSendRequest> messageSendRequestHashMap= new HashMap<String, MessageSendRequest>();
    /**
     * Pending acknowledgment sends keyed by outbox id, used like the message map but also
     * supplying the related message through the stored outbox acknowledgment.
     */
    private final HashMap<String, AcknowledgmentSendRequest> acknowledgmentSendRequestHashMap = new HashMap<String, AcknowledgmentSendRequest>();

    private final MessagingHandlerRegistry mReg;
    private final AddressFactoryRegistry aReg;
    private final MessagingContext messagingContext;
    private final ApiManager apiManager;
    private final ModvarsManager modvarsManager;
    private final DeviceIdentifiers deviceIdentifiers;
    private final AppRegulator appRegulator;
    /**
     * Shared timer used both for assembler timeouts and for pacing replay chunks one second apart.
     */
    private final Timer timer;
    private final ObjectCache objectCache;
    /**
     * Passed to CallbackCenter.hasCallback; when the lookup finds no callback, routing stops
     * before any assembly work.
     */
    private final Channel callbackLookupChannel;
    /**
     * Number of stored items fetched per replay chunk when a callback is added.
     */
    private static final int CALLBACKCHUNK = 50;

    /**
     * Primary constructor: wires the collaborators, wraps the raw store in a MessagingStore inside
     * a new MessagingContext, and prepares the object cache for both value types.
     */
    public MessageManager(
            MessagingHandlerRegistry mReg,
            AddressFactoryRegistry aReg,
            ObjectCache objectCache,
            ModvarsManager modvarsManager,
            DeviceIdentifiers deviceIdentifiers,
            Store store,
            ApiManager apiManager,
            SerializerManager serializerManager,
            AppRegulator regulator,
            Timer timer,
            Channel callbackLookupChannel

    ) {
        super();
        this.mReg = mReg;
        this.aReg = aReg;
        this.messagingContext = new MessagingContext(new MessagingStore(store,serializerManager));
        // Expired stored messages are purged once here, before any routing, query or replay can
        // read the store.
        messagingContext.getMessagingStore().deleteExpiredMessages();
        this.apiManager = apiManager;
        this.modvarsManager = modvarsManager;
        this.deviceIdentifiers = deviceIdentifiers;
        this.appRegulator = regulator;
        this.timer = timer;
        this.objectCache = objectCache;
        this.callbackLookupChannel = callbackLookupChannel;
        // Message and Acknowledgment must be registered as cache keys before any cache or getValue
        // call for those classes in the routing paths.
        objectCache.registerCacheKey(Message.class);
        objectCache.registerCacheKey(Acknowledgment.class);
        // A default expiry of Long.MAX_VALUE milliseconds keeps age from evicting cached messages
        // in practice, so the weak reference strategy registered next is what bounds their
        // lifetime.
        objectCache.updateDefaultExpiry(Message.class, TimeUnit.MILLISECONDS, Long.MAX_VALUE);
        objectCache.registerReferenceStrategy(Message.class, ObjectCache.Strategy.WEAK);
        objectCache.registerReferenceStrategy(Acknowledgment.class, ObjectCache.Strategy.WEAK);
    }

    /**
     * Convenience constructor that starts with empty handler and address-factory registries;
     * handlers and factories must be added through the register methods before any type can be
     * routed or sent.
     */
    public MessageManager(
            DeviceIdentifiers deviceIdentifiers, ObjectCache cache,
            ModvarsManager modvarsManager,
            Store store, ApiManager apiManager,
            SerializerManager serializerManager,
            AppRegulator appRegulator,
            Timer timer,
            Channel callbackLookupChannel
    ) {
        this(
                new MessagingHandlerRegistry(), new AddressFactoryRegistry(),
                cache,
                modvarsManager,
                deviceIdentifiers, store,
                apiManager, serializerManager,appRegulator, timer,callbackLookupChannel
        );
    }

    /**
     * Exposes the context that owns the MessagingStore used by every path in this class.
     */
    public MessagingContext getMessagingContext() {
        return messagingContext;
    }

    /**
     * Normalizes a raw message object in place and returns the same instance, filling defaults so
     * MessagingData can be built from pushed and synced JSON alike. The installation id comes from
     * the given identifiers, not from the field.
     */
    private JSONObject convertMessageJSON(JSONObject json, DeviceIdentifiers deviceIdentifiers) throws JSONException {

        // Type "nc" is rewritten to "c" first, so the next branch handles both spellings and the
        // stored type is always "c".
        if (json.optString("ty","").equals("nc")) json.put("ty", "c");
        // For type "c", a single product entry is built from body.productId and a quantity that
        // falls back from body.qty to body.credits to 0. Example: body {productId:"p1", credits:5}
        // gains products [{productId:"p1", qty:5}]; without productId the body is left unchanged.
        if (json.optString("ty","").equals("c")) {

            JSONObject body = json.optJSONObject("body");

            String productId = JsonHelper.traverse(json,"body","productId").asString(null);
            int qty = JsonHelper.traverse(json,"body","qty").asInt(JsonHelper.traverse(json,"body","credits").asInt(0));
            if(productId != null) {
                JSONArray bundles = new JSONArray();
                JSONObject bundle = new JSONObject();
                bundle.put("productId", productId);
                bundle.put("qty", qty);
                bundles.put(bundle);
                body.put("products", bundles);
            }
        }

        // A history object of type "i" that lacks an id is given this device's install id; any
        // other history object, or a non-object value, is left alone.
        if (json.has("hist"))
        {
            JSONObject hist = json.optJSONObject("hist");
            if (hist != null) {
                if (!hist.has("id") && hist.optString("ty").equals("i")) {
                    hist.put("id", deviceIdentifiers.getInstallId().getId());
                }
            }
        }

        // A string source becomes a system source object, e.g. "srv" turns into {ty:"s",
        // systemId:"srv"}. An existing object source is kept as is, and a non-string, non-null
        // value such as JSONObject.NULL falls through both branches unchanged.
        Object srcObj = json.opt("src");
        if (srcObj != null && srcObj instanceof String) {
            JSONObject src = new JSONObject();
            src.put("ty","s");
            src.put("systemId",srcObj);
            json.put("src",src);
        }
        // opt returns null only when the key is absent, so a message with no source at all gets a
        // system source with an empty systemId.
        if (srcObj == null) {
            JSONObject src = new JSONObject();
            src.put("ty","s");
            src.put("systemId","");
            json.put("src",src);
        }

        // A message without a target is treated as aimed at this installation, which lets
        // isTargetedDevice accept it later.
        if (!json.has("tgt")) {
            JSONObject tgt = new JSONObject();
            tgt.put("ty","i");
            tgt.put("installId",deviceIdentifiers.getInstallId().getId());
            json.put("tgt",tgt);
        }

        // A missing expiry timestamp is filled with Long.MAX_VALUE, the largest value a long can
        // hold.
        if (!json.has("expts")) {
            json.put("expts",Long.MAX_VALUE);
        }

        return json;
    }

    /**
     * Entry point for a single pushed JSON message. Conversion and routing use a fresh event
     * context built from the current modvars, and any failure is only logged as a warning, never
     * thrown to the caller.
     */
    public void route(JSONObject json) {
        try {
            MessagingData data = new MessagingData(convertMessageJSON(json, deviceIdentifiers));
            routeMessagingData(data, new MessagingEventContext(modvarsManager.getAll()));

        } catch (Exception e) {
            LOGGER.w(e);
        }
    }

    /**
     * Four-way dispatch on acknowledgment versus message and outgoing versus incoming. Null inline
     * callbacks are passed, leaving each handler to choose its callback; exceptions from any path,
     * including a missing handler, end in the warning log here.
     */
    public void routeMessagingData(MessagingData data, MessagingEventContext ctx) {
        try {
            if (data.isAcknowledgment()) {
                if (ctx.isOutGoing(data)) {
                    routeAcknowledgmentSend(ctx, data, null, null);
                } else {
                    routeAcknowledgmentReceive(ctx, data, null);
                }
            } else {
                if (ctx.isOutGoing(data)) {
                    routeMessageSend(ctx, data, null, null);
                } else {
                    routeMessageReceive(ctx, data, null);
                }
            }
        } catch (Exception e) {
            LOGGER.w(e);
        }
    }


    /**
     * Delivers one incoming message to a receive callback. History is stored before the callback
     * checks so the data exists for a later replay when no callback is present yet.
     */
    private <C extends ReceiveMessagingCallback> void routeMessageReceive(MessagingEventContext messagingEventContext,
                                                                          MessagingData messagingData, C inlineCallback) {


        String type = messagingData.getType();

        // Data with no type or already expired is dropped before anything is stored.
        if (type == null || messagingData.isExpired()) return;

        if (messagingData.shouldEnableHistory()) {
            messagingContext.getMessagingStore().storeMessageData(messagingData);
        }

        final MessageHandler<Message, C, ?, ?> messageHandler = mReg.getMessageHandler(type);
        final C callback = messageHandler.getReceiveCallback(inlineCallback);

        // Returning here leaves no done-mark, so the same data can still be delivered when a
        // matching callback is added later.
        if (!messagingEventContext.isTargetedDevice(messagingData) || !CallbackCenter.hasCallback(callback,callbackLookupChannel)) return;

        // The done-mark stops a second delivery when the same message arrives more than once, for
        // example by push and again by sync, since both reach routeMessagingData.
        if (messagingContext.getMessagingStore().isCallbackMarkedDone(messagingData, messagingEventContext)) return;

        try {
            new MessageAssembler(messagingData, aReg, messageHandler, appRegulator).assemble(timer, TIMEOUT_IN_SEC,
                    TimeUnit.SECONDS, new CompleteListener<Message,Exception>() {
                @Override
                public void onComplete(final Message message, Exception exception) {
                    // Assembly is asynchronous, so the done-mark is checked again here; another
                    // routing of the same data may have delivered it while this one was
                    // assembling. Assembly errors are ignored silently.
                    if (exception == null && !messagingContext.getMessagingStore().isCallbackMarkedDone(messagingData, messagingEventContext)) {
                        try {
                            // Caching the message lets acknowledgment routing find it by
                            // referenced id without rebuilding it from the store.
                            objectCache.cache(new WeakCacheRef<Message>(Message.class, message));
                            messageHandler.handleReceive(message, callback);
                            // Marked after handleReceive, with false selecting the receive side;
                            // if the handler throws, the mark is skipped and the message stays
                            // eligible for replay.
                            messagingContext.getMessagingStore().markCallback(messagingData, messagingEventContext, false);
                        } catch (Exception e) {
                            LOGGER.w("Message " + messagingData.getMessageId() + "  callback error.", e);
                        }
                    }

                }
            });
        } catch (Exception e) {
            LOGGER.w("Message " + messagingData.getMessageId() + "  creation error.", e);
        }

    }

    /**
     * Without an exception the JSON itself is the message data; with a send exception only the
     * outboxId from the JSON is used to load the stored outbox data, which then carries the
     * failure through the send path.
     */
    public void routeMessageSend(JSONObject json, final GalnofenException sendException) {
        try {

            routeMessageSend(new MessagingEventContext(modvarsManager.getAll()),sendException == null ? new MessagingData(json)
                    : messagingContext.getMessagingStore().getMessageData(json.optString("outboxId")),sendException,null);
        } catch (MessageInvalidException me) {
            LOGGER.e("Message Error", sendException);
        }
    }

    /**
     * Delivers an outgoing message, or a failed send, to a send callback, joining it with the
     * pending request created by sendMessage when one is still in the map.
     */
    private <C extends SendMessagingCallback> void routeMessageSend(MessagingEventContext messagingEventContext,
                        MessagingData messagingData, final GalnofenException sendException, C inlineCallback) {

        String type = messagingData.getType();

        if (type == null || messagingData.isExpired()) return;
        // The send exception is stored per outbox id only together with history, so
        // onMessageCallbackAdded can find it and replay the failure after a callback is added.
        if (messagingData.shouldEnableHistory()) {
            messagingContext.getMessagingStore().storeMessageData(messagingData);
            if (sendException != null) {
                messagingContext.getMessagingStore().storeOutboxException(messagingData.getOutboxId(), sendException);
            }
        }

        final MessageHandler<Message, ?, C, ?> messageHandler = mReg.getMessageHandler(type);
        final C callback = messageHandler.getSendCallback(inlineCallback);
        // An existing request supplies the callback context given at send time and a processing
        // flag; data with no pending request, such as synced or replayed data, gets a fresh empty
        // context.
        MessageSendRequest request = messageSendRequestHashMap.get(messagingData.getOutboxId());
        CallbackContext callbackContext;
        boolean isNotProcessing = true;
        if (request != null) {
            isNotProcessing = request.isNotProcessing();
            callbackContext = request.getCallbackContext();
        } else {
            callbackContext = new CallbackContext();
        }

        // All four conditions must hold: targeted at this device, a callback exists, not yet
        // marked done, and the request is not processing. Otherwise only a verbose log line is
        // written.
        if (messagingEventContext.isTargetedDevice(messagingData) && CallbackCenter.hasCallback(callback,callbackLookupChannel)
                && !messagingContext.getMessagingStore().isCallbackMarkedDone(messagingData, messagingEventContext)
                &&  isNotProcessing) {
            try {
                // The outbox copy is read before it is deleted, and the final local is captured by
                // the completion listeners below.
                final MessagingData outboxData =
                        messagingContext.getMessagingStore().getMessageData(messagingData.getOutboxId());

                // removing outbox data for handleSend.
                messagingContext.getMessagingStore().deleteMessageData(messagingData.getOutboxId());

                // Failure path: the stored outbox data is assembled and reported with the
                // exception and no delivered message. The assembly exception is ignored, and
                // afterwards the stored outbox exception for this id is deleted; no done-mark is
                // set and the request stays in the map.
                if (sendException != null) {
                    new MessageAssembler(outboxData,
                            aReg,messageHandler, appRegulator).assemble(timer, TIMEOUT_IN_SEC, TimeUnit.SECONDS,
                            new CompleteListener<Message,Exception>() {
                                @Override
                                public void onComplete(Message message, Exception exception) {
                                    messageHandler.handleSend(null, message, callbackContext, sendException, callback);
                                    messagingContext.getMessagingStore().deleteOutboxException(messagingData.getOutboxId());
                                }
                            });
                } else {
                    // Success path: the delivered data is assembled; nothing happens if assembly
                    // reports an exception.
                    new MessageAssembler(messagingData, aReg, messageHandler, appRegulator).assemble(timer, TIMEOUT_IN_SEC,
                            TimeUnit.SECONDS, new CompleteListener<Message,Exception>() {
                        @Override
                        public void onComplete(final Message message, Exception exception) {

                            if (exception == null) {
                                try {
                                    objectCache.cache(new WeakCacheRef<Message>(Message.class, message));

                                    Message outboxMessage = null;
                                    if (outboxData != null) {
                                        // The outbox message is rebuilt from the local outbox copy
                                        // using the delivered message's source and target, so the
                                        // callback receives both the delivered and the locally
                                        // sent version.
                                        outboxMessage = messageHandler.createMessage(
                                                outboxData, message.getSource(), message.getTarget());
                                    }

                                    // Here the send side is marked done before handleSend runs, so
                                    // a handler that throws does not cause a second delivery on
                                    // replay.
                                    messagingContext.getMessagingStore().markCallback(messagingData, messagingEventContext, true);

                                    messageHandler.handleSend(message, outboxMessage, callbackContext, null, callback);
                                    // The pending request is dropped only after a successful
                                    // handleSend; if it throws, the catch below skips this
                                    // removal.
                                    messageSendRequestHashMap.remove(messagingData.getOutboxId());
                                    LOGGER.v("Message " + messagingData.getMessageId() + "  delivered.");

                                } catch (Exception e) {
                                    LOGGER.w("Message " + messagingData.getMessageId() + "  callback error.", e);
                                }
                            }

                        }
                    });
                }



            } catch (Exception e) {
                LOGGER.w("Message " + messagingData.getMessageId() + "  creation error.", e);
            }

        } else {
            LOGGER.v("Message " + messagingData.getMessageId() + " already handled.");
        }


    }


    /**
     * Delivers an incoming acknowledgment, which needs its referenced message; history, expiry and
     * callback checks follow the same order as routeMessageReceive.
     */
    private <C extends ReceiveMessagingCallback> void routeAcknowledgmentReceive(MessagingEventContext messagingEventContext,
                                                                                 MessagingData messagingData,
                                                                                 C inlineCallback
    ) {

        String type = messagingData.getType();

        if (type == null || messagingData.isExpired()) return;
        if (messagingData.shouldEnableHistory()) {
            messagingContext.getMessagingStore().storeMessageData(messagingData);
        }

        final AcknowledgmentHandler<Acknowledgment, Message, C, ?> acknowledgmentHandler = mReg.getAcknowledgmentHandler(type);
        final C callback = acknowledgmentHandler.getReceiveCallback(inlineCallback);

        if (!messagingEventContext.isTargetedDevice(messagingData) || !CallbackCenter.hasCallback(callback,callbackLookupChannel)) return;
        if (messagingContext.getMessagingStore().isCallbackMarkedDone(messagingData, messagingEventContext)) return;

        // The referenced message is taken from the weak cache first, which avoids assembling it
        // again from stored data.
        Message message = objectCache.getValue(Message.class, messagingData.getReferencedMessageId());
        try {
            AcknowledgmentAssembler acknowledgmentAssembler;
            if (message != null) {
                acknowledgmentAssembler = new AcknowledgmentAssembler(messagingData, message, acknowledgmentHandler);
            } else {
                // On a cache miss the referenced message is rebuilt from the store with its own
                // type's handler; with no stored data a MessageException is thrown and only logged
                // below as a creation error.
                MessagingData refMessagingData = messagingContext.getMessagingStore().getMessageData(messagingData.getReferencedMessageId());
                if (refMessagingData != null) {
                    MessageHandler messageHandler = mReg.getMessageHandler(refMessagingData.getType());
                    acknowledgmentAssembler = new AcknowledgmentAssembler(messagingData,
                            refMessagingData,
                            aReg,
                            messageHandler,
                            appRegulator,
                            acknowledgmentHandler
                    );
                } else {
                    throw ExceptionManager.newException(MessageException.class,
                            "Unable to create acknowledgment for callback, referenced message not found.");
                }
            }

            acknowledgmentAssembler.assemble(timer, TIMEOUT_IN_SEC,
                    TimeUnit.SECONDS, new CompleteListener<Acknowledgment,Exception>() {
                @Override
                public void onComplete(final Acknowledgment acknowledgment, Exception exception) {
                    // Assembly errors are ignored. On success the acknowledgment is cached,
                    // delivered, then marked done on the receive side, so a throwing handler
                    // leaves it eligible for replay.
                    if (exception == null) {
                        try {
                            objectCache.cache(new WeakCacheRef<Acknowledgment>(Acknowledgment.class, acknowledgment));
                            acknowledgmentHandler.handleReceive(acknowledgment, callback);
                            messagingContext.getMessagingStore().markCallback(messagingData, messagingEventContext, false);
                        } catch (Exception e) {
                            LOGGER.w("Acknowledgment " + messagingData.getMessageId() + "  callback error.", e);
                        }

                    }

                }
            });
        } catch (Exception e) {
            LOGGER.w("Acknowledgment " + messagingData.getMessageId() + "  creation error.", e);
        }


    }

    /**
     * Acknowledgment twin of the public routeMessageSend: raw JSON when there is no exception,
     * otherwise the stored outbox data looked up by outboxId.
     */
    public void routeAcknowledgmentSend(JSONObject json, final GalnofenException sendException) {
        try {
          routeAcknowledgmentSend(new MessagingEventContext(modvarsManager.getAll()),sendException == null ? new MessagingData(json)
                  : messagingContext.getMessagingStore().getMessageData(json.optString("outboxId")),sendException,null);
        } catch (MessageInvalidException e) {
            LOGGER.e("Acknowledgment Error", sendException);
        }
    }


    /**
     * Delivers an outgoing acknowledgment or a failed acknowledgment send; the related message
     * must be found in the pending request, the cache or the store.
     */
    private <C extends SendMessagingCallback> void routeAcknowledgmentSend(MessagingEventContext messagingEventContext ,MessagingData messagingData, final GalnofenException sendException, C inlineCallback) {

        String type = messagingData.getType();

        if (type == null || messagingData.isExpired()) return;

        if (messagingData.shouldEnableHistory()) {
            messagingContext.getMessagingStore().storeMessageData(messagingData);
            if (sendException != null) {
                messagingContext.getMessagingStore().storeOutboxException(messagingData.getOutboxId(), sendException);
            }
        }

        final AcknowledgmentHandler<Acknowledgment, Message, ?, C> acknowledgmentHandler = mReg.getAcknowledgmentHandler(type);
        final C callback = acknowledgmentHandler.getSendCallback(inlineCallback);

        // A pending request supplies the callback context, the processing flag and the message the
        // outbox acknowledgment was created for; otherwise the message is looked up in the cache
        // by referenced id, which may give null.
        AcknowledgmentSendRequest request = acknowledgmentSendRequestHashMap.get(messagingData.getOutboxId());
        Message message = null;
        CallbackContext callbackContext;
        boolean isNotProcessing = true;
        if (request != null) {
            isNotProcessing = request.isNotProcessing();
            callbackContext = request.getCallbackContext();
            message = request.getOutboxAck().getMessage();
        } else {
            callbackContext = new CallbackContext();
            message = objectCache.getValue(Message.class, messagingData.getReferencedMessageId());
        }


        // This return comes after history and any outbox exception are stored, and it writes no
        // log line, unlike the message send path.
        if (!messagingEventContext.isTargetedDevice(messagingData) || !CallbackCenter.hasCallback(callback,callbackLookupChannel)) return;


        if (!messagingContext.getMessagingStore().isCallbackMarkedDone(messagingData, messagingEventContext) &&
                isNotProcessing) {
            try {

                // The outbox copy is read and then deleted from the store before either path
                // assembles.
                final MessagingData outboxData =
                        messagingContext.getMessagingStore().getMessageData(messagingData.getOutboxId());

                // removing outbox data for handleSend.
                messagingContext.getMessagingStore().deleteMessageData(messagingData.getOutboxId());

                // Failure path: the acknowledgment is assembled from the local outbox data and
                // reported with the exception, then the stored outbox exception is deleted; no
                // done-mark is set.
                if (sendException != null) {
                    AcknowledgmentAssembler acknowledgmentAssembler;
                    // With no known message, the referenced message is rebuilt from stored data,
                    // and missing data throws a MessageException that is logged as a creation
                    // error.
                    if (message != null) {
                        acknowledgmentAssembler = new AcknowledgmentAssembler(outboxData, message, acknowledgmentHandler);
                    } else {
                        MessagingData refMessagingData = messagingContext.getMessagingStore().getMessageData(messagingData.getReferencedMessageId());
                        if (refMessagingData != null) {
                            MessageHandler messageHandler = mReg.getMessageHandler(refMessagingData.getType());
                            acknowledgmentAssembler = new AcknowledgmentAssembler(outboxData,
                                    refMessagingData,
                                    aReg,
                                    messageHandler,
                                    appRegulator,
                                    acknowledgmentHandler
                            );
                        } else {
                            throw ExceptionManager.newException(MessageException.class,
                                    "Unable to create acknowledgment for callback, referenced message not found.");
                        }
                    }
                    acknowledgmentAssembler.assemble(timer, TIMEOUT_IN_SEC, TimeUnit.SECONDS,
                            new CompleteListener<Acknowledgment,Exception>() {
                                @Override
                                public void onComplete(Acknowledgment acknowledgment, Exception exception) {
                                    acknowledgmentHandler.handleSend(null, acknowledgment, callbackContext, sendException, callback);
                                    messagingContext.getMessagingStore().deleteOutboxException(messagingData.getOutboxId());
                                }
                            });
                } else {
                    // Success path: the delivered acknowledgment data is paired with the related
                    // message the same way as in the failure path.
                    AcknowledgmentAssembler acknowledgmentAssembler;
                    if (message != null) {
                        acknowledgmentAssembler = new AcknowledgmentAssembler(messagingData, message, acknowledgmentHandler);
                    } else {
                        MessagingData refMessagingData = messagingContext.getMessagingStore().getMessageData(messagingData.getReferencedMessageId());
                        if (refMessagingData != null) {
                            MessageHandler messageHandler = mReg.getMessageHandler(refMessagingData.getType());
                            acknowledgmentAssembler = new AcknowledgmentAssembler(messagingData,
                                    refMessagingData,
                                    aReg,
                                    messageHandler,
                                    appRegulator,
                                    acknowledgmentHandler
                            );
                        } else {
                            throw ExceptionManager.newException(MessageException.class,
                                    "Unable to create acknowledgment for callback, referenced message not found.");
                        }
                    }
                    acknowledgmentAssembler.assemble(timer, TIMEOUT_IN_SEC, TimeUnit.SECONDS,
                            new CompleteListener<Acknowledgment,Exception>() {
                                @Override
                                public void onComplete(final Acknowledgment acknowledgment, Exception exception) {
                                    if (exception == null) {
                                        try {
                                            objectCache.cache(new WeakCacheRef<Acknowledgment>(Acknowledgment.class, acknowledgment));
                                            Acknowledgment outboxAcknowledgment = null;
                                            if (outboxData != null) {
                                                // The outbox acknowledgment is rebuilt from the
                                                // local copy against the delivered acknowledgment's
                                                // message, giving the callback both versions.
                                                outboxAcknowledgment =
                                                        acknowledgmentHandler.createAcknowledgment(
                                                                outboxData, acknowledgment.getMessage());
                                            }
                                            // In this path handleSend runs before markCallback, so
                                            // if the handler throws, no done-mark is written and
                                            // the request stays pending.
                                            acknowledgmentHandler.handleSend(acknowledgment, outboxAcknowledgment, callbackContext, sendException, callback);
                                            messagingContext.getMessagingStore().markCallback(messagingData, messagingEventContext, true);
                                            acknowledgmentSendRequestHashMap.remove(messagingData.getOutboxId());
                                        } catch (Exception e) {
                                            LOGGER.w("Acknowledgment " + messagingData.getMessageId() + "  callback error.", e);
                                        }

                                    }

                                }
                            });
                }

            } catch (Exception e) {
                LOGGER.w("Acknowledgment " + messagingData.getMessageId() + "  creation error.", e);
            }
        }
    }

    /**
     * Answers a stored-message query asynchronously through either the type's handler or, for type
     * "unknown", a FindMessagesCallback. The query carries its own precomputed exception, which
     * takes priority over any store lookup.
     */
    public <T extends Callback> void query(MessageQuery query, T callback) {
        try {
            MessagingEventContext messagingEventContext = new MessagingEventContext(modvarsManager.getAll());
            // The context must be set on the query before getException and getMessageType are
            // read, and before the store evaluates it.
            query.setMessageEventContext(messagingEventContext);
            MessageException e = query.getException();
            final String messageType = query.getMessageType();

            final MessageHandler<Message, ?, ?, Callback> queryCallbackHandler = mReg.getMessageHandler(messageType);

            if (e == null) {
                MessagingStore store = messagingContext.getMessagingStore();
                ArrayList<MessagingData> list = store.getMessageData(query);
                // An empty result is reported at once with an empty list and no error, without
                // starting an assembler or using the timer.
                if (list.size() == 0) {
                    try {
                        // For type "unknown" the callback must implement FindMessagesCallback; any
                        // other callback throws ClassCastException, which the surrounding catch
                        // only logs.
                        if (messageType.equals("unknown")) {
                            ((FindMessagesCallback) callback).onFindMessages(new ArrayList<Message>(), query.getCallbackContext(), null);
                        } else {
                            queryCallbackHandler.handleQuery(new ArrayList<Message>(), query.getCallbackContext(), null, callback);
                        }
                    } catch (Exception ex) {
                        LOGGER.e("Fail to generate a query callback",ex);
                    }
                } else {
                    // All stored results are assembled as one batch and reported once, with the
                    // same 30-second timeout as single messages.
                    new MultipleMessageAssembler(list, aReg, mReg, appRegulator).assemble(timer, TIMEOUT_IN_SEC, TimeUnit.SECONDS,
                            new CompleteListener<ArrayList<Message>,Exception>() {
                                @Override
                                public void onComplete (ArrayList<Message> messages, Exception exception) {
                                    try {
                                        if (exception == null) {
                                            if (messageType.equals("unknown")) {
                                                ((FindMessagesCallback) callback).onFindMessages(messages, query.getCallbackContext(), null);
                                            } else {
                                                queryCallbackHandler.handleQuery(messages, query.getCallbackContext(), null, callback);
                                            }
                                        } else {
                                            // On assembly failure the "unknown" branch still
                                            // passes the assembled list alongside the wrapped
                                            // exception, while the handler branch passes null
                                            // messages.
                                            if (messageType.equals("unknown")) {
                                                ((FindMessagesCallback) callback).onFindMessages(messages, query.getCallbackContext(),
                                                        ExceptionManager.newException(MessageException.class, exception));
                                            } else {
                                                queryCallbackHandler.handleQuery(null, query.getCallbackContext(),
                                                        ExceptionManager.newException(MessageException.class, exception),
                                                        callback);
                                            }

                                        }
                                    } catch (Exception e) {
                                        LOGGER.e("Fail to generate a query callback",e);
                                    }
                                }
                            });
                }
            } else if (messageType.equals("unknown")) {
                ((FindMessagesCallback) callback).onFindMessages(null, query.getCallbackContext(),
                        ExceptionManager.newException(MessageException.class, e));
            } else {
                queryCallbackHandler.handleQuery(null, query.getCallbackContext(),
                        ExceptionManager.newException(MessageException.class, e), callback);
            }

        } catch (Exception e) {
            LOGGER.e(e);
        }
    }

    /**
     * Public send entry: the source is always the current member's address, built by the member
     * address factory from a fresh event context; the work itself is done by the private overload.
     */
    public <T extends Message,C extends SendMessagingCallback> T sendMessage(MessagingDataBuilder dataBuilder,
                                                                             CallbackContext callbackContext,
                                                                             final GalnofenException exception,
                                                                             TargetAddress targetAddress) throws JSONException {

        AddressFactory srcFact = aReg.get(AddressTypeUtil.ADDRESS_TYPE_MEMBER);
        MessagingEventContext context = new MessagingEventContext(modvarsManager.getAll());
        // The source address may be null, for example when no current member resolves; the private
        // overload then reports "Current member not found." through the send callback.
        SourceAddress sourceAddress = srcFact.createCurrentUserSourceAddress(context);
        MessageSendRequest<T> request = new MessageSendRequest<T>(dataBuilder,callbackContext,exception,sourceAddress,targetAddress);
        return sendMessage(request);


    }

    /**
     * Sends one message and returns the outbox message at once, before any result of the API call.
     * Every failure is reported through the handler's send callback rather than thrown; an unknown
     * type only logs and returns null.
     */
    private <T extends Message,C extends SendMessagingCallback> T sendMessage(MessageSendRequest<T> request) {
        final MessageHandler<T, ?, C, ?> handler = mReg.getMessageHandler(request.getMessagingDataBuilder().getType());
        T outboxMessage = null;

        if (handler != null) {
            try {

                JSONObject messageJson;
                MessagingDataBuilder messageDataBuilder;
                JSONObject targetAddressJson;
                JSONObject sourceAddressJson;
                MessagingData outboxMessagingData;

                SourceAddress sourceAddress = request.getSourceAddress();
                TargetAddress targetAddress = request.getTargetAddress();

                // An exception already carried by the request is thrown into the catch below, so
                // it reaches the send callback the same way as any other failure.
                if (request.getException() != null) {
                    throw request.getException();
                }
                if (sourceAddress == null || targetAddress == null) {
                    throw ExceptionManager.newException(MessageSendException.class, "Current member not found.");
                }

                // Address factories are looked up by the runtime class of each address and turn
                // the addresses into the JSON set on the builder.
                AddressFactory  srcFact = aReg.getByClass(sourceAddress.getClass());
                sourceAddressJson = srcFact.createJsonFromSourceAddress(sourceAddress);
                messageDataBuilder = request.getMessagingDataBuilder();

                AddressFactory tgtFact = aReg.getByClass(targetAddress.getClass());
                targetAddressJson = tgtFact.createJsonFromTargetAddress(targetAddress);

                messageDataBuilder.setTargetAddress(targetAddressJson);
                messageDataBuilder.setSrcAddress(sourceAddressJson);

                // The builder produces two forms: the body for the send API call and the outbox
                // copy that is stored locally and turned into the returned outbox message.
                messageJson = messageDataBuilder.buildForSendApi();
                outboxMessagingData = new MessagingData(messageDataBuilder.buildForOutbox());


                // If a later step fails, this outbox message is still returned even though the
                // callback receives an error.
                outboxMessage = handler.createMessage(outboxMessagingData,sourceAddress,targetAddress);
                request.setOutboxMessage(outboxMessage);

                // Store the outbox data for history.
                messagingContext.getMessagingStore().storeMessageData(outboxMessagingData);
                handler.handleHistory(outboxMessagingData);


                JSONObject params = new JSONObject();
                params.put("message", messageJson);

                JSONObject cargo = new JSONObject();
                // The callback context is bound into the cargo sent with the request.
                CallbackContext.bindToCargo(cargo, request.getCallbackContext());
                params.put("cargo", cargo);
                // The flag is added only when the store reports a new conversation for the outbox
                // data, which is checked after that data has just been stored.
                if (messagingContext.getMessagingStore().isNewConversation(outboxMessagingData)) {
                    params.put("createInboxes", true);
                }


                apiManager.execute("ekhoSendMessage", params);

                // The request is registered only after execute returns; if execute throws, the
                // failure goes to the send callback and no pending entry is created.
                messageSendRequestHashMap.put(request.getOutboxId(), request);


            } catch (Exception e) {
                // The handler's send callback is resolved with no inline callback, and both
                // message arguments are null since no send took place.
                final C callback = handler.getSendCallback(null);
                handler.handleSend(null, null, request.getCallbackContext(), ExceptionManager.newException(GalnofenException.class,e), callback);

            }
        } else {
            LOGGER.e("Unsupported message type.");
        }
        return outboxMessage;
    }

    /**
     * Public acknowledgment send entry; the request is built with the current event context and
     * the address registry, and the private overload reads the source and target addresses from
     * it.
     */
    public <A extends Acknowledgment<M>,M extends Message<A>,C extends SendMessagingCallback>
    A sendAcknowledgement(MessagingDataBuilder dataBuilder,
                          M message,
                          CallbackContext callbackContext,
                          GalnofenException messageException
    ) throws JSONException {

        MessagingEventContext context = new MessagingEventContext(modvarsManager.getAll());
        AcknowledgmentSendRequest<M> request = new AcknowledgmentSendRequest<M>(dataBuilder,message,context,callbackContext,messageException,this.aReg);
        return sendAcknowledgement(request);

    }


    /**
     * Sends one acknowledgment, mirroring the private sendMessage: returns the outbox
     * acknowledgment at once and reports any failure through the handler's send callback; an
     * unknown type only logs and returns null.
     */
    private <A extends Acknowledgment<M>,M extends Message<A>,C extends SendMessagingCallback> A
        sendAcknowledgement(AcknowledgmentSendRequest<M> request) {

        final AcknowledgmentHandler<A, M, ?, C> handler = mReg.getAcknowledgmentHandler(request.getMessagingDataBuilder().getType());
        A outboxAck = null;

        if (handler != null) {
            try {

                MessagingDataBuilder messageDataBuilder;
                MessagingData outboxMessagingData;

                SourceAddress sourceAddress = request.getSourceAddress();
                TargetAddress targetAddress = request.getTargetAddress();

                if (request.getException() != null) {
                    throw request.getException();
                }
                if (sourceAddress == null || targetAddress == null) {
                    throw ExceptionManager.newException(MessageSendException.class, "Current member not found.");
                }

                AddressFactory  srcFact = aReg.getByClass(sourceAddress.getClass());
                JSONObject sourceAddressJson = srcFact.createJsonFromSourceAddress(sourceAddress);
                messageDataBuilder = request.getMessagingDataBuilder();

                AddressFactory tgtFact = aReg.getByClass(targetAddress.getClass());
                JSONObject targetAddressJson = tgtFact.createJsonFromTargetAddress(targetAddress);

                messageDataBuilder.setTargetAddress(targetAddressJson);
                messageDataBuilder.setSrcAddress(sourceAddressJson);
                JSONObject msgJson = messageDataBuilder.buildForSendApi();
                outboxMessagingData = new MessagingData(messageDataBuilder.buildForOutbox());
                // The outbox acknowledgment is created against the related message from the
                // request and stored on the request, where routeAcknowledgmentSend later reads its
                // message.
                outboxAck = handler.createAcknowledgment(outboxMessagingData, request.getRelatedMessage());
                request.setOutboxAck(outboxAck);

                // Unlike the message path, no handleHistory call follows the store step here.
                messagingContext.getMessagingStore().storeMessageData(outboxMessagingData);


                JSONObject cargo = new JSONObject();
                CallbackContext.bindToCargo(cargo, request.getCallbackContext());

                JSONObject params = new JSONObject();
                params.put("acknowledgment", msgJson);
                // The related message's data is sent along with the acknowledgment body and cargo.
                params.put("message", request.getRelatedMessage().getData());
                params.put("cargo", cargo);
                apiManager.execute("ekhoSendAcknowledgment", params);

                // Registered only after execute returns; a thrown failure is wrapped as a
                // MessageException for the callback.
                acknowledgmentSendRequestHashMap.put(request.getOutboxId(), request);


            } catch (Exception e) {
                final C callback = handler.getSendCallback(null);
                handler.handleSend(null, null, request.getCallbackContext(), ExceptionManager.wrapException(MessageException.class, e), callback);

            }
        } else {
            LOGGER.e("Unsupported message type.");
        }
        return outboxAck;

    }

    /**
     * After registration the handler's repopulateData is called, in that order.
     */
    public void register(MessageHandler messageHandler) {
        mReg.register(messageHandler);
        messageHandler.repopulateData();
    }

    /**
     * Acknowledgment handlers are only registered; no repopulation step is called for them.
     */
    public void register(AcknowledgmentHandler acknowledgmentHandler) {
        mReg.register(acknowledgmentHandler);
    }

    public void register(AddressFactory addressFactory) {
        aReg.register(addressFactory);
    }

    /**
     * Each call runs a new SyncMessagesCommand built from GalnofenInternal.getInstance() with the
     * given user-id type.
     */
    public void syncMessages(String userIdType) {
        new SyncMessagesCommand(GalnofenInternal.getInstance(), userIdType).execute();
    }

    /**
     * Converts each JSON entry with convertMessageJSON, skipping entries that fail with an info
     * log, and sorts the rest by creation timestamp ascending.
     */
    protected ArrayList<MessagingData> createSortedMessagingDataArray(JSONArray jsonArray) {
        ArrayList<MessagingData> messagingDataArray = new ArrayList<MessagingData>();
        for (int i=0; i< jsonArray.length(); i++) {
            try {
                MessagingData messagingData =new MessagingData(convertMessageJSON(jsonArray.getJSONObject(i),deviceIdentifiers));
                messagingDataArray.add(messagingData);
            } catch (Exception e) {
                LOGGER.i("Messaging sync fail.",e);
            }
        }

        // Order the messages by creation ts.
        Collections.sort(messagingDataArray, new Comparator<MessagingData>() {
            // Long.compare avoids overflow from subtracting timestamps; Collections.sort is
            // stable, so equal timestamps keep input order. Example: timestamps 30, 10, 20 come
            // out as 10, 20, 30.
            public int compare(MessagingData a, MessagingData b) {
                return Long.compare(a.getCreationTs(), b.getCreationTs());
            }

        });

        return messagingDataArray;
    }

    /**
     * Applies a sync result: a null user-id type or user id aborts the whole call, including the
     * token update.
     */
    public void handleSyncMessages(JSONArray messages, JSONArray acknowledgments, String userIdType, String userId, JSONObject syncToken) {

        if (userIdType == null || userId == null) return;

        ArrayList<MessagingData> msgDataArray = createSortedMessagingDataArray(messages);
        MessagingEventContext ctx = new MessagingEventContext(modvarsManager.getAll());

        // Route synced messages the same way as pushed ones.
        for (MessagingData messagingData:msgDataArray) {
            LOGGER.d("synching message id " + messagingData.getMessageId());
            routeMessagingData(messagingData, ctx);
        }

        ArrayList<MessagingData> ackDataArray = createSortedMessagingDataArray(acknowledgments);

        for (MessagingData messagingData:ackDataArray) {
            routeMessagingData(messagingData, ctx);
        }

        // The token is saved last, and also when individual items failed, since routing only logs
        // errors.
        if (syncToken != null) {
            messagingContext.getMessagingStore().updateSyncToken(userIdType, userId, syncToken);
        }
    }

    /**
     * Replays stored data of one message type after a matching callback is added. The store's
     * iterator delivers chunks of up to 50 to the listener; the explicit next call at the end
     * starts the first chunk, and each chunk schedules the following one.
     */
    private void onMessageCallbackAdded(MessageHandler msgHandler,
                                        final ReceiveMessagingCallback receiveMessagingCallback,
                                        final SendMessagingCallback sendMessagingCallback,
                                        final MessagingEventContext messagingEventContext) {
        String type = msgHandler.getType();
        final MessagingStore.MessagingDataListenableIterator it = messagingContext.getMessagingStore().findRequiredCallbackMessages(type,messagingEventContext,CALLBACKCHUNK,new CompleteListener<ArrayList<MessagingData>,MessagingStore.MessagingDataListenableIterator>() {
            @Override
            public void onComplete(ArrayList<MessagingData> messagingDataList, MessagingStore.MessagingDataListenableIterator it) {
                try {
                    for (MessagingData md:messagingDataList) {
                        boolean isOutbox = md.isInOutbox();
                        if (messagingEventContext.isOutGoing(md)) {
                            GalnofenException exception = messagingContext.getMessagingStore().getOutboxException(md.getOutboxId());
                            // Outgoing data still in the outbox with no stored exception is
                            // skipped, and so is all outgoing data when no send callback matched.
                            // Outbox data with a stored exception is replayed as a failed send.
                            if ((isOutbox && exception == null) || sendMessagingCallback == null) continue;
                            routeMessageSend(messagingEventContext,md,exception,sendMessagingCallback);

                        } else if (receiveMessagingCallback != null && !isOutbox) {
                            routeMessageReceive(messagingEventContext,md,receiveMessagingCallback);
                        }
                    }

                    // The next chunk is requested one second later on the timer; an exception
                    // earlier in this chunk skips the scheduling and ends the replay with "Stop
                    // iterating".
                    if (it.hasNext()) {
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                it.next();
                            }
                        }, 1000);
                    }

                } catch (Exception e) {
                    LOGGER.w("Stop iterating");
                }


            }
        });
        it.next();

    }

    /**
     * Acknowledgment version of the replay. Besides routing each item as in
     * onMessageCallbackAdded, it collects the referenced message data of the chunk and assembles
     * it as one batch; one callback context is shared by the whole replay.
     */
    private void onAcknowledgmentCallbackAdded(AcknowledgmentHandler ackHandler, final ReceiveMessagingCallback receiveMessagingCallback,
                                               final SendMessagingCallback sendMessagingCallback,
                                               final MessagingEventContext messagingEventContext) {
        String type = ackHandler.getType();
        final CallbackContext callbackContext = new CallbackContext();
        final MessagingStore.MessagingDataListenableIterator it = messagingContext.getMessagingStore().findRequiredCallbackMessages(type,messagingEventContext,CALLBACKCHUNK,new CompleteListener<ArrayList<MessagingData>,MessagingStore.MessagingDataListenableIterator>() {
            @Override
            public void onComplete(ArrayList<MessagingData> messagingDataList, MessagingStore.MessagingDataListenableIterator it) {

                try {
                    final HashMap<String,MessagingData> referenceMessageIdMap = new HashMap<String,MessagingData>();

                    final ArrayList<MessagingData> referenceMessagingData = new ArrayList<MessagingData>();

                    for (MessagingData md:messagingDataList) {

                        String refId = md.getReferencedMessageId();

                        // The map is keyed by referenced message id, so when two acknowledgments
                        // in a chunk reference the same message, the later one replaces the
                        // earlier.
                        referenceMessageIdMap.put(refId,md);
                        referenceMessagingData.add(messagingContext.getMessagingStore().getMessageData(refId));

                        boolean isOutbox = md.isInOutbox();
                        if (messagingEventContext.isOutGoing(md)) {
                            GalnofenException exception = messagingContext.getMessagingStore().getOutboxException(md.getOutboxId());
                            if ((isOutbox && exception == null) || sendMessagingCallback == null) continue;

                            routeAcknowledgmentSend(messagingEventContext,md,exception,sendMessagingCallback);

                        } else if (receiveMessagingCallback != null && !isOutbox) {
                            routeAcknowledgmentReceive(messagingEventContext,md,receiveMessagingCallback);
                        }
                    }

                    // The next chunk is scheduled before this chunk's batch assembly starts, so
                    // chunks can overlap with running assemblies.
                    if (it.hasNext()) {
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                it.next();
                            }
                        }, 1000);
                    }

                    new MultipleMessageAssembler(referenceMessagingData,aReg,mReg,appRegulator).assemble(timer, TIMEOUT_IN_SEC, TimeUnit.SECONDS,
                            new CompleteListener<ArrayList<Message>,Exception>() {
                                @Override
                                public void onComplete(ArrayList<Message> messages, Exception ex) {

                                    // The per-message step below runs only when the batch
                                    // assembler reports an exception; each returned message with a
                                    // matching acknowledgment is then rebuilt and passed to the
                                    // receive callback when the data is for this install,
                                    // otherwise to the send callback, and marked done on that
                                    // side.
                                    if (ex != null) {
                                        for (Message message:messages) {
                                            MessagingData ackData = referenceMessageIdMap.get(message.getMessageId());
                                            if (ackData != null) {
                                                try {
                                                    Acknowledgment ack = ackHandler.createAcknowledgment(ackData, message);
                                                    if (messagingEventContext.isForInstall(ackData)) {
                                                        ackHandler.handleReceive(ack, receiveMessagingCallback);
                                                        messagingContext.getMessagingStore()
                                                                .markCallback(ackData, messagingEventContext, false);
                                                    } else {
                                                        ackHandler.handleSend(ack, null, callbackContext, null, sendMessagingCallback);
                                                        messagingContext.getMessagingStore()
                                                                .markCallback(ackData, messagingEventContext, true);
                                                    }
                                                }
                                                catch (Exception e) {
                                                    LOGGER.w("Failed to resend acknowledgment", e);
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                } catch (Exception e) {
                    LOGGER.w("Stop iterating");
                }

            }
        });

        it.next();

    }

    /**
     * Shortcut that syncs for the member user-id type.
     */
    public void syncMessages() {
        syncMessages(SYNC_MESSAGES_USERTYPE_MEMBER);
    }

    @Override
    public void onUpdateNetworkStatus(NetworkStatus networkStatus) {
        // Sync runs only when the status is online and GalnofenInternal reports ready; other
        // status changes are ignored.
        if(networkStatus.isOnline() && GalnofenInternal.isReady())
            syncMessages(SYNC_MESSAGES_USERTYPE_MEMBER);
    }

    @Override
    public void onCallbackAdd(Callback callback) {
        // A fresh event context from the current modvars is built for each added callback.
        MessagingEventContext messagingEventContext = new MessagingEventContext(modvarsManager.getAll());
        onCallbackAdd(callback,messagingEventContext);
    }
    /**
     * Replays stored data for every handler whose receive or send callback class accepts the given
     * callback. A callback implementing both interfaces is passed both ways to a handler that
     * accepts both, and other callbacks are ignored.
     */
    protected void onCallbackAdd(Callback callback,MessagingEventContext messagingEventContext) {

        boolean isRec = (callback instanceof ReceiveMessagingCallback);
        boolean isSend = (callback instanceof SendMessagingCallback);

        if (isRec || isSend) {

            // Message handlers are processed before acknowledgment handlers, though each replay
            // runs asynchronously, so delivery order between them is not fixed.
            for (MessageHandler messageHandler:mReg.getMessageHandlers()) {
                ReceiveMessagingCallback rcb = null;
                SendMessagingCallback scb = null;
                if (isRec && messageHandler.getReceiveCallbackClass().isInstance(callback)) {
                    rcb = (ReceiveMessagingCallback) callback;
                }

                if (isSend && messageHandler.getSendCallbackClass().isInstance(callback)) {
                    scb = (SendMessagingCallback) callback;
                }

                // Handlers whose callback classes accept neither role are skipped without starting
                // a replay.
                if (rcb == null && scb == null) continue;
                onMessageCallbackAdded(messageHandler, rcb, scb,messagingEventContext);

            }

            for (AcknowledgmentHandler ackHandler:mReg.getAcknowledgmentHandlers()) {
                ReceiveMessagingCallback rcb = null;
                SendMessagingCallback scb = null;
                if (isRec && ackHandler.getReceiveCallbackClass().isInstance(callback)) {
                    rcb = (ReceiveMessagingCallback) callback;
                }

                if (isSend && ackHandler.getSendCallbackClass().isInstance(callback)) {
                    scb = (SendMessagingCallback) callback;
                }

                // As with message handlers, an acknowledgment handler is replayed only when at
                // least one role matched.
                if (rcb == null && scb == null) continue;

                onAcknowledgmentCallbackAdded(ackHandler, rcb, scb,messagingEventContext);
            }

        }
    }

    @Override
    public void onCallbackRemove(Callback callback) {
		//Unused
    }

}
