/*
 * Builds and posts a basic notification with a title, text, small icon and tap intent, identified
 * by id. Its values come either from explicit arguments or from JSON fields. show picks the
 * construction path by API level: Notification.Builder from Honeycomb on (build from Jelly Bean,
 * getNotification before), otherwise a bare Notification filled through setLatestEventInfo called
 * by reflection. The protected show(Context, Notification) posts through NotificationManager and
 * is reused by subclasses.
 */
package galnofen.android.impl.ui.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.util.JsonHelper;

import org.json.JSONObject;

public class SimpleNotification {
	
	protected final String ticker;
	protected final String title;
	protected final String text;
	protected final int when;
	protected final int id;
	protected final PendingIntent intent;
	protected final int icon;
	
	public SimpleNotification (String ticker, String title, String text, 
			PendingIntent intent, int icon, int when, int id) {
		this.ticker = ticker;
		this.title = title;
		this.text = text;
		this.intent = intent;
		this.icon = icon;
		this.when = when;
		this.id = id;
	}
	
	public SimpleNotification (JSONObject json, PendingIntent intent, int icon) {
        this.ticker = JsonHelper.traverse(json, "ticker").asString(null);
        this.title = JsonHelper.traverse(json, "title").asString(null);
        // The body text is read from the "txt" key.
        this.text = JsonHelper.traverse(json, "txt").asString(null);
        // A missing "when" or "id" falls back to the current time in milliseconds cast to int,
        // which keeps only the low 32 bits and may be negative.
        this.when = JsonHelper.traverse(json, "when").asInt((int)System.currentTimeMillis());
        this.id = JsonHelper.traverse(json, "id").asInt((int)System.currentTimeMillis());
        this.icon = icon;
        this.intent = intent;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void show(Context ctx) throws GalnofenException {
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw ExceptionManager.newException(GalnofenException.class, "Android Version < 8");
        }
	    Notification noti;
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(ctx)
            	.setContentTitle(this.title)
            	.setContentText(this.text)
            	.setContentIntent(this.intent)
            	.setSmallIcon(this.icon);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                noti = builder.build();
            } else {
            	noti = builder.getNotification();
            }
	    }
        else 
	    {
		    noti = new Notification();
		    noti.icon = this.icon;
		    try {
			    // Called by reflection, so the code holds no compile-time reference to
			    // setLatestEventInfo; any lookup or call failure is only printed, and the
			    // notification then has no title or text.
			    Method setLatestEventInfo = noti.getClass().getMethod(
				    "setLatestEventInfo", Context.class, CharSequence.class, 
				    CharSequence.class, PendingIntent.class);
			    setLatestEventInfo.invoke(
				    noti, ctx, this.title, this.text, this.intent);
		    } catch (NoSuchMethodException e) {
			    e.printStackTrace();
		    } catch (InvocationTargetException e) {
			    e.printStackTrace();
		    } catch (IllegalAccessException e) {
			    e.printStackTrace();
		    }
	    }
	    // Set on every path, turning on default sound, vibration and lights.
	    noti.defaults = Notification.DEFAULT_ALL;
	    this.show(ctx, noti);
    }
	
	protected void show(Context ctx, Notification noti) {
	    NotificationManager notificationManager =  (NotificationManager) ctx.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already showing replaces that notification.
        notificationManager.notify(this.id, noti);
    }
}
