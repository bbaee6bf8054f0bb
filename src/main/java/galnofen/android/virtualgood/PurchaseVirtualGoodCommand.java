/*
 * Holds a virtual good and the Activity to buy it from, both fixed at construction. execute
 * validates them, checks Galnofen is ready and authorized, marks the command executed, then hands
 * the purchase to VirtualGoodModule with invokeAllCallbacks forced to true. Any Exception along
 * the way is reported to the inferred callback with a null good and then logged at debug level.
 */
package galnofen.android.virtualgood;

import android.app.Activity;

import galnofen.android.IllegalCommandStateException;
import galnofen.android.GalnofenException;
import galnofen.android.impl.Command;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.modules.VirtualGoodModule;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.GalnofenUtil;

/**
 * {@link Command} object for virtual good purchases.
 * <p/>
 * <p/>
 * A {@link PurchaseVirtualGoodCommand} is used to purchase a virtual good
 * from the given {@link Activity}.
 * </p>
 */
public class PurchaseVirtualGoodCommand extends Command<PurchaseVirtualGoodCommand, PurchaseVirtualGoodCallback, Void> {

    private static final Logger LOGGER = new Logger(PurchaseVirtualGoodCommand.class);
    private final VirtualGood virtualGood;
    private final Activity activity;

    /**
     * Package-private; instances come from VirtualGood.purchase, and null arguments are accepted
     * here but rejected by validate.
     */
    PurchaseVirtualGoodCommand(GalnofenInternal galnofen, VirtualGood virtualGood, Activity activity) {
        super(galnofen, PurchaseVirtualGoodCallback.class);
        this.virtualGood = virtualGood;
        this.activity = activity;
    }

    @Override
    public void validate() throws IllegalCommandStateException {
        if (virtualGood == null) {
            throw ExceptionManager
                    .newException(IllegalCommandStateException.class, "Argument 'virtualGood' cannot be null");
        }

        if (activity == null) {
            throw ExceptionManager
                    .newException(IllegalCommandStateException.class, "Argument 'activity' cannot be null");
        }
    }

    /**
     * Always true, so the value handed to the module never depends on any stored setting.
     */
    @Override
    protected boolean isInvokeAllCallbacks() {
        return true;
    }

    public VirtualGood getVirtualGood() {
        return virtualGood;
    }

    @Override
    public Void execute() {
        try {
            validate();
            GalnofenUtil.assertGalnofenReadyAndAuthorized();
            VirtualGoodModule module = GalnofenInternal.getInstance().getModule(VirtualGoodModule.class);
            // Reached only after validation and the readiness check succeed, so a rejected command
            // never gets marked executed.
            executed();
            module.purchase(virtualGood, activity, callback, callbackContext, isInvokeAllCallbacks());
        } catch (Exception e) {
            getInferredCallback().onPurchaseVirtualGood(null, getCallbackContext(),
                    ExceptionManager.newException(GalnofenException.class, e));
            LOGGER.d(e);
        }
        return null;
    }

}
