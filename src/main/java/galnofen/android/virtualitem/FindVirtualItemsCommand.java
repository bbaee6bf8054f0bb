package galnofen.android.virtualitem;

import galnofen.android.GalnofenException;
import galnofen.android.impl.Command;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.modules.VirtualItemModule;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.GalnofenUtil;

/**
 * {@link Command} object representing a virtual items query.
 *
 * <p>
 * The command finds all virtual items of the virtual store, or those with the
 * given ids and/or types.
 * </p>
 */
public class FindVirtualItemsCommand extends Command<FindVirtualItemsCommand, FindVirtualItemsCallback, Void> {
    private static final Logger LOGGER = new Logger(FindVirtualItemsCommand.class);

    private String[] virtualItemIds = new String[0];
    private VirtualItemType[] virtualItemTypes = new VirtualItemType[0];

    public FindVirtualItemsCommand(GalnofenInternal galnofen) {
        super(galnofen, FindVirtualItemsCallback.class);
    }

    /**
     * The command will only find virtual items with the ids provided.
     *
     * @param virtualItemIds virtual item ids to find
     */
    public FindVirtualItemsCommand setVirtualItemIds(String... virtualItemIds) {
        this.virtualItemIds = virtualItemIds;
        return this;
    }

    public String[] getVirtualItemIds() {
        return virtualItemIds;
    }

    /**
     * The command will only find virtual items of the types provided.
     *
     * @param virtualItemTypes virtual item types to find
     */
    public FindVirtualItemsCommand setVirtualItemTypes(VirtualItemType... virtualItemTypes) {
        this.virtualItemTypes = virtualItemTypes;
        return this;
    }

    public VirtualItemType[] getVirtualItemTypes() {
        return virtualItemTypes;
    }

    @Override
    public Void execute() {
        try {
            validate();
            GalnofenUtil.assertGalnofenReadyAndAuthorized();
            VirtualItemModule module = GalnofenInternal.getInstance().getModule(VirtualItemModule.class);
            executed();
            module.findProducts(this, callback, callbackContext, invokeAllCallbacks);
        } catch (Exception e) {
            LOGGER.w(e);
            getInferredCallback().onFindVirtualItems(null, getCallbackContext(),
                    ExceptionManager.newException(GalnofenException.class, e));
        } catch (Throwable e) {
            LOGGER.e(e);
        }
        return null;
    }

}
