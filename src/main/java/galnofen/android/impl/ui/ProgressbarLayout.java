package galnofen.android.impl.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Overlays a centered progress bar on a wrapped view. The bar is added second so it draws above.
 */
public class ProgressbarLayout extends FrameLayout {

	private ProgressBar progressBar;

	public ProgressbarLayout(Context context, View view) {
		super(context);

		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLargeInverse);

		// Add my child (i.e. view is like a webview, imageview e.t.c.) to the
		// screen main view
		this.addView(view);

		// Add progress bar to my view
		this.addView(progressBar, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		// Show progress bar
		this.showProgressbar();
	}

	public void showProgressbar() {
		progressBar.setVisibility(View.VISIBLE);
		// bringToFront keeps the bar on top if children were added after it.
		progressBar.bringToFront();
	}

	public void hideProgressbar() {
		// INVISIBLE keeps the bar's space in the layout.
		progressBar.setVisibility(View.INVISIBLE);
	}

}
