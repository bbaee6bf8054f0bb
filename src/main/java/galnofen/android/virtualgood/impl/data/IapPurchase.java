package galnofen.android.virtualgood.impl.data;

import android.app.Activity;

import galnofen.android.impl.modules.VirtualGoodModule;
import galnofen.android.impl.util.UUIDGenerator;
import galnofen.android.virtualgood.impl.plugin.interfaces.IapPurchaseListener;

/**
 * <p>Data structure encapsulating the purchase requests from VirtualGoodModule. The structure is
 * normally passed between different classes in this package.</p>
 */
public class IapPurchase {

    //====properties====//
    private Activity activity;
    /**
     * Not final: the transaction can be replaced through setIapTransaction, while manager and the
     * purchase id stay fixed.
     */
    private IapTransaction iapTransaction;
    private IapPurchaseListener iapPurchaseListener;
    private final VirtualGoodModule manager;
    private String iapPurchaseId;

    //====constructor====//
    /**
     * <p>Constructs the IapPurchase.</p>
     *
     * @param iapTransaction the IapTransaction.
     * @param iapPurchaseListener the IapPurchaseListener.
     * @param manager the VirtualGoodModule.
     * @param activity the Activity.
     */
    public IapPurchase(IapTransaction iapTransaction,
                       IapPurchaseListener iapPurchaseListener,
                       VirtualGoodModule manager,
                       Activity activity) {

        this.iapTransaction = iapTransaction;
        this.iapPurchaseListener = iapPurchaseListener;
        this.manager = manager;
        this.activity = activity;
        // Generated once per purchase; replacing the transaction does not change it.
        this.iapPurchaseId = UUIDGenerator.generateSecureUUID();
    }

    //====getters====//
    /**
     * <p>Gets the IapTransaction.</p>
     *
     * @return the IapTransaction.
     */
    public IapTransaction getIapTransaction() {
        return iapTransaction;
    }

    /**
     * <p>Gets the IapPurchaseListener.</p>
     *
     * @return the IapPurchaseListener.
     */
    public IapPurchaseListener getIapPurchaseListener() {
        return iapPurchaseListener;
    }

    /**
     * <p>Gets the Activity.</p>
     *
     * @return the Activity.
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * <p>Gets the VirtualGoodModule.</p>
     *
     * @return the VirtualGoodModule.
     */
    public VirtualGoodModule getManager() {
        return manager;
    }

    /**
     * <p>Gets the IapPurchaseId.</p>
     *
     * @return the IapPurchaseId.
     */
    public String getIapPurchaseId() {
        return iapPurchaseId;
    }

    //====setters====//
    /**
     * <p>Sets the IapTransaction.</p>
     *
     * @param iapTransaction the IapTransaction.
     */
    public void setIapTransaction(IapTransaction iapTransaction) {
        this.iapTransaction = iapTransaction;
    }

}
