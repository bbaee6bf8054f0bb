package galnofen.android.virtualgood.impl.callback;

import galnofen.android.Callback;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiPayload;

/**
 * <p>Callback to receive the results of the In-App Purchase api calls.</p>
 */
public interface IapApiCallback extends Callback {

    /**
     * Callback triggered on successful iapBeginTx api call.
     * @param api the api that was triggered.
     * @param apiResponse container for api response.
     */
    public void onIapBeginTxSuccess(Api api, ApiPayload apiResponse);

    /**
     * Callback triggered when iapBeginTx call fails.
     * @param api the api that was triggered.
     * @param apiResponse container for api response.
     */
    public void onIapBeginFail(Api api, ApiPayload apiResponse);

    /**
     * Callback triggered on successful iapEndTx api call.
     * @param api the api that was triggered.
     * @param apiResponse container for api response.
     */
    public void onIapEndTxSuccess(Api api, ApiPayload apiResponse);

    /**
     * Callback triggered when iapEndTx call fails.
     * @param api the api that was triggered.
     * @param apiResponse container for api response.
     */
    public void onIapEndTxFail(Api api, ApiPayload apiResponse);

    /**
     * Callback triggered on successful iapAckEndTx api call.
     * @param api the api that was triggered.
     * @param apiResponse container for api response.
     */
    public void onIapAckTxSuccess(Api api, ApiPayload apiResponse);

    /**
     * Callback triggered when iapAckEndTx call fails.
     * @param api the api that was triggered.
     * @param apiResponse container for api response.
     */
    public void onIapAckTxFail(Api api, ApiPayload apiResponse);

    /**
     * Callback triggered on successful iapReportRestore api call.
     * @param api the api that was triggered.
     * @param apiResponse container for api response.
     */
    public void onIapReportRestoreSuccess(Api api, ApiPayload apiResponse);

    /**
     * Callback triggered when iapReportRestore call fails.
     * @param api the api that was triggered.
     * @param apiResponse container for api response.
     */
    public void onIapReportRestoreFail(Api api, ApiPayload apiResponse);

    /**
     * Callback triggered on successful iapReportRedeem api call.
     * @param api the api that was triggered.
     * @param apiResponse container for api response.
     */
    public void onIapReportRedeemSuccess(Api api, ApiPayload apiResponse);

    /**
     * Callback triggered when iapReportRedeem call fails.
     * @param api the api that was triggered.
     * @param apiResponse container for api response.
     */
    public void onIapReportRedeemFail(Api api, ApiPayload apiResponse);
}
