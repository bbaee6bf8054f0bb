/*
 * Routes results of the iapBeginTx api call to the shared purchase callback, handing the api and
 * its payload through unchanged to the begin success or begin fail method.
 */
package galnofen.android.virtualgood.impl.api;

import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiPayload;

public class IapBeginTxApiHandler extends BaseIapApiHandler implements ApiHandler {

    public IapBeginTxApiHandler(GalnofenServices galnofenServices) {
        super(galnofenServices);
    }

    @Override
    public String getApiMethod() {
        return "iapBeginTx";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiResponse) {
        this.getIapApiCallback().onIapBeginTxSuccess(api, apiResponse);
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        // A failure goes to onIapBeginFail, whose name lacks the Tx of the success method.
        this.getIapApiCallback().onIapBeginFail(api, apiPayload);
    }

}
