/*
 * Wires the messaging subsystem into the host at boot time. boot pulls the shared services, builds
 * one MessageManager over a module-local ObjectCache, and makes that manager the hub for
 * callbacks, the sync method handler, API handlers, address factories and message handlers. Along
 * the way it maps error codes to exception classes, registers serializers for channels and for
 * each source and target kind, and sets cache rules for Channel objects. Order matters: the
 * manager must exist before anything that takes it, and each acknowledgment handler is built
 * before the message handler that receives it. The manager is kept in a field and exposed through
 * getManager.
 */
package galnofen.android.impl.modules;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.api.ApiHandlerRegistry;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.app.AppRegulator;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.method.MethodHandlerRegistry;
import galnofen.android.impl.module.BaseModule;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.vars.ModvarsManager;
import galnofen.android.messaging.Channel;
import galnofen.android.messaging.MessageBodyEmptyException;
import galnofen.android.messaging.MessageConversationIdNotFoundException;
import galnofen.android.messaging.MessageHandlingException;
import galnofen.android.messaging.MessageParamNullException;
import galnofen.android.messaging.MessageResendException;
import galnofen.android.messaging.MessageSendException;
import galnofen.android.messaging.MessageSourceIdNotFoundException;
import galnofen.android.messaging.MessageSyncCannotHandleTypeException;
import galnofen.android.messaging.MessageSyncMemberNotFoundException;
import galnofen.android.messaging.MessageTargetIdNotFoundException;
import galnofen.android.messaging.MessageTargetTypeNotFoundException;
import galnofen.android.messaging.UnsupportedMessageException;
import galnofen.android.messaging.impl.ChannelAddressFactory;
import galnofen.android.messaging.impl.ChannelSerializer;
import galnofen.android.messaging.impl.ChannelSourceSerializer;
import galnofen.android.messaging.impl.ChannelStore;
import galnofen.android.messaging.impl.ChannelTargetSerializer;
import galnofen.android.messaging.impl.InstallInstanceAddressFactory;
import galnofen.android.messaging.impl.InstallInstanceSourceSerializer;
import galnofen.android.messaging.impl.InstallInstanceTargetSerializer;
import galnofen.android.messaging.impl.MessageManager;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.SyncMessagesMethodHandler;
import galnofen.android.messaging.impl.SystemAddressFactory;
import galnofen.android.messaging.impl.SystemSourceSerializer;
import galnofen.android.messaging.impl.SystemTargetSerializer;
import galnofen.android.messaging.impl.api.EkhoFindChannelApiHandler;
import galnofen.android.messaging.impl.api.EkhoFindChannelsApiHandler;
import galnofen.android.messaging.impl.api.EkhoSendAcknowledgmentApiHandler;
import galnofen.android.messaging.impl.api.EkhoSendMessageApiHandler;
import galnofen.android.messaging.impl.api.EkhoSubscribeChannelApiHandler;
import galnofen.android.messaging.impl.api.EkhoSyncMessagesApiHandler;
import galnofen.android.messaging.impl.api.EkhoUnsubscribeChannelApiHandler;
import galnofen.android.messaging.impl.api.ReadMessagesApiHandler;
import galnofen.android.messaging.impl.handlers.AlertAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.AlertMessageHandler;
import galnofen.android.messaging.impl.handlers.ChatAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.ChatMessageHandler;
import galnofen.android.messaging.impl.handlers.CustomAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.CustomMessageHandler;
import galnofen.android.messaging.impl.handlers.CustomRequestAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.CustomRequestMessageHandler;
import galnofen.android.messaging.impl.handlers.CustomResponseAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.CustomResponseMessageHandler;
import galnofen.android.messaging.impl.handlers.StatusAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.StatusMessageHandler;
import galnofen.android.messaging.impl.regulators.ChannelRegulator;

/**
 * Holds a single MessageManager per instance, and each call to boot replaces it with a newly built
 * one.
 */
public class MessagingModule extends BaseModule {

    private static final Logger LOGGER = new Logger(MessagingModule.class);

    /**
     * Null until boot has run; getManager returns whatever the last boot assigned.
     */
    private MessageManager manager;

    @Override
    public void boot(final GalnofenInternal galnofen) {
        // The base module boot runs first, so its own setup is complete before any messaging
        // wiring starts.
        super.boot(galnofen);
        final GalnofenServices service = galnofen.getGalnofenServices();
        // The cache is created here rather than taken from the services, so only this module's
        // parts share it: the manager, the channel regulator and the two find-channel API
        // handlers.
        final ObjectCache objectCache = new ObjectCache();
        final ModvarsManager modvarsManager = service.getModvarsManager();
        final SerializerManager serializerManager = service.getSerializerManager();
        final CallbackCenter cbc = service.getCallbackCenter();
        final Store store = service.getStore();
        final ApiManager apiManager = service.getApiManager();
        final AppRegulator appRegulator = service.getAppRegulator();
        final MethodHandlerRegistry methodHandlerRegistry = service.getMethodHandlerRegistry();
        // The manager receives the device identifiers, this module's cache, the shared services
        // and timer, and, last, the callback center's default channel.
        manager = new MessageManager(galnofen.getGalnofenContext().getDeviceIdentifiers(),
                objectCache,
                modvarsManager,
                store,
                apiManager,
                serializerManager,
                appRegulator,
                service.getTimer(),
                cbc.getChannelManager().getDefaultChannel());
        // Registering the manager on the system channel lets it receive callbacks there, using the
        // same instance that handles API and method traffic.
        cbc.addCallbackToSystemChannel(manager);
        // Sync method calls are passed to the same manager, so they see the state built up by the
        // other handlers.
        methodHandlerRegistry.registerMethodHandler(new SyncMessagesMethodHandler(manager));
        // Each error code is tied to a message and an exception class through the static
        // ExceptionManager, so the mapping applies process-wide rather than only to this module
        // instance.
        ExceptionManager.register("EKHO_ERROR.SOURCEID_NOTFOUND", "Source ID not found", MessageSourceIdNotFoundException.class);
        ExceptionManager.register("EKHO_ERROR.TARGETID_NOTFOUND", "Target ID not found", MessageTargetIdNotFoundException.class);
        ExceptionManager.register("EKHO_ERROR.TARGETTYPE_NOTFOUND", "Target type not found", MessageTargetTypeNotFoundException.class);
        ExceptionManager.register("EKHO_ERROR.MESSAGE_BODY_EMPTY", "Unable to send an empty message.", MessageBodyEmptyException.class);
        ExceptionManager.register("EKHO_ERROR.ERROR_SENDING_MESSAGE", "Unknown error while sending message", MessageSendException.class);
        ExceptionManager.register("EKHO_ERROR.PARAM_NULL", "Unexpected parameter for ", MessageParamNullException.class);
        ExceptionManager.register("EKHO_ERROR.MESSAGE_RESEND", "Message builder does not support re-sending", MessageResendException.class);
        ExceptionManager.register("EKHO_ERROR.UNKNOWN_MESSAGE_TYPE", "Error getting message handler: ", UnsupportedMessageException.class);
        ExceptionManager.register("EKHO_ERROR.CANNOT_GET_CONVERSATION_ID", "failed getting conversation id ", MessageConversationIdNotFoundException.class);
        ExceptionManager.register("EKHO_ERROR.CANNOT_HANDLE_MSG", "can not handle message", MessageHandlingException.class);
        ExceptionManager.register("EKHO_ERROR.CANNOT_HANDLE_SYNC_MSG_CURR_MEMBER_NOT_FOUND", "Cannot handle syncMessages, current member not found.", MessageSyncMemberNotFoundException.class);
        ExceptionManager.register("EKHO_ERROR.CANNOT_HANDLE_SYNC_MSG_TYPE", "Cannot handle syncMessages with type ", MessageSyncCannotHandleTypeException.class);
        // The channel serializer is registered before the ChannelStore is built, and that store is
        // given the same serializer manager.
        serializerManager.register(new ChannelSerializer());
        // Only the regulator and the find-channel handlers use this store; the manager does not
        // receive it.
        final ChannelStore channelStore = new ChannelStore(serializerManager, store);
        // the object cache keeps ekho channel objects.
        objectCache.registerCacheKey(Channel.class);
        // Channel entries get the HARD reference strategy as well as a cache key, and every
        // Channel lookup in this module goes through this one cache.
        objectCache.registerReferenceStrategy(Channel.class, ObjectCache.Strategy.HARD);
        // The registry is read through the services object again; the first four handlers
        // registered on it all wrap the manager.
        final ApiHandlerRegistry apiReg = galnofen.getGalnofenServices().getApiManager()
                .getApiHandlerRegistry();
        apiReg.registerApiHandler(new ReadMessagesApiHandler(manager));
        apiReg.registerApiHandler(new EkhoSendMessageApiHandler(manager));
        apiReg.registerApiHandler(new EkhoSendAcknowledgmentApiHandler(manager));
        apiReg.registerApiHandler(new EkhoSyncMessagesApiHandler(manager));

        // The regulator combines API access, the shared cache and the channel store. It is shared
        // by the find-channel handler and the channel address factory, so both resolve channels
        // the same way.
        final ChannelRegulator channelRegulator = new ChannelRegulator(apiManager, objectCache, channelStore);
        apiReg.registerApiHandler(new EkhoFindChannelApiHandler(channelRegulator, channelStore, objectCache));
        // Finding many channels goes through the callback center, store and cache rather than the
        // regulator, unlike the single find above.
        apiReg.registerApiHandler(new EkhoFindChannelsApiHandler(cbc, channelStore, objectCache));
        // Subscribe and unsubscribe get only the callback center, which already supplied the
        // default and system channels used earlier.
        apiReg.registerApiHandler(new EkhoSubscribeChannelApiHandler(cbc));
        apiReg.registerApiHandler(new EkhoUnsubscribeChannelApiHandler(cbc));

        // Three address factories are registered: install instance, channel and system. Each has a
        // source and target serializer pair registered just below.
        manager.register(new InstallInstanceAddressFactory());
        manager.register(new ChannelAddressFactory(channelRegulator));
        manager.register(new SystemAddressFactory());
        serializerManager.register(new SystemSourceSerializer());
        serializerManager.register(new SystemTargetSerializer());
        serializerManager.register(new ChannelSourceSerializer());
        serializerManager.register(new ChannelTargetSerializer());
        serializerManager.register(new InstallInstanceSourceSerializer());
        serializerManager.register(new InstallInstanceTargetSerializer());
        // The context is read from the manager only after its construction, and every message and
        // acknowledgment handler below shares it.
        final MessagingContext ctx = manager.getMessagingContext();
        // Each acknowledgment handler is created before its message handler because the message
        // handler takes it as a constructor argument. Both are then registered with the manager,
        // message handler first.
        final ChatAcknowledgmentHandler chatAckHandler = new ChatAcknowledgmentHandler(ctx, cbc);
        manager.register(new ChatMessageHandler(ctx, cbc, chatAckHandler));
        manager.register(chatAckHandler);
        final CustomAcknowledgmentHandler customAckHandler = new CustomAcknowledgmentHandler(ctx, cbc);
        manager.register(new CustomMessageHandler(ctx, cbc, customAckHandler));
        manager.register(customAckHandler);
        final StatusAcknowledgmentHandler statusAckHandler = new StatusAcknowledgmentHandler(
                ctx, cbc);
        manager.register(new StatusMessageHandler(ctx, cbc, statusAckHandler));
        manager.register(statusAckHandler);
        final AlertAcknowledgmentHandler alertAcknowledgmentHandler = new AlertAcknowledgmentHandler(
                ctx, cbc);
        manager.register(new AlertMessageHandler(ctx, cbc, alertAcknowledgmentHandler));
        manager.register(alertAcknowledgmentHandler);

        // Request messages follow the same pattern of building the acknowledgment handler first,
        // then the message handler that receives it.
        final CustomRequestAcknowledgmentHandler customRequestAckHandler = new CustomRequestAcknowledgmentHandler(
                ctx, cbc);
        manager.register(new CustomRequestMessageHandler(ctx, cbc, customRequestAckHandler));
        manager.register(customRequestAckHandler);

        // Response messages use the same pairing, which completes the six message kinds: chat,
        // custom, status, alert, custom request and custom response.
        final CustomResponseAcknowledgmentHandler customResponseAckHandler = new CustomResponseAcknowledgmentHandler(
                ctx, cbc);
        manager.register(new CustomResponseMessageHandler(ctx, cbc, customResponseAckHandler));
        manager.register(customResponseAckHandler);
    }

    /**
     * Returns null if boot has not yet been called on this instance.
     */
    public MessageManager getManager() {
        return manager;
    }
}
