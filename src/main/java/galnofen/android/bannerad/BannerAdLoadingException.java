/*
 * Banner ad exception for a loading failure, carrying a message and optionally a cause.
 */
package galnofen.android.bannerad;

public class BannerAdLoadingException extends BannerAdException {

    protected BannerAdLoadingException(String detailMessage) {
        super(detailMessage);
    }

    protected BannerAdLoadingException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
