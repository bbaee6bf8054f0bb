package galnofen.android.impl.ui.webView;

import galnofen.android.GalnofenException;

/**
 * The user cancelled the input box a web view asked for.
 */
public class WebViewInputException extends GalnofenException {

    protected WebViewInputException(String detailMessage) {
        super(detailMessage);
    }

    protected WebViewInputException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
