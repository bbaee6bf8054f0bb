/*
 * Routes results of the iapReportRedeem api call to the shared purchase callback's redeem success
 * or fail method, with the api and payload passed through unchanged.
 */
package galnofen.android.virtualgood.impl.api;

import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiPayload;

public class IapReportRedeemApiHandler extends BaseIapApiHandler implements ApiHandler {

    public IapReportRedeemApiHandler(GalnofenServices galnofenServices) {
        super(galnofenServices);
    }

    @Override
    public String getApiMethod() {
        return "iapReportRedeem";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiResponse) {
        this.getIapApiCallback().onIapReportRedeemSuccess(api, apiResponse);
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        // The callback is resolved at this moment, so a callback registered after this handler was
        // constructed still receives the failure.
        this.getIapApiCallback().onIapReportRedeemFail(api, apiPayload);
    }

}
