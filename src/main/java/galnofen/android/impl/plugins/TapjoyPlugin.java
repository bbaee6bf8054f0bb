/*
 * Connects the Tapjoy SDK with an SDK key from envars and uses it for placement takeovers,
 * app-event forwarding, purchase tracking and managed-currency crediting. init starts the
 * connection. When onConnectSuccess fires, the install id becomes the user id, and every placement
 * whose takeover feature params set cache is prefetched into placements. loadTakeover either shows
 * a ready cached placement or requests a new one, keeping the request in takeoverRequests under
 * the placement name so the TJPlacementProxy callbacks can load, fail or dismiss it. After each
 * dismiss the balance is queried, and TapjoyCurrencyProxy may spend the whole balance and report
 * it as credits, with currencyEarned preventing overlapping spends.
 */
package galnofen.android.impl.plugins;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import galnofen.android.CallbackContext;
import galnofen.android.appevent.ReportAppEventCallback;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.method.MethodRouter;
import galnofen.android.impl.optout.ChildSafe;
import galnofen.android.impl.plugin.BasePlugin;
import galnofen.android.impl.plugin.anotations.Plugin;
import galnofen.android.impl.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.impl.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.impl.plugin.callbacks.LateActivityLifecycleCallback;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.Mappings;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.TakeoverException;
import galnofen.android.takeover.TakeoverFeatureNotSupportedException;
import galnofen.android.takeover.TakeoverShowNotCalledException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@ChildSafe
@Plugin(minimumOSVersion = 9, preload = true, version = "5.8.0")
public class TapjoyPlugin extends BasePlugin implements galnofen.android.impl.plugin.interfaces.Plugin, TakeoverPlugin, ReportAppEventCallback, ActivityLifecycleCallback, EnvarsLifecycleCallback, TrackIapCallback, TJConnectListener, LateActivityLifecycleCallback{

    private static Logger LOGGER = new Logger(TapjoyPlugin.class);

    /**
     * Pending takeover requests keyed by placement name. An entry lives from load or show until
     * the placement fails, reports no content, is declined or is dismissed. A second request for
     * the same name replaces the first.
     */
    private HashMap<String, TakeoverRequest> takeoverRequests = new HashMap<String, TakeoverRequest>();

    /**
     * Prefetched placements keyed by name. Only prefetchPlacements fills this map and nothing
     * removes entries. loadTakeover reuses them, and onContentDismiss requests fresh content for
     * them.
     */
    private HashMap<String, TJPlacement> placements = new HashMap<String, TJPlacement>();
    /**
     * One listener instance serves earned-currency events, balance queries and spends, so all
     * currency callbacks share the same currencyEarned counter.
     */
    private final TapjoyCurrencyProxy currencyProxy = new TapjoyCurrencyProxy();
    /**
     * Amount claimed by an in-flight spend, where zero means no spend is pending. The balance
     * callback sets it with compareAndSet, and it returns to zero when the spend succeeds or
     * fails.
     */
    private final AtomicInteger currencyEarned = new AtomicInteger(0);

    @Override
    public void init() {
        // optString gives an empty string when the key is absent, so a missing key and an empty
        // value both take the error branch and no connection is made.
        String sdkKey = getEnvars().optString("sdkKey");
        if (sdkKey.equals("")) {
            LOGGER.e("[TapjoyPlugin] Parse Envars Error");
        } else {
            // Set connect parameters here
            Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
            // The logging flag is only added in debug; leaving the key out keeps SDK logging at
            // its default.
            if (isDebug()) {
                connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
            }
            // Reads the app's manifest meta-data. If the bundle exists but lacks the play-services
            // version entry, the advertising id check is switched off. A null bundle adds no flag,
            // and a lookup failure is only logged, so the connection still goes ahead.
            try {
                PackageManager packageManager = getGalnofenContext().getContext().getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getGalnofenContext().getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle metaData = applicationInfo.metaData;
                if (metaData != null && !metaData.containsKey("com.google.android.gms.version")) {
                    // Set the flag to disable the advertising id check when Google Play Services is absent.
                    connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "true");
                }
            } catch (PackageManager.NameNotFoundException e) {
                LOGGER.w(e);
            }

            // The connection completes asynchronously with this plugin as listener, so setup
            // continues in onConnectSuccess or stops at onConnectFailure. The application context
            // is passed, not an activity.
            Tapjoy.connect(
                    getGalnofenContext().getContext().getApplicationContext(),
                    sdkKey,
                    connectFlags,
                    this);

            Tapjoy.setDebugEnabled(isDebug());
        }
    }

    @Override
    public void onStart(Activity activity) {
        // Base lifecycle handling runs before the SDK hears of the start. onStop uses the reverse
        // order, so the SDK sees the stop first.
        super.onStart(activity);
        Tapjoy.onActivityStart(activity);
    }

    @Override
    public void onStop(Activity activity) {
        Tapjoy.onActivityStop(activity);
        super.onStop(activity);
    }

    @Override
    public void onEnvarsUpdate() {
        // Reapplies the debug flag and retries prefetching, because updated envars may list new
        // cached placements. Prefetch does nothing until connected.
        Tapjoy.setDebugEnabled(isDebug());
        prefetchPlacements();
    }

    @Override
    public void onEnvarsLoad() {
        // The first envars load is handled exactly like an update.
        onEnvarsUpdate();
    }

    @Override
    public void onConnectSuccess() {
        LOGGER.d("Tapjoy: onConnectSuccess");
        // The SDK learns the user only after connecting, and the shared currency listener is
        // registered at the same point.
        Tapjoy.setUserID(getGalnofenContext().getDeviceIdentifiers().getInstallId().getId());
        Tapjoy.setEarnedCurrencyListener(currencyProxy);
        // Prefetching here covers envars that loaded before the connection finished, when the
        // attempt in onEnvarsUpdate was skipped.
        prefetchPlacements();
    }

    @Override
    public void onConnectFailure() {
        LOGGER.d("Tapjoy: onConnectFailure");
    }

    /**
     * Creates and requests a placement for each key of the takeover feature params whose cache
     * value is true; for example {"offers":{"cache":true},"promo":{}} prefetches only offers,
     * since a missing cache defaults to false. Names already in placements are skipped, so
     * repeated calls from connect and envars updates don't duplicate requests.
     */
    private void prefetchPlacements() {
        if (Tapjoy.isConnected()) {
            JSONObject takeoverIds = getFeatureParams("takeover");
            if (null != takeoverIds) {
                Iterator<String> ids = takeoverIds.keys();
                while (ids.hasNext()) {
                    String placementName = ids.next();
                    boolean cache = JsonHelper.traverse(takeoverIds, placementName, "cache").asBoolean(false);
                    if (placementName != null && !placements.containsKey(placementName) && cache) {
                        TJPlacement placement = new TJPlacement(getGalnofenContext().getContext(), placementName, new TJPlacementProxy());
                        // The placement is stored as soon as content is requested, not when
                        // content arrives; readiness is checked later with isContentAvailable and
                        // isContentReady.
                        placement.requestContent();
                        placements.put(placementName, placement);
                    }
                }
            }

        }
    }

    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest) {
        // A request with no feature is treated as the takeover feature, the only one loadTakeover
        // accepts.
        if (takeoverRequest.getFeature() == null) {
            takeoverRequest.setFeature("takeover");
        }
        return takeoverRequest;
    }

    @Override
    public TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest) {
        // count starts at 1 only when online, enabled and connected, otherwise 0. For a prefetched
        // placement it is multiplied by readiness, so 1 becomes 0 when content is unavailable or
        // not ready. The boolean passed on is true only when the param names a prefetched
        // placement.
        int count = getGalnofenContext().isOnline() && isEnabled() && Tapjoy.isConnected() ? 1 : 0;

        TakeoverAvailability availability;
        TJPlacement placement = placements.get(takeoverRequest.getParam());
        if (placement != null) {
            count *= placement.isContentAvailable() && placement.isContentReady() ? 1 : 0;
            availability = new TakeoverAvailability(count, true);
        } else {
            availability = new TakeoverAvailability(count, false);
        }

        return availability;
    }

    @Override
    public boolean isAvailable(TakeoverRequest takeoverRequest) {
        // Unlike getAvailability, this ignores isEnabled and placement readiness. getFeature is
        // dereferenced, so the feature must already be set, for example by setDefaultValues.
        return getGalnofenContext().isOnline() &&
                Tapjoy.isConnected() &&
                takeoverRequest.getFeature().equals("takeover");
    }

    @Override
    public void loadTakeover(TakeoverRequest takeoverRequest) {
        // The request's param is the placement name. With no cached placement a new one is
        // requested and the flow continues in onContentReady. A cached, ready placement is loaded
        // and shown now. A cached placement that is empty or still fetching fails the request at
        // once.
        if (takeoverRequest.getFeature().equals("takeover")) {
            TJPlacement placement = placements.get(takeoverRequest.getParam());
            if (placement == null) {
                // For this on-demand placement only the request is tracked by name; the placements
                // map is left unchanged.
                placement = new TJPlacement(getGalnofenContext().getContext(), takeoverRequest.getParam(), new TJPlacementProxy());
                takeoverRequests.put(placement.getName(), takeoverRequest);
                placement.requestContent();
            } else if (placement.isContentAvailable()) {
                if (placement.isContentReady()) {
                    // The caller's load callback runs first and decides through the response
                    // whether the built-in view is shown. The request is stored before showContent
                    // so the dismiss callback can find it.
                    takeoverRequest.getCallback().onLoadTakeover(takeoverRequest.getTakeoverEvent(), takeoverRequest.getTakeoverResponse());
                    if (takeoverRequest.getTakeoverResponse().isShowBuiltInView()) {
                        takeoverRequests.put(placement.getName(), takeoverRequest);
                        placement.showContent();
                    } else {
                        // Declining the built-in view counts as a show-not-called failure,
                        // recorded on the event as well as passed to the callback.
                        TakeoverException e = ExceptionManager.newException(TakeoverShowNotCalledException.class);
                        takeoverRequest.getTakeoverEvent().addException(e);
                        takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), e);
                    }
                } else {
                    takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), ExceptionManager.newException(TakeoverException.class, "TJPlacement has available content but has not finish fetching yet. Try again later."));
                }
            } else {
                takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), ExceptionManager.newException(TakeoverException.class, "TJPlacement has no available content."));
                // An empty cached placement is asked to fetch again so a later load may find
                // content; the current request is not retried.
                placement.requestContent();
            }
        } else {
            // Any other feature is rejected, with the feature name in the exception.
            TakeoverException e = ExceptionManager.newException(TakeoverFeatureNotSupportedException.class, takeoverRequest.getFeature());
            takeoverRequest.getTakeoverEvent().addException(e);
            takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), e);
        }
    }


    /**
     * SDK listener for every placement this plugin creates. It finds the pending request by
     * placement name, so prefetched placements with no pending request only log.
     */
    private class TJPlacementProxy implements TJPlacementListener {

        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {

            String name = tjPlacement.getName();
            // Available content only logs, and the pending request waits for onContentReady. With
            // no content the request fails and is dropped.
            if (tjPlacement.isContentAvailable()) {
                LOGGER.v("TJPlacement %s onRequestSuccess:Content is available.", name);
            } else {
                LOGGER.v("TJPlacement %s onRequestSuccess:Content is unavailable.", name);
                TakeoverRequest takeoverRequest = takeoverRequests.get(name);
                if (takeoverRequest != null) {
                    takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), ExceptionManager.newException(TakeoverException.class, "onRequestSuccess:Content is unavailable for this TJPlacement."));
                    takeoverRequests.remove(name);
                }
            }
        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            String placementName = tjPlacement.getName();
            LOGGER.v("TJPlacement %s onRequestFailure: Error -- %s", placementName, tjError.message);
            // A failure ends any pending request with the SDK error message; a placement with no
            // request is only logged.
            TakeoverRequest takeoverRequest = takeoverRequests.get(placementName);
            if (takeoverRequest != null) {
                takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), ExceptionManager.newException(TakeoverException.class, tjError.message));
                takeoverRequests.remove(placementName);
            }
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
            String placementName = tjPlacement.getName();
            LOGGER.v("TJPlacement %s onContentReady", placementName);

            // Reached for on-demand loads. The caller's load callback runs, then the content is
            // shown and the request stays tracked until dismiss. If the built-in view is declined,
            // the request fails and is removed.
            TakeoverRequest takeoverRequest = takeoverRequests.get(placementName);
            if (takeoverRequest != null) {
                takeoverRequest.getCallback().onLoadTakeover(takeoverRequest.getTakeoverEvent(), takeoverRequest.getTakeoverResponse());
                if (takeoverRequest.getTakeoverResponse().isShowBuiltInView()) {
                    tjPlacement.showContent();
                } else {
                    TakeoverException e = ExceptionManager.newException(TakeoverShowNotCalledException.class);
                    takeoverRequest.getTakeoverEvent().addException(e);
                    takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), e);
                    takeoverRequests.remove(placementName);
                }
            }
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            LOGGER.v("onContentShow: %s", tjPlacement.getName());
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            String placementName = tjPlacement.getName();
            TakeoverRequest takeoverRequest = takeoverRequests.get(placementName);
            if (null != takeoverRequest) {
                takeoverRequest.getCallback().onDismissTakeover(takeoverRequest.getTakeoverEvent());
                // remove takeoverRequest for after display complete
                takeoverRequests.remove(placementName);
            } else {
                LOGGER.d("TJPlacement %s onContentDismiss, takeoverRequest not found for callback", placementName);
            }
            // Prefetched placements are refilled at once so the next availability check can report
            // ready content. On-demand placements are not in placements and are skipped.
            if (placements.get(placementName) != null) {
                placements.get(placementName).requestContent();
            }
            // Each dismiss starts a balance query, which may auto-spend currency earned while the
            // content was shown.
            handleManagedCurrency();
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
            // In-content purchase prompts go to the host's requestPurchase method, with the
            // product id as packageId. JSON errors are only logged.
            try {
                JSONObject param = new JSONObject();
                param.put("packageId", productId);
                MethodRouter.route("requestPurchase", param, getGalnofenServices().getMethodHandlerRegistry());
            } catch (JSONException e) {
                LOGGER.e(e);
            }
        }

        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
            // Rewards are reported to the backend as genAppCredits for the offerwall feature, with
            // quantity as qty. The meta holds the placement name and guid, the action request id
            // and token, and the item id. Any exception is caught and logged, not only JSON
            // errors.
            try {

                JSONObject meta = new JSONObject();

                JSONObject placementInfo = new JSONObject();
                placementInfo.put("name", tjPlacement.getName());
                placementInfo.put("guid", tjPlacement.getGUID());
                meta.put("placement", placementInfo);

                JSONObject actionInfo = new JSONObject();
                actionInfo.put("requestId", tjActionRequest.getRequestId());
                actionInfo.put("token", tjActionRequest.getToken());
                meta.put("actionRequest", actionInfo);
                meta.put("itemId", itemId);

                JSONObject params = new JSONObject();
                params.put("plugin", getName());
                params.put("feature", "offerwall");
                params.put("qty", quantity);
                params.put("meta", meta);
                getGalnofenServices().getApiManager().execute("genAppCredits", params);
            } catch (Exception e) {
                LOGGER.e(e);
            }
        }

    }

    @Override
    public void onReportAppEvent(String eventName, Map<String, String> parameters, Activity activity, CallbackContext callbackContext) {
        // The envars ppa and events objects map app event names to action ids and tracked event
        // names. A null mapping skips that call, and one event can trigger both.
        Mappings<String> ppaMappings = new Mappings<String>(getEnvars().optJSONObject("ppa"));
        Mappings<String> eventsMappings = new Mappings<String>(getEnvars().optJSONObject("events"));

        String actionId = ppaMappings.map(eventName);
        String tjevent = eventsMappings.map(eventName);
        if (actionId != null) {
            LOGGER.d("Tapjoy ActionComplete %s.", actionId);
            Tapjoy.actionComplete(actionId);
        }
        if (tjevent != null) {
            LOGGER.d("Tapjoy Track Event: %s", tjevent);
            Tapjoy.trackEvent(tjevent);
        }
    }

    @Override
    public void onPurchaseEventRequest(final TrackIapInfo trackIapInfo) {
        // not supported
    }

    @Override
    public void onPurchaseEventComplete(final TrackIapInfo trackIapInfo) {
        // Purchases are forwarded only when envars trackIap is true; it defaults to false.
        if (getEnvars().optBoolean("trackIap", false)) {
            Tapjoy.trackPurchase(trackIapInfo.getVirtualGoodId(), trackIapInfo.getCurrency(), trackIapInfo.getPrice(), trackIapInfo.getOrderId());
        }
    }

    @Override
    public void onPurchaseEventCancel(final TrackIapInfo trackIapInfo) {
        // not supported
    }

    @Override
    public void onPurchaseEventFail(final TrackIapInfo trackIapInfo, final HashMap<String, String> productData) {
        // not supported
    }

    @Override
    public void onRestoreEventRequest() {

    }

    @Override
    public void onRestoreEventComplete(final HashMap<String, String> purchaseData) {

    }

    @Override
    public void onRestoreEventFail(final HashMap<String, String> productData) {

    }

    /**
     * Only starts the query; the answer arrives in
     * TapjoyCurrencyProxy.onGetCurrencyBalanceResponse. Skipped when not connected.
     */
    private void handleManagedCurrency() {
        if (Tapjoy.isConnected()) {
            Tapjoy.getCurrencyBalance(currencyProxy);
        }
    }

    /**
     * Carries managed currency to the backend in three steps: the balance response leads to a
     * spend of the whole balance, and a successful spend leads to a credit report for the claimed
     * amount.
     */
    private class TapjoyCurrencyProxy implements TJEarnedCurrencyListener, TJSpendCurrencyListener, TJGetCurrencyBalanceListener {

        @Override
        public void onEarnedCurrency(String currencyName, int amount) {
            // Earned notifications are only logged; crediting goes through the balance-and-spend
            // path instead.
            TapjoyPlugin.LOGGER.d("Tapjoy onEarnedCurrency: %s (%d)", currencyName, amount);

        }

        @Override
        public void onSpendCurrencyResponse(String currencyName, int amount) {
            TapjoyPlugin.LOGGER.d("Tapjoy onSpendCurrencyResponse: %s (%d)", currencyName, amount);
            try {

                JSONObject meta = new JSONObject();
                meta.put("currencyName", currencyName);

                JSONObject params = new JSONObject();
                params.put("plugin", getName());
                params.put("feature", "offerwall");
                // getAndSet(0) reports the amount claimed in the balance callback and frees the
                // counter in one step. For example, a claimed balance of 50 gives qty 50, and the
                // next balance response can claim again. The amount argument of this callback is
                // not what gets reported.
                params.put("qty", currencyEarned.getAndSet(0));
                params.put("meta", meta);
                getGalnofenServices().getApiManager().execute("genAppCredits", params);
            } catch (Exception e) {
                LOGGER.e(e);
            }
        }

        @Override
        public void onSpendCurrencyResponseFailure(String error) {
            TapjoyPlugin.LOGGER.d("Tapjoy onSpendCurrencyResponseFailure: %s", error);
            // A failed spend releases the claim without reporting credits, so a later balance
            // query can try again.
            currencyEarned.set(0);
        }

        @Override
        public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
            TapjoyPlugin.LOGGER.d("Tapjoy onGetCurrencyBalanceResponse: %s (%d)", currencyName, balance);
            // Auto-spend is opt-in through envars autoSpendManagedCurrency. compareAndSet(0,
            // balance) claims the balance only when no spend is pending, so two balance responses
            // of 50 start a single spend of 50 and the second is ignored.
            if (getEnvars().optBoolean("autoSpendManagedCurrency", false)) {
                if (balance > 0 && currencyEarned.compareAndSet(0, balance)) {
                    Tapjoy.spendCurrency(balance, this);
                }
            }
        }

        @Override
        public void onGetCurrencyBalanceResponseFailure(String error) {
            TapjoyPlugin.LOGGER.d("Tapjoy onGetCurrencyBalanceResponseFailure: %s", error);

        }

    }

}
