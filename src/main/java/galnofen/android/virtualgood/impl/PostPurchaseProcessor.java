package galnofen.android.virtualgood.impl;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.Callback;
import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.modules.VirtualGoodModule;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.impl.util.Logger;
import galnofen.android.virtualgood.PurchaseVirtualGoodCallback;
import galnofen.android.virtualgood.ReceiptVerificationFailedException;
import galnofen.android.virtualgood.VirtualGoodsException;
import galnofen.android.virtualgood.impl.api.IapApiHelper;
import galnofen.android.virtualgood.impl.callback.IapApiCallback;
import galnofen.android.virtualgood.impl.data.IapTransaction;

public class PostPurchaseProcessor implements CallbackChangeCallback, IapApiCallback {

    /**
     * Gives the next state after a step succeeds: PendingVerify goes to Verified, then
     * PendingSuccessCallback, then Complete, and a cancel or fail goes through Canceled or Failed
     * to Complete. States with no entry, such as Init, Checkout and Complete, make goToNextState
     * drop the transaction from memory while keeping its stored record.
     */
    static private final  HashMap<IapTransaction.TransactionState, IapTransaction.TransactionState> stateRoutes =
            new HashMap<IapTransaction.TransactionState, IapTransaction.TransactionState>() {{
                put(IapTransaction.TransactionState.PendingCancel, IapTransaction.TransactionState.Canceled);
                put(IapTransaction.TransactionState.PendingFail, IapTransaction.TransactionState.Failed);
                put(IapTransaction.TransactionState.PendingVerify, IapTransaction.TransactionState.Verified);
                put(IapTransaction.TransactionState.Verified, IapTransaction.TransactionState.PendingSuccessCallback);
                put(IapTransaction.TransactionState.Canceled, IapTransaction.TransactionState.Complete);
                put(IapTransaction.TransactionState.Failed, IapTransaction.TransactionState.Complete);
                put(IapTransaction.TransactionState.PendingSuccessCallback, IapTransaction.TransactionState.Complete);
            }};


    /**
     * Queued transactions keyed by transaction id, used to match API callbacks back to their
     * transaction. A transaction added with a null or empty id is never entered here, so its
     * callbacks log that the record was not found.
     */
    private ConcurrentHashMap<String, IapTransaction> iapTransactions = new ConcurrentHashMap<String, IapTransaction>();

    /**
     * Transactions not yet finished, in the order they were added. The list is copy-on-write, so
     * run iterates over a snapshot while the steps nested inside it add or remove entries.
     */
    private CopyOnWriteArrayList<IapTransaction> todoList = new CopyOnWriteArrayList<IapTransaction>();
    /**
     * Transactions whose step has started but has no result yet; run skips these so the same step
     * is not started twice.
     */
    private CopyOnWriteArrayList<IapTransaction> runningList = new CopyOnWriteArrayList<IapTransaction>();

    private Logger LOGGER = new Logger(PostPurchaseProcessor.class);

    private VirtualGoodModule virtualGoodModule;
    private GalnofenServices galnofenServices;

    public PostPurchaseProcessor(VirtualGoodModule virtualGoodModule, GalnofenServices galnofenServices) {
        this.virtualGoodModule = virtualGoodModule;
        this.galnofenServices = galnofenServices;
    }


    /**
     * Reloads the store into the queue before running, so a record kept after a retryable failure
     * is picked up again here.
     */
    public void resume() {
        loadTransactions();
        run();
    }

    /**
     * Synchronized and re-entered on the same thread, because goToNextState calls run from inside
     * a step. For example, a PendingSuccessCallback step runs straight on to the Complete step
     * within one outer call.
     */
    public synchronized void run() {
        for (IapTransaction iapTransaction : todoList) {
            if (!runningList.contains(iapTransaction)) {
                runningList.add(iapTransaction);
                processIapTransaction(iapTransaction);
            }
        }
    }

    /**
     * Chooses the step from the current state: pending states send iapEndTx, settled states send
     * iapAckEndTx, and the last two states act locally. Any other state, such as a google
     * Checkout, takes no action and stays in runningList, so run will not start it again.
     */
    public void processIapTransaction(IapTransaction iapTransaction) {
        LOGGER.i(iapTransaction.toString());

        try {
            switch (iapTransaction.getTransactionState()) {
                case PendingVerify:
                case PendingFail:
                case PendingCancel:
                    galnofenServices.getApiManager().execute("iapEndTx", IapApiHelper.toApiParams(iapTransaction));
                    break;
                case Verified:
                case Failed:
                case Canceled:
                    galnofenServices.getApiManager().execute("iapAckEndTx", IapApiHelper.toApiParams(iapTransaction));
                    break;
                case PendingSuccessCallback:
                    //call virtual good callback
                    virtualGoodModule.purchaseSuccess(iapTransaction);
                    virtualGoodModule.confirmIapPurchase(iapTransaction);
                    goToNextState(iapTransaction, null);
                    break;
                case Complete:
                    remove(iapTransaction, true);
                    break;
            }
        } catch (Exception e) {
            //unexpected exception, should not happen
            LOGGER.w(e);
        }
    }

    /**
     * Shared failure path for both handshake calls. Each exception on the Api is first passed to
     * purchaseFail. Then a retryable payload keeps the stored record for the next resume, a failed
     * verify is turned into Failed so it is still acknowledged, and any other failure deletes the
     * record.
     */
    private void handleShouldRetry(Api api, ApiPayload apiPayload) {
        IapTransaction iapTransaction = getTransactionWithApiPayload(apiPayload);

        if (iapTransaction != null) {
            if (api != null) {
                for (GalnofenException e : api.getExceptions()) {
                    LOGGER.d(e);
                    virtualGoodModule.purchaseFail(e, iapTransaction);
                }
            }
            if (apiPayload.shouldRetry()) {
                //Retry at next resume
                remove(iapTransaction, false);
            } else {
                // Example: a PendingVerify transaction whose error has the subtype BAD_RECEIPT
                // gets a ReceiptVerificationFailedException, and one with no error object gets the
                // message SERVER_ERROR. Either way it is set to Failed, and the nested run sends
                // iapAckEndTx.
                if (iapTransaction.getTransactionState() == IapTransaction.TransactionState.PendingVerify) {
                    String error = "SERVER_ERROR";
                    if (apiPayload.getApiError() != null) {
                        error = apiPayload.getApiError().getType();
                    }
                    if (apiPayload.getApiError() != null && apiPayload.getApiError().getSubtype() != null && apiPayload.getApiError().getSubtype().equals("BAD_RECEIPT")) {
                        virtualGoodModule.purchaseFail(ExceptionManager.newException(ReceiptVerificationFailedException.class), iapTransaction);
                    } else {
                        virtualGoodModule.purchaseFail(ExceptionManager.newException(VirtualGoodsException.class, error), iapTransaction);
                    }
                    goToNextState(iapTransaction, IapTransaction.TransactionState.Failed);
                }
                else {
                    remove(iapTransaction, true);
                }
            }
        } else {
            LOGGER.w("[error] handle iap api response, iap record not found");
        }
    }

    /**
     * Copies the orderId parameter from the payload onto the transaction before moving on, so the
     * saved record carries it into the next step.
     */
    @Override
    public void onIapEndTxSuccess(Api api, ApiPayload apiPayload) {
        IapTransaction iapTransaction = getTransactionWithApiPayload(apiPayload);

        if (iapTransaction != null) {
            iapTransaction.setOrderId(apiPayload.getApiParams().getParams().optString("orderId"));
            goToNextState(iapTransaction);
        } else {
            LOGGER.w("onIapEndTxSuccess, iap record not found");
        }
    }

    @Override
    public void onIapEndTxFail(Api api, ApiPayload apiPayload) {
        handleShouldRetry(api, apiPayload);
    }


    @Override
    public void onIapAckTxSuccess(Api api, ApiPayload apiPayload) {
        IapTransaction iapTransaction = getTransactionWithApiPayload(apiPayload);

        if (iapTransaction != null) {
            goToNextState(iapTransaction);
        } else {
            LOGGER.w("onIapEndTxSuccess, iap record not found");
        }
    }

    @Override
    public void onIapAckTxFail(Api api, ApiPayload apiPayload) {
        handleShouldRetry(api, apiPayload);
    }


    @Override
    public void onIapReportRestoreSuccess(Api api, ApiPayload apiPayload) {

    }

    @Override
    public void onIapReportRestoreFail(Api api, ApiPayload apiPayload) {

    }

    @Override
    public void onIapReportRedeemSuccess(Api api, ApiPayload apiPayload) {

    }

    @Override
    public void onIapReportRedeemFail(Api api, ApiPayload apiPayload) {

    }


    @Override
    public void onIapBeginTxSuccess(Api api, ApiPayload apiPayload) {

    }

    @Override
    public void onIapBeginFail(Api api, ApiPayload apiPayload) {

    }


    private synchronized void remove(IapTransaction iapTransaction, boolean removeStoreRecord) {
        if (todoList.contains(iapTransaction)) {
            todoList.remove(iapTransaction);
        }
        if (runningList.contains(iapTransaction)) {
            runningList.remove(iapTransaction);
        }
        if (removeStoreRecord) {
            virtualGoodModule.getIapStore().remove(iapTransaction);
        }
    }

    private void goToNextState(IapTransaction iapTransaction) {
        goToNextState(iapTransaction, null);
    }


    /**
     * An explicit state overrides the route table, which is how a failed verify is sent to Failed.
     * The new state is saved before run is called, so a later loadTransactions resumes from it.
     */
    private void goToNextState(IapTransaction iapTransaction, IapTransaction.TransactionState transactionState) {
        IapTransaction.TransactionState nextState;
        if (transactionState == null) {
            nextState = stateRoutes.get(iapTransaction.getTransactionState());
        } else {
            nextState = transactionState;
        }
        if (nextState == null) {
            remove(iapTransaction, false);
        }
        else {
            iapTransaction.setTransactionState(nextState);
            virtualGoodModule.getIapStore().save(iapTransaction);
            runningList.remove(iapTransaction); /* remove from running list so next run will start at the next phase*/
            run();
        }
    }

    private void retry(IapTransaction iapTransaction) {
        runningList.remove(iapTransaction);
        run();
    }


    /**
     * Reads every stored transaction, changes some states in memory only (they are not saved
     * here), and queues those that are not already queued.
     */
    public void loadTransactions() {
        List<IapTransaction> iapTransactions = virtualGoodModule.getIapStore().getAll();
        for (IapTransaction iapTransaction : iapTransactions) {
            // transactions left unfinished by an earlier session are cancelled
            if (iapTransaction.getTransactionState() == IapTransaction.TransactionState.Init) {
                iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingCancel);
            }
            // A Checkout record is cancelled too unless its app store is google; a google Checkout
            // keeps its state.
            if (iapTransaction.getTransactionState() == IapTransaction.TransactionState.Checkout && !iapTransaction.getAppStore().equals("google")) {
                iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingCancel);

            }
        }
        addAll(iapTransactions);
    }

    private void addAll(List<IapTransaction> iapTransactions) {
        for (IapTransaction iapTransaction : iapTransactions) {
            // a transaction still queued from an earlier load stays queued once
            if (!todoList.contains(this.iapTransactions.get(iapTransaction.getTransactionId()))) {
                add(iapTransaction);
            }
        }
    }

    /**
     * Appends without checking for duplicates; if the id repeats, the map entry is replaced by the
     * newer transaction.
     */
    public void add(IapTransaction iapTransaction) {
        LOGGER.i("add transaction: " + iapTransaction.toString());
        todoList.add(iapTransaction);
        if (iapTransaction.getTransactionId() != null && !iapTransaction.getTransactionId().equals("")) {
            iapTransactions.put(iapTransaction.getTransactionId(), iapTransaction);
        }
    }









    @Override
    public void onCallbackAdd(Callback callback) {
        /*Once callbacks are in place we restart the queue, we never stop it*/
        if (GalnofenInternal.isReady() && galnofenServices.getCallbackCenter().hasCallback(PurchaseVirtualGoodCallback.class)) {
            run();
        }
    }

    @Override
    public void onCallbackRemove(Callback callback) {

    }

    /**
     * Matches on the txId request parameter and returns null when that parameter is absent or no
     * queued transaction has that id.
     */
    private IapTransaction getTransactionWithApiPayload(ApiPayload apiPayload) {
        IapTransaction result = null;
        String transactionId = apiPayload.getApiParams().getParamAsString("txId");
        if (transactionId != null) {
            result = iapTransactions.get(transactionId);
        }

        return result;
    }


}
