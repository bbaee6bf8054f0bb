/*
 * Per-request state of one banner ad. The event name, activity and callback are fixed at
 * construction, while the size, the plugin's feature and its param are set later through setters.
 * Errors gathered while serving the request are appended to an internal list.
 */
package galnofen.android.bannerad;

import android.app.Activity;

import java.util.ArrayList;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ui.Dimension;

/**
 * A banner ad requested by an app event: where it is shown, its size and the ad plugin's
 * feature and parameter (e.g. an ad space) from the envars.
 */
public class BannerAdEvent {

    private final String event;
    private final Activity activity;
    private final BannerAdCallback callback;
    /**
     * addException appends each error here in order, keeping duplicates; nothing in this class
     * ever clears or returns the list.
     */
    private final ArrayList<GalnofenException> exceptions = new ArrayList<GalnofenException>();
    /**
     * Stays null until setBannerSize is called, for example from BannerAdCallback.onInitBannerAd;
     * until then getBannerSizeDimension returns null.
     */
    private Dimension bannerSize;
    private String feature;
    private String param;

    public BannerAdEvent(String event, Activity activity, BannerAdCallback callback) {
        this.event = event;
        this.activity = activity;
        this.callback = callback;
    }

    public String getEvent() {
        return event;
    }

    public Activity getActivity() {
        return activity;
    }

    public BannerAdCallback getCallback() {
        return callback;
    }

    public Dimension getBannerSizeDimension() {
        return bannerSize;
    }

    public void setBannerSize(Dimension bannerSize) {
        this.bannerSize = bannerSize;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void addException(GalnofenException exception) {
        exceptions.add(exception);
    }
}
