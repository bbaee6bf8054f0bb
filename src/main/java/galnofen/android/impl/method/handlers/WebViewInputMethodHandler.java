/*
 * Shows a native text-input dialog when a web page calls "showInputBox" and sends what the user
 * typed back to that page. handleWebInvoke builds the dialog on the UI thread of the current
 * activity, taking the title and button labels from the params or from defaults. The positive
 * button delivers the text with no error. The negative button or cancelling the dialog delivers
 * the text with a "canceled" WebViewInputException. Both results go to the WebViewInputCallback on
 * the calling web view's channel, tagged with the page's requestId. Other invocation kinds do
 * nothing.
 */
package galnofen.android.impl.method.handlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import galnofen.android.impl.ActivityLifecycleHandler;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.method.MethodHandler;
import galnofen.android.impl.ui.webView.WebViewInputCallback;
import galnofen.android.impl.ui.webView.WebViewInputException;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

public class WebViewInputMethodHandler implements MethodHandler {
    private final static Logger LOGGER = new Logger(WebViewInputMethodHandler.class);

    private final ActivityLifecycleHandler activityLifecycleHandler;
    /**
     * Held weakly, so this handler does not keep the callback center alive; each button handler
     * fetches it again when clicked.
     */
    private final WeakReference<CallbackCenter> callbackCenterRef;

    public WebViewInputMethodHandler(ActivityLifecycleHandler activityLifecycleHandler, CallbackCenter callbackCenter) {
        this.activityLifecycleHandler = activityLifecycleHandler;
        this.callbackCenterRef = new WeakReference<CallbackCenter>(callbackCenter);
    }

    @Override
    public String getMethod() {
        return "showInputBox";
    }

    @Override
    public void handleWebInvoke(final JSONObject params, final String webViewId) {
        // Failures while the work is being scheduled are logged at debug level and the call is
        // dropped. The Runnable runs later on the UI thread, outside this try.
        try {
            final Activity activity = this.activityLifecycleHandler.getCurrentActivity();
            // With no current activity no dialog is shown and the page never gets an answer.
            if (activity != null) {
                // Views and dialogs must be created on the UI thread, so the whole dialog is built
                // inside this Runnable.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing requestId is passed back as null in the result; the title and
                        // button labels fall back to "New Message", "Send" and "Cancel".
                        final String requestId = params.optString("requestId", null);
                        final String title = params.optString("title", "New Message");
                        final String positiveText = params.optString("positiveText", "Send");
                        final String negativeText = params.optString("negativeText", "Cancel");

                        final EditText editText = new EditText(activity);
                        // Keeps the keyboard from switching to full-screen extract mode, for
                        // example in landscape, so the dialog stays visible while typing.
                        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                        AlertDialog.Builder builder;
                        // From API 11 on, the Holo input-method theme is used with a custom black,
                        // padded title view; older versions use the builder's plain title.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            builder = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_InputMethod);
                            builder.setCustomTitle(new TextView(activity) {{
                                setTextColor(Color.BLACK);
                                setPadding(10, 10, 10, 10);
                                setText(title);
                                // This is set inside the title view's initializer, so the input
                                // text is made black only on this branch.
                                editText.setTextColor(Color.BLACK);
                            }});
                        } else {
                            builder = new AlertDialog.Builder(activity);
                            builder.setTitle(title);
                        }

                        builder.setView(editText);

                        if (positiveText != null) {
                            // The positive button sends the typed text with a null error.
                            builder.setPositiveButton(positiveText, new Dialog.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Any exception while delivering the result is only
                                        // logged; the dialog still closes, because AlertDialog
                                        // buttons dismiss it.
                                        CallbackCenter callbackCenter = callbackCenterRef.get();
                                        WebViewInputCallback callback = callbackCenter.getCallback(WebViewInputCallback.class, callbackCenter.getChannel(webViewId));
                                        callback.onWebViewInputComplete(requestId, editText.getText().toString(), null);
                                    } catch (Exception e) {
                                        LOGGER.d(e);
                                    }
                                }
                            });
                        }

                        // Shared by the negative button and the cancel listener, so both report
                        // the same way: the text typed so far plus a WebViewInputException with
                        // the message "canceled".
                        final Dialog.OnClickListener cancel = new Dialog.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    CallbackCenter callbackCenter = callbackCenterRef.get();
                                    WebViewInputCallback callback = callbackCenter.getCallback(WebViewInputCallback.class, callbackCenter.getChannel(webViewId));
                                    callback.onWebViewInputComplete(requestId, editText.getText().toString(), ExceptionManager.newException(WebViewInputException.class, "canceled"));
                                } catch (Exception e) {
                                    LOGGER.d(e);
                                }
                            }
                        };
                        builder.setNegativeButton(negativeText, cancel);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the dialog, for example with back, takes the same
                                // path as pressing the negative button, so the page always gets
                                // one answer.
                                cancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                            }
                        });

                        AlertDialog dialog = builder.create();

                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                // The keyboard request is posted to run 50 ms after the dialog
                                // appears, so it runs after onShow has returned rather than inside
                                // it.
                                editText.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // Flag 0 requests the keyboard with no extra flags; the
                                        // EditText is the view that should receive the input.
                                        keyboard.showSoftInput(editText, 0);
                                    }
                                }, 50);
                            }
                        });

                        dialog.show();
                    }
                });
            }
        } catch (Exception e) {
            LOGGER.d(e);
        }
    }

    @Override
    public void handlePushInvoke(JSONObject params) {

    }

    @Override
    public void handleServerInvoke(JSONObject params) {

    }

    @Override
    public void handleEventInvoke(String event, JSONObject eventData) {

    }

    @Override
    public void handleInvoke(JSONObject params) {

    }
}
