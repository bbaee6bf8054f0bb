/*
 * Wraps an AlertDialog whose content is a vertical LinearLayout inside a ScrollView, so callers
 * can stack any number of views in one scrollable dialog. The constructor builds the whole dialog
 * at once, so addView, show, hide and the listener setter can be called right after construction.
 * Views added later go into the layout that is already built.
 */
package galnofen.android.impl.ui.feed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class FeedDialog {
    private Context context;
    private Dialog dialog;
    private LinearLayout container;
    private Window window;
    private String title = null;
    public FeedDialog(Context context, String title) {
        this.context = context;
        // A null title leaves the dialog without title text, because createDialog sets a title
        // only when one is given.
        this.title = title;
        createDialog();
    }
    public void addView(View view) {
        container.addView(view);
    }
    public void show() {
        dialog.show();
    }
    public boolean isShowing() {
        return dialog.isShowing();
    }
    /**
     * hide only makes the window invisible and keeps the dialog, so show can display it again with
     * the same content; hiding does not trigger the dismiss listener.
     */
    public void hide() {
        dialog.hide();
    }
    
    private void createDialog() {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(android.R.color.transparent);
        container.setScrollContainer(true);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        ScrollView scrollView = new ScrollView(context);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // The container is the ScrollView's only child, since a ScrollView holds one direct child;
        // every view passed to addView goes into the container.
        scrollView.addView(container);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(scrollView);
        if (title != null) {
            builder.setTitle(title);
        }
        dialog = builder.create();
        window = dialog.getWindow();
        // Reads the dialog window's layout attributes and sets the dim amount and window animation
        // style on them.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 100.0f;
        lp.windowAnimations = android.R.style.Animation_Translucent;
    }
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismiss) {
        dialog.setOnDismissListener(onDismiss);
    }
    public LinearLayout getContainer() {
        return container;
    }
}
