/*
 * Shows an image that is fetched through a download manager and reports the outcome to a
 * content-view callback found by `id`. `loadImage` first registers the view on the callback
 * center's system channel, where download events arrive through the `DownloadManagerCallback`
 * methods. It then queries the manager by file name and starts, restarts, resumes or reuses a
 * download according to the entry's status. Success and failure both notify the callback on the
 * id's channel, then unregister the view from the id and from the system channel. Tapping the view
 * loads `link` in an offscreen WebView and passes the URL of the first finished page to the link
 * handler.
 */
package galnofen.android.impl.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.downloadmanager.DownloadEntry;
import galnofen.android.impl.downloadmanager.DownloadManager;
import galnofen.android.impl.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.impl.util.LinkHandler;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

public class GalnofenWebImageView extends ImageView implements
		DownloadManagerCallback {
	private static final Logger LOGGER = new Logger(GalnofenWebImageView.class);

	/**
	 * Held weakly; it is used only to post the decoded bitmap to the UI thread, and if it has been
	 * collected the load fails with "Activity is null".
	 */
	private final WeakReference<Activity> activityRef;
	private final String link;
	private final String id;
	private final String fileName;
	private final String url;
	private final String checksum;
	private final JSONObject cargo;
	private final LinkHandler linkHandler;

	private final WeakReference<CallbackCenter> callbackCenterRef;
	private final WeakReference<DownloadManager> downloadManagerRef;

	public GalnofenWebImageView(Activity activity,
			WeakReference<CallbackCenter> callbackCenterRef,
			WeakReference<DownloadManager> downloadManagerRef, String id,
			String fileName, String url, String checksum, JSONObject cargo,
			LinkHandler linkHandler, final String link) {
		super(activity);
		this.link = link;
		this.activityRef = new WeakReference<Activity>(activity);
		this.callbackCenterRef = callbackCenterRef;
		this.downloadManagerRef = downloadManagerRef;
		this.id = id;
		this.fileName = fileName;
		this.url = url;
		this.checksum = checksum;
		this.cargo = cargo;
		this.linkHandler = linkHandler;

		// The WebView created here is not added to any layout; it runs JavaScript and follows the
		// link so that the URL reached after any redirects can be handed to the link handler.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				WebView webView = new WebView(view.getContext());
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClient() {

					// `onPageFinished` can fire more than once for one load, so this flag makes
					// the handler call and `destroy()` happen only for the first finished page.
					boolean shouldHandle = true;

					@Override
					public void onPageFinished(WebView view, final String url) {
						if (shouldHandle) {
							shouldHandle = false;
							try {
								linkHandler.handle(url, null);
							} catch (GalnofenException e) {
								LOGGER.d(e);
							}
							view.destroy();
						}
					}
				});

				webView.loadUrl(link);

			}
		});
	}

	@Override
	protected void finalize() throws Throwable {
		LOGGER.d("image view finalized");

		super.finalize();
	}

	/**
	 * Registration comes before the query so that events from a download started here are not
	 * missed. Any exception is routed to `fail`, including the NullPointerException raised when
	 * the download manager reference has been cleared.
	 */
	public void loadImage() {
		try {

			if (callbackCenterRef.get() != null) {
				callbackCenterRef.get().addCallbackToSystemChannel(this);
			}

			List<DownloadEntry> entries = downloadManagerRef.get().query(
					fileName);

			if (entries.isEmpty()) {
				downloadManagerRef.get().download(fileName, url, checksum,
						cargo);
			} else {

				// Only the first entry returned for the file name is considered. Statuses other
				// than the three cases below do nothing, and the view waits for the running
				// download's callbacks.
				DownloadEntry entry = entries.get(0);
				switch (entry.getStatus()) {
				case CANCELED:
					downloadManagerRef.get().download(fileName, url, checksum,
							cargo);
					break;
				case DOWNLOADED:
					// `&&` binds tighter than `||`, so this reads: expired, OR (a checksum was
					// given AND it differs), OR the URL differs. For example, with a null
					// checksum, the same URL and an unexpired entry, the stored file is reused.
					if (entry.isExpired() || checksum != null
							&& !entry.getChecksum().equals(checksum)
							|| !entry.getUrl().equals(url)) {
						// The stale entry is cancelled before a new download under the same file
						// name is requested.
						downloadManagerRef.get().cancel(fileName);
						downloadManagerRef.get().download(fileName, url,
								checksum, cargo);

					} else {
						// Reuses the stored file by calling the finish handler directly with no
						// exception, so the same decode-and-report path runs synchronously.
						onDownloadFinish(entry, null);
					}
					break;
				case PAUSED:
					if (entry.isExpired() || checksum != null
							&& !entry.getChecksum().equals(checksum)
							|| !entry.getUrl().equals(url)) {
						downloadManagerRef.get().cancel(fileName);
						downloadManagerRef.get().download(fileName, url,
								checksum, cargo);
					} else {
						downloadManagerRef.get().resume(fileName);
					}
					break;
				}
			}
		} catch (Exception e) {
			fail(ExceptionManager.newException(GalnofenException.class, e));
		}
	}

	@Override
	public void onDownloadStart(DownloadEntry downloadEntry) {

	}

	@Override
	public void onDownloadProgressChange(DownloadEntry downloadEntry,
			int progress) {

	}

	/**
	 * The view listens on the shared system channel, so events for other file names, or with a
	 * null entry, are ignored. Decoding runs on the calling thread and only `setImageBitmap` is
	 * posted to the UI thread. As a result, `success()` runs right after posting, before the
	 * bitmap is actually set.
	 */
	@Override
	public void onDownloadFinish(DownloadEntry downloadEntry,
			GalnofenException exception) {
		if (exception == null) {
			if (downloadEntry != null
					&& downloadEntry.getFileName().equals(fileName)) {

				final Bitmap bitmap = decodeImageFile(
						downloadEntry.getFile(), this.getContext());
				if (null != bitmap) {
					if (activityRef.get() != null) {
						activityRef.get().runOnUiThread(
								new Runnable() {

									@Override
									public void run() {
										GalnofenWebImageView.this
												.setImageBitmap(bitmap);
									}
								});

						success();
					} else {
						fail(ExceptionManager.newException(GalnofenException.class,
								"Activity is null"));
					}
				} else {
					fail(ExceptionManager.newException(GalnofenException.class,
							"Failed to decode image"));
				}
			}
		} else {
			fail(ExceptionManager.wrapException(
					GalnofenException.class,
					"Download finished with exception : ",
					exception));
		}
	}

	/**
	 * A pause counts as a failure: it ends the view's interest in the download and unregisters it.
	 */
	@Override
	public void onDownloadPause(DownloadEntry downloadEntry) {
		fail(ExceptionManager.newException(GalnofenException.class, "Download paused"));
	}

	/**
	 * Notifies the `GalnofenContentViewCallback` on the id's channel, then removes this view from
	 * the id and the system channel so later download events no longer reach it. The error is
	 * logged whether or not the callback center is still alive.
	 */
	private void fail(GalnofenException e) {

		if (callbackCenterRef.get() != null) {
			callbackCenterRef
					.get()
					.getCallback(
							GalnofenContentViewCallback.class,
							callbackCenterRef.get().getChannel(id))
					.onContentViewFail(e);
			callbackCenterRef.get().removeCallback(this, id);
			callbackCenterRef.get().removeCallbackOnSystemChannel(this);
		}

		LOGGER.d(e);
	}

	private void success() {
		if (callbackCenterRef.get() != null) {
			callbackCenterRef
					.get()
					.getCallback(
							GalnofenContentViewCallback.class,
							callbackCenterRef.get().getChannel(id))
					.onContentViewReady();
			callbackCenterRef.get().removeCallback(this, id);
			callbackCenterRef.get().removeCallbackOnSystemChannel(this);

		}
	}

	/**
	 * Uses two passes: the first pass, with `inJustDecodeBounds`, only fills `outWidth` and
	 * `outHeight`. The larger screen dimension then serves as the bound for both axes. Example: on
	 * a 1080x1920 screen the bound is 1920, and a 4000x3000 image gets a sample size of 2. An
	 * OutOfMemoryError yields null, which the caller reports as "Failed to decode image".
	 */
	private static Bitmap decodeImageFile(File file, Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(file.getPath(), options);

		int screenWidth = GalnofenWebImageView.getScreenWidth(context);
		int screenHeight = GalnofenWebImageView.getScreenHeight(context);
		int requiredSize = screenHeight > screenWidth ? screenHeight
				: screenWidth;

		options.inSampleSize = calculateInSampleSize(options, requiredSize,
				requiredSize);
		options.inJustDecodeBounds = false;

		Bitmap decodedBitmap = null;
		try {
			decodedBitmap = BitmapFactory.decodeFile(file.getPath(), options);
		} catch (OutOfMemoryError e) {
			LOGGER.d(e);
		}

		return decodedBitmap;
	}

	/**
	 * Each ratio is rounded to the nearest integer and the smaller one is used. Example: 4000x3000
	 * against 1920 gives widthRatio round(2.08)=2 and heightRatio round(1.56)=2, so the result is
	 * 2. An image that fits within both bounds keeps 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int requiredWidth, int requiredHeight) {
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > requiredHeight || width > requiredWidth) {
			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height
					/ (float) requiredHeight);
			final int widthRatio = Math.round((float) width
					/ (float) requiredWidth);
			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	private static int getScreenWidth(Context context) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		return displayMetrics.widthPixels;
	}

	private static int getScreenHeight(Context context) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		return displayMetrics.heightPixels;
	}
}
