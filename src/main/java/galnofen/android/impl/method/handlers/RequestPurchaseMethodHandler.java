/*
 * Turns a "requestPurchase" call from any source into a virtual-good purchase. Every entry point
 * forwards the params to handleInvoke, which looks the good up by its packageId. When the lookup
 * reports back, it starts the purchase of the first match on the activity that was current when
 * the call arrived. A missing id and a failed or empty lookup all end quietly, with nothing
 * reported to the caller.
 */
package galnofen.android.impl.method.handlers;

import android.app.Activity;

import java.util.List;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.method.MethodHandler;
import galnofen.android.virtualgood.FindVirtualGoodsCallback;
import galnofen.android.virtualgood.VirtualGood;
import galnofen.android.virtualgood.VirtualGoods;

import org.json.JSONObject;

public class RequestPurchaseMethodHandler implements MethodHandler {

    private final GalnofenServices galnofenServices;

    public RequestPurchaseMethodHandler(GalnofenServices galnofenServices) {
        this.galnofenServices = galnofenServices;
    }

    @Override
    public String getMethod() {
        return "requestPurchase";
    }

    @Override
    public void handleWebInvoke(JSONObject params, String webViewId) {
        // The page stays: the purchase screen opens over it and returns its result to it.
        this.handleInvoke(params);
    }

    @Override
    public void handlePushInvoke(JSONObject params) {
        this.handleInvoke(params);
    }

    @Override
    public void handleServerInvoke(JSONObject params) {
        this.handleInvoke(params);
    }

    @Override
    public void handleEventInvoke(String eventName, JSONObject params) {
        this.handleInvoke(params);
    }

    @Override
    public void handleInvoke(JSONObject params) {
        // Without a packageId key nothing happens: no lookup is made and no answer goes back to
        // the caller.
        if (params != null && params.has("packageId")) {
            String packageId = params.optString("packageId", null);
            if (packageId != null) {
                // The activity is read once, before the lookup, so the purchase later runs on the
                // activity that was current when the request came in.
                final Activity activity = this.galnofenServices.getActivityLifecycleHandler().getCurrentActivity();

                // execute() at the end of this chain starts the lookup for the single id, and its
                // result arrives through the callback below.
                VirtualGoods.find().addVirtualGoodIds(packageId).setCallback(new FindVirtualGoodsCallback() {
                    @Override
                    public void onFindVirtualGoods(List<VirtualGood> virtualGoods, CallbackContext cc, GalnofenException e) {
                        // Only the first returned good is bought; an error, a null list or an
                        // empty list drops the request with no report.
                        if (e == null && virtualGoods != null && virtualGoods.size() > 0) {
                            VirtualGood virtualGood = virtualGoods.get(0);
                            virtualGood.purchase(activity).execute();
                        }
                    }
                }).execute();
            }
        }
    }

}
