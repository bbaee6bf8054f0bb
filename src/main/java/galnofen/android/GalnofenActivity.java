/*
 * Displays a view prepared elsewhere. start stores a GalnofenActivityMetadata in a static map
 * under an id and launches this activity with only that id as an extra. onCreate looks the
 * metadata up, moves its content view into a bordered frame inside a root layout, and registers
 * the activity on the CallbackCenter under the id so setStyle and dismiss requests reach it. Style
 * requests merge into the metadata's style and are reapplied on the UI thread. onDestroy
 * unregisters, drops the map entry and, when finishing, tells the channel's
 * GalnofenActivityCallback whether Back closed it; every lifecycle method also forwards to
 * LifecycleHooks.
 */
package galnofen.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.method.handlers.DismissMethodHandler;
import galnofen.android.impl.method.handlers.SetStyleMethodHandler;
import galnofen.android.impl.ui.Dimension;
import galnofen.android.impl.ui.GalnofenActivityMetadata;
import galnofen.android.impl.ui.GalnofenViewStyle;

import org.json.JSONObject;

/**
 * Shows Galnofen content (a takeover's view, a spinner) over the app, styled by
 * its {@link GalnofenViewStyle}. The content's id names the callback channel:
 * the activity takes the <code>setStyle</code> and <code>dismiss</code> requests
 * of that channel and tells its {@link GalnofenActivityCallback}s when it closes.
 */
public class GalnofenActivity extends Activity implements SetStyleMethodHandler.SetStyleMethodHandlerCallback,
        DismissMethodHandler.DismissMethodHandlerCallback {

    private static final String EXTRA_ID = "galnofen.android.GalnofenActivity.id";

    /**
     * Carries metadata from start to onCreate, because the Intent holds only the id string;
     * entries leave through cancel or onDestroy.
     */
    private static final ConcurrentHashMap<String, GalnofenActivityMetadata> METADATA = new ConcurrentHashMap<String, GalnofenActivityMetadata>();

    private String id;
    private GalnofenActivityMetadata metadata;
    private FrameLayout root;
    private FrameLayout frame;
    /**
     * Set only in onBackPressed and read in onDestroy, so the dismiss callback can tell a Back
     * press from a dismiss request or another finish.
     */
    private boolean backPressed;

    /**
     * Shows the content of the metadata over the activity <code>from</code>.
     */
    public static void start(GalnofenActivityMetadata metadata, String id, Activity from) {
        // The entry must exist before startActivity, because onCreate reads it; reusing an id
        // replaces the earlier metadata.
        METADATA.put(id, metadata);
        from.startActivity(new Intent(from, GalnofenActivity.class).putExtra(EXTRA_ID, id));
        from.overridePendingTransition(metadata.getGalnofenViewStyle().getEnterAnimation(), 0);
    }

    /**
     * Cancels a start whose activity is not created yet.
     */
    public static void cancel(String id) {
        METADATA.remove(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        id = getIntent().getStringExtra(EXTRA_ID);
        metadata = id != null ? METADATA.get(id) : null;
        if (metadata != null) {
            // The theme is set before super.onCreate so that it applies to the window being
            // created.
            setTheme(metadata.getGalnofenViewStyle().getTheme());
        }
        super.onCreate(savedInstanceState);
        LifecycleHooks.onCreate(this, savedInstanceState);
        // With no id extra or no map entry, for example after cancel, the activity closes at once;
        // metadata stays null, so finish and onDestroy skip their style and callback work.
        if (metadata == null) {
            finish();
            return;
        }

        View content = metadata.getContentView();
        // A View can have only one parent, and addView throws if it already has one, so the
        // content is first detached from any earlier parent.
        if (content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        frame = new FrameLayout(this);
        frame.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root = new FrameLayout(this);
        root.addView(frame);
        setContentView(root);
        applyStyle();

        // Registration comes last, so setStyle and dismiss requests arrive only after root and
        // frame exist for applyStyle.
        getCallbackCenter().addCallback(this, id);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHooks.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleHooks.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LifecycleHooks.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LifecycleHooks.onStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LifecycleHooks.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LifecycleHooks.onDestroy(this);
        if (metadata != null) {
            CallbackCenter callbackCenter = getCallbackCenter();
            callbackCenter.removeCallback(this, id);
            frame.removeAllViews();
            METADATA.remove(id);
            // Only a destroy caused by finishing reports the dismissal; the callback is looked up
            // on the channel derived from the id.
            if (isFinishing()) {
                callbackCenter.getCallback(GalnofenActivityCallback.class, callbackCenter.getChannel(id)).onGalnofenActivityDismiss(backPressed);
            }
        }
    }

    @Override
    public void onBackPressed() {
        backPressed = true;
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        if (metadata != null) {
            // The exit animation comes from the style; the 0 gives the activity shown next no
            // enter animation.
            overridePendingTransition(0, metadata.getGalnofenViewStyle().getExitAnimation());
        }
    }

    @Override
    public void onRequestUpdateStyle(final JSONObject style) {
        // runOnUiThread is used so that the merge and the view updates happen on the UI thread,
        // whichever thread delivers the request.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                metadata.getGalnofenViewStyle().mergeConfig(style);
                applyStyle();
            }
        });
    }

    @Override
    public void onRequestDismiss() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Background, border and size of the content: <code>dim</code> (a percentage
     * of the screen), else the content's own size or the whole screen.
     */
    private void applyStyle() {
        GalnofenViewStyle style = metadata.getGalnofenViewStyle();
        root.setBackgroundColor(style.getBackgroundColor());

        GradientDrawable border = new GradientDrawable();
        border.setCornerRadius(style.getBorderRadius());
        border.setStroke(style.getBorderWidth(), style.getBorderColor());
        // The border is drawn as the frame's background, and the padding equal to the border width
        // keeps the content from covering the stroke.
        frame.setBackground(border);
        frame.setPadding(style.getBorderWidth(), style.getBorderWidth(), style.getBorderWidth(), style.getBorderWidth());

        FrameLayout.LayoutParams params;
        if (style.getDim() != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Dimension dimension = new Dimension(style.getDim(), metrics.widthPixels, metrics.heightPixels);
            params = new FrameLayout.LayoutParams(dimension.getWidth(), dimension.getHeight(), Gravity.CENTER);
        } else if (style.shouldWrapContent()) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        } else {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        }
        frame.setLayoutParams(params);
    }

    private CallbackCenter getCallbackCenter() {
        return metadata.getCallbackCenterRef().get();
    }

    /**
     * Told on the content's channel when the activity closes or fails.
     */
    public interface GalnofenActivityCallback extends Callback {

        /**
         * @param isBackPressed true when the user closed it with Back
         */
        void onGalnofenActivityDismiss(boolean isBackPressed);

        void onGalnofenActivityFail(GalnofenException e);
    }
}
