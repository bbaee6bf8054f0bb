package galnofen.android.bannerad;

import android.view.View;

/**
 * The loaded banner: the view the app puts on screen.
 */
public class BannerAdResponse {

    private View bannerAdView;

    public View getBannerAdView() {
        return bannerAdView;
    }

    public void setBannerAdView(View bannerAdView) {
        this.bannerAdView = bannerAdView;
    }
}
