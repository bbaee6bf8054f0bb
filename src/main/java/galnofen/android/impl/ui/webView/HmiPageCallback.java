package galnofen.android.impl.ui.webView;

import galnofen.android.Callback;

import org.json.JSONObject;

/**
 * A call to the page of the {@link HmiWebView} whose id is the channel's.
 */
public interface HmiPageCallback extends Callback {

    /**
     * @param name the callback method the page is told of
     * @param data its arguments
     */
    void onPageCallback(String name, JSONObject data);
}
