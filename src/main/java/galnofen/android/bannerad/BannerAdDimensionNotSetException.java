/*
 * Banner ad exception for a dimension that was not set. Only this package or a subclass can build
 * one.
 */
package galnofen.android.bannerad;

public class BannerAdDimensionNotSetException extends BannerAdException {
    protected BannerAdDimensionNotSetException(String message) {
        super(message);
    }

    protected BannerAdDimensionNotSetException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
