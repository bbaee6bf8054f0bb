/*
 * Banner ad exception for an unsupported feature, carrying a message and optionally a cause.
 */
package galnofen.android.bannerad;

public class BannerAdFeatureNotSupportedException extends BannerAdException {
    protected BannerAdFeatureNotSupportedException(String detailMessage) {
        super(detailMessage);
    }

    protected BannerAdFeatureNotSupportedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
