/*
 * Extends the rich notification with an expanded style: a big picture when an image URL downloads
 * in time, otherwise big text, each with a big title, summary text and optional subtext. It
 * overrides getLatch with a two-count latch and getThreadPoolExecutor with a two-thread pool, so
 * the inherited download and wait code tracks both the image and the large icon. downloadContent
 * starts the image task and then the parent's icon task. The parent's getBuilder then waits until
 * both counts are released or the timeout passes.
 */
package galnofen.android.impl.ui.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.concurrent.TaskThreadpoolExecutor;
import galnofen.android.impl.util.JsonHelper;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class StyledNotification extends RichNotification {

	protected final String summaryText;
	protected final String img;
	protected Bitmap imgBm;
	/**
	 * These fields shadow the parent's; inherited code reaches them only through the overridden
	 * getters, including inside DownloadTask.
	 */
	protected final CountDownLatch latch = new CountDownLatch(2);
	protected final ThreadPoolExecutor threadPoolExecutor = new TaskThreadpoolExecutor(
			0, 2, 5, TimeUnit.SECONDS);
	protected final String subtext;

	public StyledNotification(JSONObject json, PendingIntent intent, int icon) {
		super(json, intent, icon);
        this.summaryText = JsonHelper.traverse(json, "summaryText").asString(null);
        this.img = JsonHelper.traverse(json, "img").asString(null);
        this.subtext = JsonHelper.traverse(json, "subtext").asString(null);
    }
	
	public CountDownLatch getLatch() {
		return latch;
	}
	
	public ThreadPoolExecutor getThreadPoolExecutor(){
		return threadPoolExecutor;
	}
	
    public void show(Context ctx) throws GalnofenException {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            throw ExceptionManager.newException(
                    GalnofenException.class, "Android Version < 16");
        }
        downloadContent(ctx);
        Notification.Builder builder = getBuilder(ctx);
        Notification.Style style;
        // imgBm is still null if the image URL was absent, its download failed or it missed the
        // timeout, so the big-text style is used instead.
        if(imgBm == null) {
        	style = new Notification.BigTextStyle(builder).bigText(this.text).setBigContentTitle(
            		this.title).setSummaryText(this.summaryText);
        } else {
        	style = new Notification.BigPictureStyle(builder).bigPicture(this.imgBm).setBigContentTitle(
            		this.title).setSummaryText(this.summaryText);
        }
        this.show(ctx, style.build());
    }
	
    @Override
    protected void downloadContent(Context ctx) {
		if(this.img!=null) {
    		DownloadTask task = new DownloadTask(this.img, ctx, new DownloadCallback(){
    			@Override
    			public void onImageDownload(Bitmap bm) {
    				try {
    					imgBm = bm;
	    			}catch(Exception e){
	    				e.printStackTrace();
	    			}
    			}
    		});
    		task.start();
		} else {
    		// Counts off the image's share of the two-count latch when there is no image to fetch.
    		this.getLatch().countDown();
		}
		super.downloadContent(ctx);
    }
    
	protected Notification.Builder getBuilder(Context ctx) {
    	// Subtext is added only when present; otherwise the parent's builder is returned
    	// unchanged.
    	return (this.subtext==null) ? 
    		super.getBuilder(ctx) : 
    		super.getBuilder(ctx).setSubText(this.subtext);
	}
}
