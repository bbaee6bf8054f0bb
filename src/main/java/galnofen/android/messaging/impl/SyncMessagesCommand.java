/*
 * Sends one request that asks the server for the messages and acknowledgments of a member or an
 * install that came after a sync token. The caller may give the user id and the token. When they
 * are absent, execute takes the id from the current module variables and the token from the
 * messaging store. Before the request goes out, the command is put in command storage, and its
 * storage key and callback context are bound to its cargo, which travels in the params.
 */
package galnofen.android.messaging.impl;

import galnofen.android.CallbackContext;
import galnofen.android.impl.Command;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.callback.storage.Key;
import galnofen.android.impl.modules.MessagingModule;
import galnofen.android.impl.util.GalnofenUtil;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

/**
 * Fetches from the server the messages and acknowledgments of a user (member or install) that came
 * after the user's last sync token, one page per command.
 */
public class SyncMessagesCommand extends Command<SyncMessagesCommand, SyncMessagesCallback, Void> {

    private static final Logger LOGGER = new Logger(SyncMessagesCommand.class);

    private final GalnofenInternal galnofen;
    private final String userIdType;
    private final String userId;
    /**
     * Null means the token is read from the messaging store for the resolved user id.
     */
    private final JSONObject syncToken;

    public SyncMessagesCommand(GalnofenInternal galnofen, String userIdType) {
        this(galnofen, userIdType, null, null, null);
    }

    /**
     * When previous is given, its callback and invoke-all setting are copied, so a chain of
     * commands reports to one callback.
     */
    protected SyncMessagesCommand(GalnofenInternal galnofen, String userIdType, String userId, JSONObject syncToken,
                                  SyncMessagesCommand previous) {
        super(galnofen, SyncMessagesCallback.class);
        this.galnofen = galnofen;
        this.userIdType = userIdType;
        this.userId = userId;
        this.syncToken = syncToken;
        if (previous != null) {
            setCallback(previous.getCallback());
            setInvokeAllCallbacks(previous.isInvokeAllCallbacks());
        }
    }

    @Override
    public SyncMessagesCallback getCallback() {
        return super.getCallback();
    }

    @Override
    public boolean isInvokeAllCallbacks() {
        return super.isInvokeAllCallbacks();
    }

    @Override
    public Void execute() {
        try {
            validate();
            GalnofenUtil.assertGalnofenReadyAndAuthorized();

            GalnofenServices services = galnofen.getGalnofenServices();
            // A null id is resolved from module variables: the current member id when userIdType
            // equals the member type, otherwise the install id. Either may still be null.
            String id = userId;
            if (id == null) {
                MessagingEventContext context = new MessagingEventContext(services.getModvarsManager().getAll());
                id = MessageManager.SYNC_MESSAGES_USERTYPE_MEMBER.equals(userIdType)
                        ? context.getCurrentMemberId() : context.getInstallId();
            }
            JSONObject token = syncToken;
            // The store is only consulted with a known id; with a null id the request goes without
            // a token.
            if (token == null && id != null) {
                MessagingStore store = galnofen.getModule(MessagingModule.class).getManager()
                        .getMessagingContext().getMessagingStore();
                token = store.getSyncToken(userIdType, id);
            }

            JSONObject params = new JSONObject();
            params.put("userIdType", userIdType);
            // putOpt leaves out null values, so an unresolved id or token is simply absent from
            // the params.
            params.putOpt("userId", id);
            params.putOpt("syncToken", token);

            // The cargo carries the storage key and the callback context, so both go to the server
            // with the params.
            Key key = services.getCommandStorage().storeCommand(this);
            key.bindKeyToCargo(getCargo());
            CallbackContext.bindToCargo(getCargo(), callbackContext);
            params.put("cargo", getCargo());

            executed();
            services.getApiManager().execute("ekhoSyncMessages", params);
        } catch (Exception e) {
            LOGGER.w("Failed executing SyncMessagesCommand.", e);
        }
        return null;
    }
}
