/*
 * Bridges the Heyzap ads SDK into the plugin framework, serving full-screen takeovers
 * (interstitial or rewarded video) and banner ads. The SDK is started once, from onCreate or
 * lazily from loadTakeover, and both ad types are then prefetched. A takeover request is held in a
 * single shared slot from loadTakeover until an SDK status callback (hide or failed-to-show) or a
 * failure resolves and clears it, so only one takeover runs at a time. Banner requests go through
 * an inner proxy that builds, sizes and loads one BannerAdView and forwards its load or error
 * result to the request's callback.
 */
package galnofen.android.impl.plugins;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.heyzap.sdk.ads.BannerAdView;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdException;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.impl.plugin.interfaces.AdPlugin;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.HeyzapFeature;
import galnofen.android.impl.plugin.BasePlugin;
import galnofen.android.impl.plugin.anotations.Plugin;
import galnofen.android.impl.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.impl.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.impl.plugin.callbacks.LateActivityLifecycleCallback;
import galnofen.android.impl.ui.Dimension;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.TakeoverException;
import galnofen.android.takeover.TakeoverFeatureNotSupportedException;
import galnofen.android.takeover.TakeoverShowNotCalledException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

import org.json.JSONObject;

/**
 * Implements the SDK's status and incentive listeners itself, so every SDK callback lands on this
 * one instance and is tied back to whatever request sits in the takeover slot.
 */
@Plugin(
        version = "5.8.0",
        minimumOSVersion = 11,
        preload = true)
public class HeyzapPlugin extends BasePlugin implements TakeoverPlugin, AdPlugin, galnofen.android.impl.plugin.interfaces.Plugin,
        ActivityLifecycleCallback, EnvarsLifecycleCallback, LateActivityLifecycleCallback, HeyzapAds.OnStatusListener,
        HeyzapAds.OnIncentiveResultListener {

    public static Logger logger = new Logger(HeyzapPlugin.class);

    /**
     * Keys read from getEnvars(); each lookup uses opt methods, so a missing key yields the
     * default given at that call rather than an exception.
     */
    private static String CACHE_KEY = "cache";
    private static String APPID_KEY = "appId";
    private static String SHOW_TEST_SUITE_KEY = "showTestSuite";
    private static String USE_CLIENTSIDE_CALLBACKS_KEY = "useClientSideCallbacks";

    /**
     * Holds at most one pending takeover: filled by compareAndSet in loadTakeover and emptied on
     * hide, on failed-to-show, or when loadTakeover fails.
     */
    private AtomicReference<TakeoverRequest> takeover = new AtomicReference<TakeoverRequest>();
    /**
     * Becomes true only after a complete setup; if appId is missing it stays false and every later
     * setupHeyzap call tries again.
     */
    private AtomicBoolean setupDone = new AtomicBoolean(false);

    private HeyzapBannerProxy bannerProxy = null;

    public void init() {

    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // loadTakeover also calls setupHeyzap; the method is synchronized and checks setupDone, so
        // the SDK start runs at most once however the two paths interleave.
        this.setupHeyzap(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        if (bannerProxy != null)
            bannerProxy.destroy();

        super.onDestroy(activity);
    }

    private synchronized void setupHeyzap(Activity activity) {
        if (!setupDone.get()) {

            // Without an appId, setup stops before the SDK starts or any listener is registered,
            // and setupDone stays false.
            String appId = this.getEnvars().optString(APPID_KEY);
            if (TextUtils.isEmpty(appId)) {
                logger.e(APPID_KEY + " field not found");
                return;
            }
            HeyzapAds.start(appId, activity, 1);

            // The status callbacks receive a tag, but the handlers below ignore it, so hide or
            // failure from either ad type resolves the same pending takeover.
            InterstitialAd.setOnStatusListener(this);
            IncentivizedAd.setOnStatusListener(this);
            IncentivizedAd.setOnIncentiveResultListener(this);

            // The test screen opens only when the envars flag is true and the build is in debug
            // mode.
            if (this.getEnvars().optBoolean(SHOW_TEST_SUITE_KEY) && isDebug()) {
                HeyzapAds.startTestActivity(activity);
            }

            HeyzapAds.setThirdPartyVerboseLogging(isDebug());

            // Prefetching happens before setupDone is set, so a takeover can only see setupDone
            // true once fetches have been requested.
            cache();
            setupDone.set(true);
        }
    }

    /**
     * Defaults to true, so ads are fetched unless the envars explicitly set cache to false; it
     * runs after setup and again after every hide or failed show so the next ad is ready.
     */
    private void cache() {
        if (this.getEnvars().optBoolean(CACHE_KEY, true)) {
            InterstitialAd.fetch();
            IncentivizedAd.fetch();
        }
    }

    public void loadTakeover(TakeoverRequest takeoverRequest) {
        try {
            // A second request while one is pending is rejected here instead of replacing the
            // first.
            if (!takeover.compareAndSet(null, takeoverRequest)) {
                throw ExceptionManager.newException(TakeoverException.class, "already has a takeover");
            }

            Activity currentActivity = takeoverRequest.getTakeoverEvent().getActivity();
            if (currentActivity == null) {
                throw ExceptionManager.newException(TakeoverException.class, "activity not found");
            }

            this.setupHeyzap(currentActivity);

            if (!setupDone.get())
                throw ExceptionManager.newException(TakeoverException.class, "heyzap have not initialize");

            HeyzapFeature feature = HeyzapFeature.lookup(takeoverRequest.getFeature());

            // The caller's onLoadTakeover runs before any display; it must mark the response to
            // show the built-in view, otherwise the takeover fails with
            // TakeoverShowNotCalledException and nothing is displayed.
            takeoverRequest.getCallback().onLoadTakeover(takeoverRequest.getTakeoverEvent(),
                    takeoverRequest.getTakeoverResponse());

            if (!takeoverRequest.getTakeoverResponse().isShowBuiltInView()) {
                throw ExceptionManager.newException(TakeoverShowNotCalledException.class);
            }

            // Display only starts the ad; the outcome arrives later through onHide or
            // onFailedToShow, which is why the request stays in the slot.
            switch (feature) {
                case INTERSTITIAL:
                    InterstitialAd.display(currentActivity);
                    break;
                case REWARDEDVIDEO:
                    IncentivizedAd.display(currentActivity);
                    break;
                default:
                    throw ExceptionManager.newException(TakeoverFeatureNotSupportedException.class,
                            "Unknown Error");
            }

        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException raised in the try block is reported as an unsupported
            // feature, wrapping the requested feature key.
            takeover.set(null);
            TakeoverException te = ExceptionManager.newException(TakeoverFeatureNotSupportedException.class,
                    takeoverRequest.getFeature(), e);
            logger.i("feature is not supported", te);
            takeoverRequest.getTakeoverEvent().addException(te);
            takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), te);
        } catch (TakeoverException e) {
            // Each failure path clears the slot, then records the exception on the event before
            // notifying the callback.
            takeover.set(null);
            TakeoverException te = ExceptionManager.newException(TakeoverException.class,
                    takeoverRequest.getFeature(), e);
            logger.i("takeover failed", te);
            takeoverRequest.getTakeoverEvent().addException(te);
            takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), te);
        }

    }

    /**
     * Returns true when online even with no ad cached; if the cache check throws, adWaiting keeps
     * its initial true, so the result is also true.
     */
    public boolean isAvailable(TakeoverRequest takeoverRequest) {
        boolean adWaiting = true;

        try {
            adWaiting = isAdAvailable(takeoverRequest.getFeature());
        } catch (Throwable e) {
            logger.w("Error getting cache information");
        }

        return this.getGalnofenContext().isOnline() || adWaiting;
    }

    /**
     * A request with no feature falls back to the interstitial key, which isAdAvailable and
     * HeyzapFeature.lookup then match.
     */
    public TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest) {
        if (takeoverRequest.getFeature() == null)
            takeoverRequest.setFeature(HeyzapFeature.INTERSTITIAL.key);
        return takeoverRequest;
    }

    public TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest) {
        // The count is 1 only when the plugin is enabled and an ad is cached: enabled with a
        // cached ad gives 1*1 = 1, disabled gives 0*1 = 0, and if the cache check throws the
        // enabled value is kept unchanged.
        int availableCount = 0;

        if (isEnabled()) {
            availableCount = 1;
        }
        try {
            availableCount *= isAdAvailable(takeoverRequest.getFeature()) ? 1 : 0;
        } catch (Throwable e) {
            logger.w("Error getting cache information");
        }

        return new TakeoverAvailability(availableCount, true);
    }

    public void onEnvarsUpdate() {

    }

    public void onEnvarsLoad() {

    }

    /**
     * An unknown feature key returns false; a null key throws from equals, which both callers
     * catch as Throwable.
     */
    private boolean isAdAvailable(String feature) {
        boolean available = false;
        if (feature.equals(HeyzapFeature.INTERSTITIAL.key)) {
            available = InterstitialAd.isAvailable();
        } else if (feature.equals(HeyzapFeature.REWARDEDVIDEO.key)) {
            available = IncentivizedAd.isAvailable();
        }
        return available;
    }

    public boolean onBackPressed(Activity activity) {
        // The SDK gets the first chance to consume the back press; super is reached only when it
        // returns false.
        return HeyzapAds.onBackPressed() || super.onBackPressed(activity);
    }

    @Override
    public void onShow(String tag) {

    }

    @Override
    public void onClick(String tag) {

    }

    @Override
    public void onHide(String tag) {
        cache();
        // Refetching comes first so a replacement ad starts loading even when no takeover is
        // pending.
        TakeoverRequest takeoverRequest = takeover.get();
        if (takeoverRequest != null) {
            takeover.set(null);
            takeoverRequest.getCallback().onDismissTakeover(takeoverRequest.getTakeoverEvent());
        }
    }

    @Override
    public void onFailedToShow(String tag) {
        cache();
        // getAndSet takes and clears the request in one step, so the failure is reported at most
        // once per request.
        TakeoverRequest takeoverRequest = takeover.getAndSet(null);
        if (takeoverRequest != null) {
            TakeoverException te = ExceptionManager.newException(TakeoverException.class, "Takeover onFailedToShow");
            takeoverRequest.getTakeoverEvent().addException(te);
            takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), te);
        }
    }

    @Override
    public void onAvailable(String tag) {

    }

    @Override
    public void onFailedToFetch(String tag) {

    }

    @Override
    public void onAudioStarted() {

    }

    @Override
    public void onAudioFinished() {

    }

    @Override
    public void onComplete(String tag) {
        logger.d("IncentivizedAd onComplete");
        // Both values come from envars under rewards, then the rewarded-video key; productId only
        // gates the request and is not sent in it.
        String productId = JsonHelper.traverse(this.getEnvars(), "rewards",
            HeyzapFeature.REWARDEDVIDEO.key, "defaultProductId").asString(null);

        int qty = JsonHelper.traverse(this.getEnvars(), "rewards",
            HeyzapFeature.REWARDEDVIDEO.key, "qty").asInt();

        // Credits are requested only when a default product id exists and useClientSideCallbacks
        // is explicitly true; it defaults to false.
        if (productId != null && this.getEnvars().optBoolean(USE_CLIENTSIDE_CALLBACKS_KEY, false)) {
            try {
                JSONObject request = new JSONObject();
                request.put("plugin", getName());
                request.put("feature", HeyzapFeature.REWARDEDVIDEO.key);
                // qty is sent only when positive, so a zero or negative value leaves the field out
                // of the request.
                if (qty > 0)
                    request.put("qty", qty);
                getGalnofenServices().getApiManager().execute("genAppCredits", request);
            } catch (Exception e) {
                // A failed JSON build or API call is logged and swallowed, so the ad flow
                // continues without the credit.
                logger.e(e);
            }
        }
    }

    @Override
    public void onIncomplete(String tag) {
        logger.d("IncentivizedAd onIncomplete");
        TakeoverRequest takeoverRequest = takeover.get();
        if (takeoverRequest != null) {
            // Marks the event as not completed but leaves the request in the slot; the following
            // onHide clears it and sends the dismiss callback.
            takeoverRequest.getTakeoverEvent().setCompleted(false);
        }
    }

    public void loadAd(BannerAdEvent bannerAdEvent) {
        // clean up previous proxy
        if (bannerProxy != null) {
            bannerProxy.destroy();
        }
        // Only one banner is kept at a time; the constructor starts loading immediately.
        bannerProxy = new HeyzapBannerProxy(bannerAdEvent);
    }

    public boolean isAvailable(BannerAdEvent bannerAdEvent) {
        // Banner availability depends only on connectivity, not on any cached banner.
        return getGalnofenContext().isOnline();
    }

    /**
     * Wraps one banner request: builds the view in the constructor, sizes it from the requested
     * dimension, loads it, and relays the SDK's load or error result to the event's callback.
     */
    class HeyzapBannerProxy implements HeyzapAds.BannerListener {

        private BannerAdEvent bannerAdEvent;
        private BannerAdResponse bannerAdResponse;
        private BannerAdView bannerAdView;

        HeyzapBannerProxy(BannerAdEvent bannerAdEvent) {
            this.bannerAdEvent = bannerAdEvent;
            bannerAdResponse = new BannerAdResponse();

            bannerAdView = new BannerAdView(bannerAdEvent.getActivity());
            bannerAdView.setBannerListener(this);

            Dimension dim = this.bannerAdEvent.getBannerSizeDimension();

            // Heights of 90 or more use the 90 option and 50 to 89 use 50; below 50 no option is
            // set. For 300x250, the height 250 picks BANNER_HEIGHT_90.
            if (dim.getHeight() >= 90) {
                bannerAdView.getBannerOptions().setFacebookBannerSize(HeyzapAds.CreativeSize.BANNER_HEIGHT_90);
            } else if (dim.getHeight() >= 50) {
                bannerAdView.getBannerOptions().setFacebookBannerSize(HeyzapAds.CreativeSize.BANNER_HEIGHT_50);
            }

            // Only exact width and height pairs set the AdMob size; for 320x100 that is
            // LARGE_BANNER, while 320x90 matches none and leaves it unset.
            if (dim.getWidth() == 320 && dim.getHeight() == 50)
                bannerAdView.getBannerOptions().setAdmobBannerSize(HeyzapAds.CreativeSize.BANNER);
            else if (dim.getWidth() == 468 && dim.getHeight() == 60)
                bannerAdView.getBannerOptions().setAdmobBannerSize(HeyzapAds.CreativeSize.FULL_BANNER);
            else if (dim.getWidth() == 320 && dim.getHeight() == 100)
                bannerAdView.getBannerOptions().setAdmobBannerSize(HeyzapAds.CreativeSize.LARGE_BANNER);
            else if (dim.getWidth() == 300 && dim.getHeight() == 250)
                bannerAdView.getBannerOptions().setAdmobBannerSize(HeyzapAds.CreativeSize.MEDIUM_RECTANGLE);
            else if (dim.getWidth() == 728 && dim.getHeight() == 90)
                bannerAdView.getBannerOptions().setAdmobBannerSize(HeyzapAds.CreativeSize.LEADERBOARD);
            else if (dim.getWidth() == 160 && dim.getHeight() == 600)
                bannerAdView.getBannerOptions().setAdmobBannerSize(HeyzapAds.CreativeSize.WIDE_SKYSCRAPER);

            bannerAdView.load();
        }

        public void onAdClicked(BannerAdView bannerAdView) {
            logger.d("Heyzap banner clicked");
        }

        public void onAdLoaded(BannerAdView bannerAdView) {
            logger.d("Heyzap banner loaded");
            // The loaded view is passed back through the response, so the caller gets the view
            // along with the load callback.
            bannerAdResponse.setBannerAdView(bannerAdView);
            bannerAdEvent.getCallback().onLoadBannerAd(bannerAdEvent, bannerAdResponse);
        }

        public void onAdError(BannerAdView bannerAdView, HeyzapAds.BannerError error) {
            BannerAdException ex = ExceptionManager.newException(BannerAdException.class, "Heyzap banner ad failed to load! "
                    + error.getErrorCode().name() + ": " + error.getErrorMessage());
            bannerAdEvent.addException(ex);
            bannerAdEvent.getCallback().onFailBannerAd(bannerAdEvent, ex);
            // After reporting the error the view is destroyed, though the proxy stays referenced
            // until the next loadAd or onDestroy.
            destroy();
        }

        public void destroy() {
            bannerAdView.destroy();
        }
    }
}
