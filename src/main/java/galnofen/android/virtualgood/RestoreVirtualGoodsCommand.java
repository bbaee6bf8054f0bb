/*
 * Asks the VirtualGoodModule to restore previous purchases once the command validates and Galnofen
 * is ready and authorized, marking the command executed just before the module call. Failures
 * before or during that call go to the inferred callback with a null list.
 */
package galnofen.android.virtualgood;

import galnofen.android.GalnofenException;
import galnofen.android.impl.Command;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.modules.VirtualGoodModule;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.GalnofenUtil;

/**
 * {@link Command} object to restore previously purchased virtual goods.
 * 
 * <p>
 * Returns the result via the {@link RestoreVirtualGoodsCallback}.
 * </p>
 * 
 */
public class RestoreVirtualGoodsCommand extends Command<RestoreVirtualGoodsCommand, RestoreVirtualGoodsCallback, Void> {

    private static final Logger LOGGER = new Logger(RestoreVirtualGoodsCommand.class);

    RestoreVirtualGoodsCommand(GalnofenInternal galnofen) {
        super(galnofen, RestoreVirtualGoodsCallback.class);
    }

    /**
     * Fixed to true, so restore always asks the module to notify every callback.
     */
    @Override
    protected boolean isInvokeAllCallbacks() {
        return true;
    }

    @Override
    public Void execute() {
        try {
            validate();
            GalnofenUtil.assertGalnofenReadyAndAuthorized();
            VirtualGoodModule module = GalnofenInternal.getInstance().getModule(VirtualGoodModule.class);
            executed();
            module.restore(callback, callbackContext, isInvokeAllCallbacks());
        } catch (Exception e) {
            // Any Exception is wrapped in a GalnofenException and delivered with a null list
            // before being logged as a warning.
            getInferredCallback().onRestoreVirtualGoods(null, getCallbackContext(),
                    ExceptionManager.newException(GalnofenException.class, e));
            LOGGER.w(e);
        } catch (Throwable e) {
            // Non-Exception throwables such as Errors are logged only; no callback fires and
            // execute still returns null.
            LOGGER.e(e);
        }
        return null;
    }
}
