/*
 * Routes results of the iapAckEndTx api call to the shared purchase callback: a response goes to
 * the ack success method and a failure to the ack fail method.
 */
package galnofen.android.virtualgood.impl.api;

import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiPayload;

public class IapAckEndTxApiHandler extends BaseIapApiHandler implements ApiHandler {

    public IapAckEndTxApiHandler(GalnofenServices galnofenServices) {
        super(galnofenServices);
    }

    @Override
    public String getApiMethod() {
        return "iapAckEndTx";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiResponse) {
        // The payload passes through unchanged; the callback method names say AckTx, not AckEndTx.
        this.getIapApiCallback().onIapAckTxSuccess(api, apiResponse);
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        this.getIapApiCallback().onIapAckTxFail(api, apiPayload);
    }
}
