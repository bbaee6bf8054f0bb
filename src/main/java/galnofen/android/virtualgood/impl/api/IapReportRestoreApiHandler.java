/*
 * Routes results of the iapReportRestore api call to the shared purchase callback, logging a debug
 * line before each forward; among the handlers shown, it is the only one that logs.
 */
package galnofen.android.virtualgood.impl.api;

import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiPayload;

public class IapReportRestoreApiHandler extends BaseIapApiHandler implements ApiHandler {

    public IapReportRestoreApiHandler(GalnofenServices galnofenServices) {
        super(galnofenServices);
    }

    @Override
    public String getApiMethod() {
        return "iapReportRestore";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiResponse) {
        // The logger field is inherited, since neither this class nor its direct parent declares
        // it.
        logger.d("api success");
        this.getIapApiCallback().onIapReportRestoreSuccess(api, apiResponse);
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        logger.d("api fail");
        this.getIapApiCallback().onIapReportRestoreFail(api, apiPayload);
    }

}
