package galnofen.android.impl.ui.webView;

import galnofen.android.Callback;

/**
 * Result of the <code>showInputBox</code> HMI method, on the channel of the web view that asked.
 */
public interface WebViewInputCallback extends Callback {

    /**
     * @param error null when the user sent the text, set when the user cancelled
     */
    void onWebViewInputComplete(String requestId, String text, WebViewInputException error);
}
