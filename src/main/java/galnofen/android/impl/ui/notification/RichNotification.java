/*
 * Posts a notification that may carry a large icon fetched from a URL, waiting a bounded time for
 * the download before building it. show calls downloadContent, which either starts a DownloadTask
 * or counts the latch down at once. getBuilder then blocks on the latch for up to timeout seconds
 * and builds the notification with whatever bitmap has arrived. DownloadTask registers itself and
 * a network status handler on a CallbackCenter and asks a DownloadManager, running on this
 * object's executor, for the file. On a matching finish it decodes the bitmap, hands it over
 * through DownloadCallback and releases the latch.
 */
package galnofen.android.impl.ui.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.concurrent.TaskThreadpoolExecutor;
import galnofen.android.impl.downloadmanager.DownloadEntry;
import galnofen.android.impl.downloadmanager.DownloadManager;
import galnofen.android.impl.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.impl.services.NetworkStatusHandler;
import galnofen.android.impl.util.Conversion;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RichNotification extends SimpleNotification {

	protected final int number;
	protected final String largeIcon;
	protected Bitmap largeIconBm;
	/**
	 * Holds one count per download to wait for; here that is only the large icon.
	 */
	protected final CountDownLatch latch = new CountDownLatch(1);
	/**
	 * Core size 0 with at most one thread, so an idle thread ends after 5 seconds.
	 */
	protected final ThreadPoolExecutor threadPoolExecutor = new TaskThreadpoolExecutor(
			0, 1, 5, TimeUnit.SECONDS);
	protected final int timeout;

	public RichNotification(JSONObject json, PendingIntent intent, int icon) {
		super(json, intent, icon);
        this.number = JsonHelper.traverse(json, "number").asInt(0);
        this.largeIcon = JsonHelper.traverse(json, "largeIcon").asString(null);
        // Timeout is the number of seconds getBuilder waits for downloads and defaults to 2;
        // number defaults to 0.
        this.timeout = JsonHelper.traverse(json, "timeout").asInt(2);
    }

	public CountDownLatch getLatch() {
		return latch;
	}

	public ThreadPoolExecutor getThreadPoolExecutor(){
		return threadPoolExecutor;
	}
	
    /**
     * Blocks the calling thread for up to timeout seconds while the icon downloads, and requires
     * API level 11 because Notification.Builder is used.
     */
    public void show(Context ctx) throws GalnofenException {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            throw ExceptionManager.newException(
                    GalnofenException.class, "Android Version < 8");
        }
        downloadContent(ctx);
        Notification.Builder builder = getBuilder(ctx);
        if(builder!=null) {
        	this.show(ctx, builder.getNotification());
        }
    }
    
    protected void downloadContent(Context ctx) {
    	//download large icon
    	if(this.largeIcon!=null) {
    		DownloadTask task = new DownloadTask(this.largeIcon, ctx, new DownloadCallback(){
    			@Override
    			public void onImageDownload(Bitmap bm) {
    				try {
    					// This runs on the thread that delivers the download callback; the latch
    					// countDown that follows in onDownloadFinish makes this write visible to
    					// the thread returning from await.
    					largeIconBm = bm;
	    			}catch(Exception e){
	    				e.printStackTrace();
	    			}
    			}
    		});
    		task.start();
    	} else {
    		// With no icon to fetch, the count is released at once so getBuilder does not wait.
    		this.getLatch().countDown();
    	}
    }
    
    protected Notification.Builder getBuilder(Context ctx) {
        Notification.Builder builder = null;
    	try {
        	// await returns after countDown or after timeout seconds; on a timeout the
        	// notification is still built, only without the large icon.
        	this.getLatch().await(this.timeout, TimeUnit.SECONDS);
        	// DEFAULT_ALL turns on default sound, vibration and lights; auto-cancel removes the
        	// notification when it is tapped.
        	builder = new Notification.Builder(ctx).setContentTitle(
                title).setTicker(
                    ticker).setDefaults(
                            Notification.DEFAULT_ALL).setContentText(
                                    text).setAutoCancel(
                                            true).setSmallIcon(icon)
                                            .setNumber(number).setContentIntent(intent);
        	if(this.largeIconBm!=null){
        		builder.setLargeIcon(this.largeIconBm);
        	}
    	} catch(InterruptedException e) {
    		// On interruption builder stays null, and show then posts nothing.
    		e.printStackTrace();
    	}
    	return builder;
    }
    
	protected interface DownloadCallback {
		void onImageDownload(Bitmap bm);
	}

	/**
	 * Fetches one image URL through the DownloadManager and reports the result by decoding the
	 * stored file. It listens on the CallbackCenter system channel, which can also carry events
	 * from other downloads.
	 */
	protected class DownloadTask implements DownloadManagerCallback {
		protected final String url;
		protected final DownloadCallback callback;
		private final Context ctx;
		private final CallbackCenter callbackCenter;
		NetworkStatusHandler networkStatusHandler;
		public DownloadTask(String url, Context ctx, DownloadCallback callback) {
			this.url = url;
			this.callback = callback;
			this.ctx = ctx;
			this.callbackCenter = new CallbackCenter(ctx);
		}

		public void start() {
			DownloadManager dlm = new DownloadManager(
					getThreadPoolExecutor(), ctx,
					this.callbackCenter);
			this.networkStatusHandler = new NetworkStatusHandler(ctx);
			this.networkStatusHandler.registerReceiver();
			this.callbackCenter.addCallbackToSystemChannel(this.networkStatusHandler);
			this.callbackCenter.addCallbackToSystemChannel(this);
			// The MD5 hash of the URL is the download's key, so the same URL maps to the same
			// stored entry.
			String name = Conversion.hash(this.url, "MD5");
			List<DownloadEntry> downloadEntries = dlm.query(name);
			try {
			if(!downloadEntries.isEmpty()){
				DownloadEntry downloadEntry = downloadEntries.get(0);
				switch(downloadEntry.getStatus()){
					case DOWNLOADED:
						// A finished file is reused only if it is not expired and came from this
						// exact URL; otherwise the old entry is cancelled and fetched again. A
						// valid stored file is delivered synchronously through onDownloadFinish.
						if (downloadEntry.isExpired() || !downloadEntry.getUrl().equals(this.url)) {
							dlm.cancel(name);
							dlm.download(name, this.url, null, null);
						} else {
							onDownloadFinish(downloadEntry, null);
						}
						break;
					case PAUSED:
						if(downloadEntry.isExpired() || !downloadEntry.getUrl().equals(this.url)){
							dlm.cancel(name);
		    				dlm.download(name, this.url, null, null);
	    				} else {
	    					// A paused download of the same URL resumes instead of starting over.
	    					dlm.resume(name);
	    				}
						break;
					case CANCELED:
						dlm.download(name, this.url, null, null);
						break;
					// Other statuses start nothing here, so the latch waits for a later finish
					// event or for the timeout in getBuilder.
					default:
						break;
				}
			} else {
				dlm.download(name, this.url, null, null);
			}
			}catch (Exception e) {
				// On an exception the listeners are unregistered without counting the latch down,
				// so getBuilder waits the full timeout.
				Logger.getLogger(RichNotification.class).d(e);
				release();
			}
		}

		@Override
		public void onDownloadStart(DownloadEntry downloadEntry) {
		}

		@Override
		public void onDownloadProgressChange(DownloadEntry downloadEntry,
				int progress) {
		}

		@Override
		public void onDownloadFinish(DownloadEntry downloadEntry, GalnofenException e) {
			// Only a successful finish for this task's URL decodes the bitmap and releases the
			// latch; release below runs for every finish event.
			if(e == null && downloadEntry != null && downloadEntry.getUrl().equals(this.url)) {
				try{
					Bitmap bm = BitmapFactory.decodeFile(downloadEntry.getFile().getPath());
					callback.onImageDownload(bm);
				}catch(Exception ex){
					ex.printStackTrace();
				} finally {
					// countDown sits in finally, so a decode exception still ends getBuilder's
					// wait, with the bitmap left unset.
					getLatch().countDown();
					this.callbackCenter.removeCallbackOnSystemChannel(this);
					networkStatusHandler.unregisterReceiver();
					this.callbackCenter.removeCallbackOnSystemChannel(networkStatusHandler);
				}
			}
			release();
		}

		
		@Override
		public void onDownloadPause(DownloadEntry downloadEntry) {
			// A pause unregisters the task without counting the latch down, so the caller waits
			// out the timeout.
			release();
		}
		
		private void release() {
			this.callbackCenter.removeCallbackOnSystemChannel(this);
			// Guards against start having failed before the handler was created.
			if(this.networkStatusHandler!=null)
				this.networkStatusHandler.unregisterReceiver();
			this.callbackCenter.removeCallbackOnSystemChannel(this.networkStatusHandler);
		}
	}
}
