/*
 * Connects the platform's plugin callbacks to the Flurry analytics and ads SDK. Loading or
 * updating envars checks for the api key, builds the agent, and refreshes ad targeting and the
 * timed-event prefixes. Activity start and stop open and close Flurry sessions, and the agent
 * listener's onSessionStarted sets isFlurryReady, which both isAvailable overloads require. App
 * events become Flurry events, and completed purchases are logged as payments when trackIap is on.
 * Banner and interstitial requests create Flurry ad objects, held one of each in fields, whose
 * listeners report load, dismissal or failure through the request's callback.
 */
package galnofen.android.impl.plugins;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.ads.FlurryAdBanner;
import com.flurry.android.ads.FlurryAdBannerListener;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.flurry.android.ads.FlurryAdTargeting;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.CallbackContext;
import galnofen.android.appevent.ReportAppEventCallback;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdException;
import galnofen.android.bannerad.BannerAdFeatureNotSupportedException;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.impl.plugin.interfaces.AdPlugin;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.OptOutChangeCallback;
import galnofen.android.impl.optout.ChildSafe;
import galnofen.android.impl.plugin.BasePlugin;
import galnofen.android.impl.plugin.anotations.Plugin;
import galnofen.android.impl.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.impl.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.impl.plugin.callbacks.LateActivityLifecycleCallback;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.TakeoverConfigException;
import galnofen.android.takeover.TakeoverException;
import galnofen.android.takeover.TakeoverFeatureNotSupportedException;
import galnofen.android.takeover.TakeoverShowNotCalledException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

import org.json.JSONObject;

@ChildSafe
@Plugin(
        preload = true,
        version = "5.8.0",
        ensureExist = "com.flurry.android.FlurryAgent",
        minimumOSVersion = 10
)
public class FlurryPlugin extends BasePlugin implements TakeoverPlugin, AdPlugin, ReportAppEventCallback, galnofen.android.impl.plugin.interfaces.Plugin,
        ActivityLifecycleCallback, EnvarsLifecycleCallback, OptOutChangeCallback, FlurryAgentListener, LateActivityLifecycleCallback, TrackIapCallback {

    private static final Logger LOGGER = new Logger(FlurryPlugin.class);
    private static final String KEY_REWARDS = "rewards";
    private static final String KEY_APPCIRCLE = "appCircle";
    private static final String KEY_EXTRAPARAMS = "extraParams";
    private static final String KEY_APIKEY = "apiKey";
    private static final String KEY_IAPTRACKING = "trackIap";


    /**
     * Set only by onSessionStarted. Until then initFlurry builds the agent again on each call, and
     * both isAvailable methods return false.
     */
    private AtomicBoolean isFlurryReady = new AtomicBoolean(false);
    /**
     * Shared by every banner and interstitial created here; onEnvarsChanged refreshes its test-ads
     * flag and user cookies before later ads receive it through setTargeting.
     */
    private FlurryAdTargeting flurryAdTargeting = new FlurryAdTargeting();
    /**
     * Non-null while an interstitial is in progress; loadTakeover refuses new requests until
     * onClose, onError, the decline path in displayTakeover or onDestroy clears it.
     */
    private FlurryAdInterstitial mFlurryAdInterstitial = null;
    /**
     * Holds the most recent banner; loadAd destroys the previous one before replacing it, so at
     * most one is kept.
     */
    private FlurryAdBanner mFlurryAdBanner = null;
    /**
     * Filled from envars timedEvents.startPrefix and timedEvents.endPrefix; null turns off the
     * matching kind of timed-event detection in onReportAppEvent.
     */
    private String startPrefix = null;
    private String endPrefix = null;

    private void initFlurry() {
        if (!isFlurryReady.get()) {
            FlurryAgent.Builder faBuilder = new FlurryAgent.Builder();
            if (isDebug()) {
                faBuilder.withLogEnabled(true);
                faBuilder.withLogLevel(Log.VERBOSE);
            }
            // A zero or absent continueSessionMillis leaves the builder's own session timeout in
            // place.
            long continueSessionMillis = getEnvars().optLong("continueSessionMillis", 0L);
            if (continueSessionMillis != 0L) {
                faBuilder.withContinueSessionMillis(continueSessionMillis);
            }
            faBuilder.withCaptureUncaughtExceptions(getEnvars().optBoolean("shouldCaptureUncaughtExceptions", false));
            // Registers this object as the agent listener, which is how onSessionStarted gets
            // called and isFlurryReady becomes true.
            faBuilder.withListener(this);
            // Both callers, onEnvarsChanged and onStart, check that apiKey exists before calling
            // initFlurry.
            faBuilder.build(getGalnofenContext().getContext(), getEnvars().optString(KEY_APIKEY));
        }
    }

    @Override
    public void onEnvarsUpdate() {
        // Updates and first loads go through the same path, so each new envars set re-runs
        // validation and targeting setup.
        onEnvarsLoad();
    }

    @Override
    public void onEnvarsLoad() {
        onEnvarsChanged();
    }

    private void onEnvarsChanged() {
        if (isEnabled()) {
            // When the plugin is enabled and no apiKey is configured, the RuntimeException
            // propagates to whatever delivered the envars, and no targeting or prefixes are set.
            if (!getEnvars().has(KEY_APIKEY)) {
                throw new RuntimeException("Flurry : Api key not found.");
            }

            initFlurry();

            flurryAdTargeting.setEnableTestAds(getEnvars().optBoolean("enableTestAds", false));

            // Runs after the test-ads flag so that both targeting settings are current before any
            // new ad copies the targeting.
            setUserCookies();

            // traverse walks timedEvents, then startPrefix; asString(null) yields null when either
            // level is missing.
            startPrefix = JsonHelper.traverse(getEnvars(), "timedEvents", "startPrefix").asString(null);
            endPrefix = JsonHelper.traverse(getEnvars(), "timedEvents", "endPrefix").asString(null);
        }
    }

    @Override
    public void init() {
        FlurryAgent.setLogEvents(true);

        // The platform's install id serves as the Flurry user id, the same value setUserCookies
        // sends as device_id.
        FlurryAgent.setUserId(getGalnofenContext().getDeviceIdentifiers().getInstallId().getId());

        // Applies the current location opt-out state straight away instead of waiting for a change
        // notification.
        onOptOutChange();
    }


    @Override
    public void onStart(Activity activity) {
        // Unlike onStop, this also requires an apiKey, because initFlurry needs it to build the
        // agent.
        if (isEnabled() && getEnvars().has(KEY_APIKEY)) {
            initFlurry();
            FlurryAgent.onStartSession(activity);
        }
    }


    @Override
    public void onStop(Activity activity) {
        if (isEnabled()) {
            FlurryAgent.onEndSession(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        // Ads are destroyed and their fields cleared only while the plugin is enabled.
        if (isEnabled()) {
            if (mFlurryAdInterstitial != null) {
                mFlurryAdInterstitial.destroy();
                mFlurryAdInterstitial = null;
            }
            if (mFlurryAdBanner != null) {
                mFlurryAdBanner.destroy();
                mFlurryAdBanner = null;
            }
        }
    }


    /*---------------------start of ReportAppEventCallback--------------------*/

    @Override
    public void onReportAppEvent(String name, Map<String, String> params, Activity activity, CallbackContext callbackContext) {

        if (isEnabled()) {
            boolean timed = false;
            boolean isEnd = false;
            // The start prefix is checked first, so a name that matches both prefixes is treated
            // as a start. For example, with startPrefix "start_", the name "start_level" is logged
            // as the timed event "level".
            if (startPrefix != null && name.startsWith(startPrefix)) {
                timed = true;
                // The prefix is put into a regular expression anchored with ^, so only a leading
                // match is removed.
                name = name.replaceFirst("^" + startPrefix, "");
            } else if (endPrefix != null && name.startsWith(endPrefix)) {
                timed = true;
                isEnd = true;
                // With endPrefix "end_", the name "end_level" closes the timed event "level"
                // instead of logging a new event.
                name = name.replaceFirst("^" + endPrefix, "");
            }
            // A null or empty params map picks the overloads that take only the name. Otherwise
            // params go with the start, the plain log or the end call.
            if (params == null || params.isEmpty()) {
                if (!isEnd) {
                    FlurryAgent.logEvent(name, timed);
                } else {
                    FlurryAgent.endTimedEvent(name);
                }
            } else {
                if (!isEnd) {
                    FlurryAgent.logEvent(name, params, timed);
                } else {
                    FlurryAgent.endTimedEvent(name, params);
                }
            }
        }
    }

    /*---------------------end of ReportAppEventCallback--------------------*/

    /**
     *     "rewards" : {
     "appCircle" : {
     "points" : 0,
     "extraParams" {
     "param1" : "value1",
     "param2" : "value2",
     "parama" : "value3",
     }
     }
     },
     */
    private void setUserCookies(){
        try {

            // device_id is always included, even when no rewards block exists.
            Map<String, String> cookies = new HashMap<String, String>();
            cookies.put("device_id", getGalnofenContext().getDeviceIdentifiers().getInstallId().getId());
            JSONObject rewards = getEnvars().optJSONObject(KEY_REWARDS);
            if(rewards != null) {
                JSONObject appCircle = rewards.optJSONObject(KEY_APPCIRCLE);
                if(appCircle!=null){
                    if (appCircle.has("points")) {
                        // points is sent as a string under "credits"; the "0" fallback only
                        // applies if the value cannot be read.
                        cookies.put("credits", appCircle.optString("points", "0"));
                    }
                    JSONObject extraParams = appCircle.optJSONObject(KEY_EXTRAPARAMS);
                    if(extraParams!=null){
                        // Each entry in extraParams becomes a cookie with the same key and its
                        // value as a string, and can overwrite device_id or credits.
                        Iterator<String> itr = extraParams.keys();
                        while(itr.hasNext()){
                            String key = itr.next();
                            String value = extraParams.optString(key);
                            if(value!=null){
                                cookies.put(key, value);
                            }
                        }
                    }
                }
            }
            // Runs only if every step above succeeded. On an exception the warning is logged and
            // the targeting keeps its earlier cookies.
            flurryAdTargeting.setUserCookies(cookies);
        } catch (Exception e){
            LOGGER.w(e);
        }
    }

    @Override
    public void loadAd(final BannerAdEvent bannerAdEvent) {
        String feature = bannerAdEvent.getFeature();
        // The feature only has to contain "bannerAd", so names such as "bannerAd_top" are
        // accepted.
        if(feature== null || !feature.contains("bannerAd")){
            BannerAdException e = ExceptionManager.newException(BannerAdFeatureNotSupportedException.class, bannerAdEvent.getFeature());
            bannerAdEvent.addException(e);
            bannerAdEvent.getCallback().onFailBannerAd(bannerAdEvent, e);
            return;
        }
        // The event's param holds the Flurry ad space name; a null or empty value fails at once.
        String adSpaceName = bannerAdEvent.getParam();

        if (adSpaceName == null || adSpaceName.length() <= 0) {
            bannerAdEvent.getCallback().onFailBannerAd(bannerAdEvent, ExceptionManager.newException(BannerAdException.class, "No adSpace defined for event name :" + bannerAdEvent.getEvent()));
            return;
        }
        // A fresh FrameLayout hosts the ad and is handed to the caller in the response once the ad
        // has rendered.
        final ViewGroup view = new FrameLayout(bannerAdEvent.getActivity());
        if (mFlurryAdBanner != null) {
            mFlurryAdBanner.destroy();
        }
        mFlurryAdBanner = new FlurryAdBanner(bannerAdEvent.getActivity(), /* parent view for the ad */view, adSpaceName);
        mFlurryAdBanner.setTargeting(flurryAdTargeting);
        mFlurryAdBanner.setListener(new FlurryAdBannerListener() {
            @Override
            public void onFetched(FlurryAdBanner flurryAdBanner) {
            }

            // Success is reported only at render time, not at fetch, so the caller gets a view
            // that already holds the ad.
            @Override
            public void onRendered(FlurryAdBanner flurryAdBanner) {
                BannerAdResponse bannerAdResponse = new BannerAdResponse();
                bannerAdResponse.setBannerAdView(view);
                bannerAdEvent.getCallback().onLoadBannerAd(bannerAdEvent, bannerAdResponse);
            }

            @Override
            public void onShowFullscreen(FlurryAdBanner flurryAdBanner) {

            }

            @Override
            public void onCloseFullscreen(FlurryAdBanner flurryAdBanner) {

            }

            @Override
            public void onAppExit(FlurryAdBanner flurryAdBanner) {

            }

            @Override
            public void onClicked(FlurryAdBanner flurryAdBanner) {

            }

            @Override
            public void onVideoCompleted(FlurryAdBanner flurryAdBanner) {

            }

            // On error the failure is recorded on the event, sent to onFailBannerAd, and the
            // banner is destroyed and its field cleared.
            @Override
            public void onError(FlurryAdBanner flurryAdBanner, FlurryAdErrorType flurryAdErrorType, int errorCode) {
                BannerAdException bannerAdException = ExceptionManager.newException(BannerAdException.class,
                        "Flurry Ads : failed to load banner." + " Error Type = " + flurryAdErrorType.toString() + " ; Error Code = " + errorCode);
                bannerAdEvent.addException(bannerAdException);
                bannerAdEvent.getCallback().onFailBannerAd(bannerAdEvent, bannerAdException);

                flurryAdBanner.destroy();
                mFlurryAdBanner = null;
            }
        });
        mFlurryAdBanner.fetchAndDisplayAd();
    }

    @Override
    public boolean isAvailable(BannerAdEvent bannerAdEvent) {
        // Ignores the event and depends only on connectivity and on a Flurry session having
        // started.
        return getGalnofenContext().isOnline() && isFlurryReady.get();
    }

    @Override
    public void loadTakeover(final TakeoverRequest takeoverRequest) {
        String feature = takeoverRequest.getFeature();
        // Any feature containing "takeover" is accepted; null or anything else is reported as
        // unsupported.
        if(feature== null || !feature.contains("takeover")){
            TakeoverException e = ExceptionManager.newException(TakeoverFeatureNotSupportedException.class, takeoverRequest.getFeature());
            takeoverRequest.getTakeoverEvent().addException(e);
            takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), e);
            return;
        }
        String adSpaceName = takeoverRequest.getParam();

        if (adSpaceName == null || adSpaceName.length() <= 0) {
            takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), ExceptionManager.newException(TakeoverConfigException.class, "no adSpace defined for event name:" + takeoverRequest.getTakeoverEvent().getEvent()));
            return;
        }

        // Only one interstitial can be in progress; a second request fails at once and leaves the
        // first one untouched.
        if(mFlurryAdInterstitial!=null){
            TakeoverException e = ExceptionManager.newException(TakeoverException.class, "Flurry Ads : Already loading an interstitial");
            takeoverRequest.getTakeoverEvent().addException(e);
            takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), e);
            return;
        }

        // Reset here and set back to true only by onVideoCompleted, so the event shows whether
        // this ad's video finished.
        takeoverRequest.getTakeoverEvent().setCompleted(false);

        mFlurryAdInterstitial = new FlurryAdInterstitial(takeoverRequest.getTakeoverEvent().getActivity(), adSpaceName);


        mFlurryAdInterstitial.setTargeting(flurryAdTargeting);

        mFlurryAdInterstitial.setListener(new FlurryAdInterstitialListener() {

            @Override
            public void onFetched(FlurryAdInterstitial flurryAdInterstitial) {
                // Once the fetch completes, the same request decides through displayTakeover
                // whether the ad is shown.
                displayTakeover(takeoverRequest, flurryAdInterstitial);
            }

            @Override
            public void onRendered(FlurryAdInterstitial flurryAdInterstitial) {

            }

            @Override
            public void onDisplay(FlurryAdInterstitial flurryAdInterstitial) {

            }

            @Override
            public void onClose(FlurryAdInterstitial flurryAdInterstitial) {
                // Closing the ad reports a dismissal and frees the slot for the next loadTakeover.
                takeoverRequest.getCallback().onDismissTakeover(takeoverRequest.getTakeoverEvent());
                mFlurryAdInterstitial = null;
            }

            @Override
            public void onAppExit(FlurryAdInterstitial flurryAdInterstitial) {

            }

            @Override
            public void onClicked(FlurryAdInterstitial flurryAdInterstitial) {

            }

            @Override
            public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial) {
                takeoverRequest.getTakeoverEvent().setCompleted(true);
            }

            @Override
            public void onError(FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType flurryAdErrorType, int errorCode) {
                TakeoverException takeoverException = ExceptionManager.newException(TakeoverException.class,
                        "Flurry Ads : failed to load takeover." + " Error Type = " + flurryAdErrorType.toString() + " ; Error Code = " + errorCode);
                takeoverRequest.getTakeoverEvent().addException(takeoverException);
                takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), takeoverException);

                // Destroying the ad and clearing the field lets the next request start a new
                // interstitial.
                flurryAdInterstitial.destroy();
                mFlurryAdInterstitial = null;
            }
        });

        // An ad that is already ready is shown right away; otherwise fetchAd finishes through
        // onFetched.
        if (mFlurryAdInterstitial.isReady()) {
            displayTakeover(takeoverRequest, mFlurryAdInterstitial);
        } else {
            // fetch and when pending, it will show when ready
            mFlurryAdInterstitial.fetchAd();
        }
    }

    private void displayTakeover(TakeoverRequest takeoverRequest, FlurryAdInterstitial flurryAdInterstitial){
        // isShowBuiltInView is read only after onLoadTakeover returns, so anything the callback
        // set on the response decides whether the ad is shown.
        takeoverRequest.getCallback().onLoadTakeover(takeoverRequest.getTakeoverEvent(), takeoverRequest.getTakeoverResponse());
        if(takeoverRequest.getTakeoverResponse().isShowBuiltInView()){
            flurryAdInterstitial.displayAd();
        } else {
            // When the built-in view is not wanted, the ad is thrown away and the request fails
            // with TakeoverShowNotCalledException.
            flurryAdInterstitial.destroy();
            mFlurryAdInterstitial = null;
            TakeoverException e = ExceptionManager.newException(TakeoverShowNotCalledException.class, "Flurry");
            takeoverRequest.getTakeoverEvent().addException(e);
            takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), e);
        }
    }

    @Override
    public boolean isAvailable(TakeoverRequest takeoverRequest) {
        // Same test as the banner overload: the requested feature plays no part.
        return getGalnofenContext().isOnline() && isFlurryReady.get();
    }

    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest) {
        // No default feature is filled in, so a request without one fails in loadTakeover.
        return takeoverRequest;
    }

    @Override
    public TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest) {
        final int availability;

        if (getGalnofenContext().isOnline() && isEnabled()) {
            availability = 1;
        } else {
            availability = 0;
        }

        // Same online and enabled test as the web-view plugins give 1 or 0, but here the second
        // argument is false.
        return new TakeoverAvailability(availability, false);
    }

    @Override
    public void onOptOutChange() {
        boolean enabled = false;

        // Location is reported only when envars set reportLocation and the user has not opted out
        // of location tracking; any other case turns reporting off.
        if (getEnvars().optBoolean("reportLocation", false) && !getGalnofenServices().getOptOut().isOptOutLocationTracking()) {
            enabled = true;
        }
        FlurryAgent.setReportLocation(enabled);
    }

    @Override
    public void onSessionStarted() {
        // Called by the Flurry agent because initFlurry registered this object as its listener.
        isFlurryReady.set(true);
        LOGGER.d("Flurry session started.");
    }

    @Override
    public void onPurchaseEventRequest(TrackIapInfo trackIapInfo) {

    }

    @Override
    public void onPurchaseEventComplete(TrackIapInfo trackIapInfo) {
        // Payments are logged only when envars set trackIap to true; the last argument passed to
        // logPayment is null.
        if(getEnvars().optBoolean(KEY_IAPTRACKING, false)){
            FlurryAgent.logPayment(trackIapInfo.getAppStoreProductTitle(), trackIapInfo.getAppStoreSku(), trackIapInfo.getQuantity(), trackIapInfo.getPrice(), trackIapInfo.getCurrency(), trackIapInfo.getTransactionId(), null);
        }
    }

    /**
     * Cancelled, failed and restore events are ignored, so only completed purchases reach Flurry.
     */
    @Override
    public void onPurchaseEventCancel(TrackIapInfo trackIapInfo) {

    }

    @Override
    public void onPurchaseEventFail(TrackIapInfo trackIapInfo, HashMap<String, String> hashMap) {

    }

    @Override
    public void onRestoreEventRequest() {

    }

    @Override
    public void onRestoreEventComplete(HashMap<String, String> hashMap) {

    }

    @Override
    public void onRestoreEventFail(HashMap<String, String> hashMap) {

    }
}
