/*
 * Base of the banner ad exceptions, itself a GalnofenException, carrying a message and optionally
 * a cause.
 */
package galnofen.android.bannerad;

import galnofen.android.GalnofenException;

public class BannerAdException extends GalnofenException {

    protected BannerAdException(String detailMessage) {
        super(detailMessage);
    }

    protected BannerAdException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
