/*
 * Routes results of the iapEndTx api call to the shared purchase callback, passing the api and
 * payload unchanged to the end-transaction success or fail method.
 */
package galnofen.android.virtualgood.impl.api;

import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiPayload;

public class IapEndTxApiHandler extends BaseIapApiHandler implements ApiHandler {

    public IapEndTxApiHandler(GalnofenServices galnofenServices) {
        super(galnofenServices);
    }

    @Override
    public String getApiMethod() {
        return "iapEndTx";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiResponse) {
        this.getIapApiCallback().onIapEndTxSuccess(api, apiResponse);
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        // A failure carries the same api and payload types as a success; only the method called
        // tells them apart.
        this.getIapApiCallback().onIapEndTxFail(api, apiPayload);
    }

}
