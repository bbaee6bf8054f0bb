/*
 * Sets up a JavaScript-enabled WebView that serves as both ends of the HMI bridge for one web view
 * id. Navigation from the page goes through a chain of link handlers built in the constructor,
 * whose HMI handler holds the method handler registry. The SDK answers through onPageCallback,
 * which posts script to the main thread. The view registers itself in the CallbackCenter under its
 * id when created and removes itself when detached from the window, so calls on that channel reach
 * it only in between. contentReported ensures the content-view callback fires at most once, for
 * whichever comes first of a finished load or an error.
 */
package galnofen.android.impl.ui.webView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.method.MethodHandlerRegistry;
import galnofen.android.impl.ui.GalnofenContentViewCallback;
import galnofen.android.impl.util.LinkHandler;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

/**
 * The web view of Galnofen content. The page calls the SDK through
 * <code>galnofen+hmi://&lt;method&gt;?&lt;params&gt;</code> links (when method invocation
 * is on); other non-web links open outside. The SDK calls the page's JavaScript
 * function <code>galnofenHmi(name, data)</code>, with the name of the callback
 * method and its arguments as an object. The first page load is reported as
 * {@link GalnofenContentViewCallback} on the channel of the web view id.
 */
@SuppressLint("ViewConstructor")
public class HmiWebView extends WebView implements WebViewInputCallback, HmiPageCallback {

    private static final Logger LOGGER = new Logger(HmiWebView.class);

    private final CallbackCenter callbackCenter;
    private final String webViewId;
    private final LinkHandler linkHandler;
    /**
     * This handler is bound to the main looper, so the script runs on the UI thread even when
     * onPageCallback is called from another thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by whichever of onPageFinished or onReceivedError runs first. Both run on the UI thread,
     * so the check and the set cannot interleave.
     */
    private boolean contentReported;

    @SuppressLint("SetJavaScriptEnabled")
    public HmiWebView(Activity activity, CallbackCenter callbackCenter, String webViewId, MethodHandlerRegistry methodHandlerRegistry,
            boolean useMethodInvocation, boolean scrollable) {
        super(activity);
        this.callbackCenter = callbackCenter;
        this.webViewId = webViewId;
        // The handlers are nested, each wrapping the next. The HMI handler gets the registry and
        // the useMethodInvocation flag. The external handler holds the CallbackCenter only through
        // a weak reference.
        this.linkHandler = new LinkHandler.HmiLinkHandler(new LinkHandler.WebLinkHandler(new LinkHandler.ExternalLinkHandler(null, activity, webViewId,
                false, new WeakReference<CallbackCenter>(callbackCenter))), false, useMethodInvocation, webViewId, methodHandlerRegistry);

        getSettings().setJavaScriptEnabled(true);
        setVerticalScrollBarEnabled(scrollable);
        setHorizontalScrollBarEnabled(scrollable);
        if (!scrollable) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Returning true for ACTION_MOVE consumes drags, so a non-scrollable page
                    // cannot be scrolled. Down and up events still reach the WebView, so taps keep
                    // working.
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        }

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // True tells the WebView the URL was handled and it should not load it; false
                    // lets the WebView load it as usual.
                    return linkHandler.handle(url, null);
                } catch (GalnofenException e) {
                    LOGGER.d(e);
                    // A link whose handling fails still counts as handled, so the WebView does not
                    // navigate to it.
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished also fires for later navigations, but the flag limits the report
                // to the first one.
                if (!contentReported) {
                    contentReported = true;
                    getContentViewCallback().onContentViewReady();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only an error before the first report becomes a failure. A later onPageFinished
                // for the same load then does nothing.
                if (!contentReported) {
                    contentReported = true;
                    getContentViewCallback().onContentViewFail(ExceptionManager.newException(GalnofenException.class, description));
                }
            }
        });

        // Registering on the id's channel is what lets ReportAppEventHmiCallback, which looks up
        // HmiPageCallback on the channel for this id, reach the page.
        callbackCenter.addCallback(this, webViewId);
    }

    @Override
    public void onWebViewInputComplete(String requestId, String text, WebViewInputException error) {
        try {
            // For example, requestId "r1", text "hi" and no error give
            // {"requestId":"r1","text":"hi"}. A null text leaves the key out, because
            // JSONObject.put removes a key when given null.
            JSONObject data = new JSONObject().put("requestId", requestId).put("text", text);
            if (error != null) {
                data.put("error", error.getMessage());
            }
            onPageCallback("onWebViewInputComplete", data);
        } catch (Exception e) {
            LOGGER.d(e);
        }
    }

    @Override
    public void onPageCallback(String name, JSONObject data) {
        // JSONObject.quote turns the name into a quoted, escaped string literal, and the JSON text
        // of data serves as a JavaScript object literal. For example, name "onX" with {"a":1}
        // gives galnofenHmi("onX",{"a":1}).
        final String script = "galnofenHmi(" + JSONObject.quote(name) + "," + data + ")";
        handler.post(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript is available from API 19, KitKat. Older versions run the
                // script as a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    evaluateJavascript(script, null);
                } else {
                    loadUrl("javascript:" + script);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This undoes the registration made in the constructor, so callbacks for this id stop
        // reaching the view once it leaves the window.
        callbackCenter.removeCallback(this, webViewId);
    }

    private GalnofenContentViewCallback getContentViewCallback() {
        // Looked up on every use, so the report goes to the listener on the channel at the time of
        // reporting.
        return callbackCenter.getCallback(GalnofenContentViewCallback.class, callbackCenter.getChannel(webViewId));
    }
}
