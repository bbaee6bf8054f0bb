/*
 * Chain of link handlers: each handleLink returns TRUE or FALSE to settle a link, or null to pass
 * it to the next handler; handle walks the chain and gives false when no handler settles. One
 * handler routes HMI-scheme links to method handlers, optionally only for listed hosts, and
 * reassembles chunked payloads. Another settles http and about links with false. The external
 * handler opens any link it gets through ACTION_VIEW and reports to a callback.
 */
package galnofen.android.impl.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import galnofen.android.Callback;
import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.method.MethodHandlerRegistry;
import galnofen.android.impl.method.MethodRouter;
import galnofen.android.impl.method.handlers.HmiData;

import org.json.JSONObject;

public abstract class LinkHandler {

	private LinkHandler nextHandler;
	
	public LinkHandler(LinkHandler nextHandler) {
		this.nextHandler = nextHandler;
	}

    public Boolean handle(String link, String host) throws GalnofenException {
        Boolean result = handleLink(link, host);
        if (result == null) {
            if (nextHandler != null) {
                result = nextHandler.handle(link,host);
            }
            else {
                result = false;
            }
        }
        return result;
    }


	protected abstract Boolean handleLink(String link, String host) throws GalnofenException;
	

	public static class HmiLinkHandler extends LinkHandler {

        private final Logger logger = new Logger(LinkHandler.HmiLinkHandler.class, "HMI");

        /**
         * Partial chunked payloads keyed by chunk id, held for the life of the handler; an entry
         * is removed only once its data is done.
         */
        private final HashMap<String, HmiData> chunkedDataContainer = new HashMap<String, HmiData>();
        private final boolean shouldCheckHost;
        private final boolean isUseMethodInvocation;
        private final String takeoverId;
		private final MethodHandlerRegistry methodHandlerRegistry;

		public HmiLinkHandler(LinkHandler nextHandler, boolean shouldCheckHost, boolean isUseMethodInvocation, String takeoverId, MethodHandlerRegistry methodHandlerRegistry) {
			super(nextHandler);
            this.shouldCheckHost = shouldCheckHost;
            this.isUseMethodInvocation = isUseMethodInvocation;
            this.takeoverId = takeoverId;
			this.methodHandlerRegistry = methodHandlerRegistry;
		}

		@Override
		public Boolean handleLink(String link, String host) {
            Boolean handled;
			if (link.startsWith("galnofen+hmi")) {
                logger.v("HMI:" + link);
                boolean validHost = true;
                // The host must equal one listed domain or end with "." plus it, so
                // "a.sdk-one.example" passes while "xsdk-one.example" and a null host fail.
                if (shouldCheckHost) {
                    String currentWebviewHost = host;
                    if (currentWebviewHost != null && (currentWebviewHost.endsWith(".sdk-one.example") || currentWebviewHost.equals("sdk-one.example") ||
                            currentWebviewHost.endsWith(".sdk-two.example") || currentWebviewHost.equals("sdk-two.example") ||
                            currentWebviewHost.endsWith(".vendor-one.example") || currentWebviewHost.equals("vendor-one.example") ||
                            currentWebviewHost.endsWith(".vendor-two.example") || currentWebviewHost.equals("vendor-two.example") ||
                            currentWebviewHost.endsWith(".vendor-three.example") || currentWebviewHost.equals("vendor-three.example"))) {
                        validHost = true;
                    } else {
                        validHost = false;
                    }
                }

                // When invocation is off or the host fails, the result is false, so the link is
                // settled here and not passed on.
                if (isUseMethodInvocation && validHost) {
                    Uri uri = Uri.parse(link);
                    // Chunk links carry id, index, size and data; the first chunk seen for an id
                    // creates the buffer with that chunk's size and method, and later chunks reuse
                    // it. When the buffer is done, its text is parsed as JSON and routed.
                    if (uri.getHost().equals("chunk")) {
                        try {
                            String chunkId = uri.getQueryParameter("id");
                            int chunkIndex = Integer.parseInt(uri.getQueryParameter("index"));
                            int chunkSize = Integer.parseInt(uri.getQueryParameter("size"));
                            String chunkData = uri.getQueryParameter("data");

                            HmiData data;
                            if (!chunkedDataContainer.containsKey(chunkId)) {
                                data = new HmiData(chunkSize, uri.getQueryParameter("method"));
                                chunkedDataContainer.put(chunkId, data);
                            } else {
                                data = chunkedDataContainer.get(chunkId);
                            }
                            data.injectData(chunkIndex, chunkData);

                            if (data.isDone()) {
                                chunkedDataContainer.remove(chunkId);
                                JSONObject fullParams = new JSONObject(data.toString());
                                MethodRouter.routeHmi(takeoverId, data.getMethod(), fullParams, methodHandlerRegistry);
                            }
                        } catch (Exception e) {
                            // Errors such as a missing index (NumberFormatException) are logged,
                            // and the link still counts as handled.
                            logger.e("Error supporting chunked hmi", e);
                        }
                        handled = true;
                    }
                    else {
                        // For a non-chunk link, the result of routeHmi becomes the chain's answer.
                        handled = MethodRouter.routeHmi(takeoverId, uri, methodHandlerRegistry);
                    }
                } else {
                    handled = false;
                }
			}
			else {
				handled = null;
			}
			return handled;
		}
	}
	
	public static class WebLinkHandler extends LinkHandler {
		public WebLinkHandler(LinkHandler nextHandler) {
			super(nextHandler);
		}

		@Override
		public Boolean handleLink(String link, String host) {
			// Links starting with http (https included) or about, in any case, give false; all
			// others give null and move on.
			return (!link.toLowerCase().startsWith("http") && !link.toLowerCase().startsWith("about")) ? null : false;
		}
	}
	
	public static class ExternalLinkHandler extends LinkHandler {

		public static interface ExternalLinkHandlerCallback extends Callback
		{
			void onExternalLinkHandle();
		}
		
		private static final Logger LOGGER = new Logger(ExternalLinkHandler.class);
		
		/**
		 * Weak references leave the context and the callback center unreachable through this
		 * handler once nothing else holds them.
		 */
		private final WeakReference<Context>         contextRef;
		private final WeakReference<CallbackCenter>  callbackCenterRef;
		private final boolean                        noHistory;
		private final String                         id;
		
		public ExternalLinkHandler(LinkHandler nextHandler, Context context, String id, boolean noHistory,WeakReference<CallbackCenter>  callbackCenterRef) {
			super(nextHandler);
			
			this.callbackCenterRef = callbackCenterRef;
			
			this.contextRef = new WeakReference<Context>(context);
			
			this.noHistory     = noHistory;
			this.id            = id;
		}

		@Override
		public Boolean handleLink(String link, String host) throws GalnofenException {

	        try {
	           	Intent intent = new Intent(Intent.ACTION_VIEW);
	           	
	           	
	           	intent.setData(Uri.parse(link));	
	           	if (noHistory) {
	           		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	           	}
	           	List<ResolveInfo> list = contextRef.get().getPackageManager().queryIntentActivities(intent, 0);
	            if (list.size() < 1)
	            {
	               LOGGER.d("Can not handle intent, there might be some restriction or no receiver for this intent:" + intent.toString());
	               throw ExceptionManager.newException(GalnofenException.class, "Error opening external URL");
	            }
	            else
	            {
	            contextRef.get().startActivity(intent);

	           		if (callbackCenterRef.get() != null)
		           	{
    		           	// The callback for channel id is notified only after startActivity returns
    		           	// and only while the callback center is still reachable.
    		           	callbackCenterRef.get().getCallback(
								ExternalLinkHandlerCallback.class,
								callbackCenterRef.get().getChannel(id)).onExternalLinkHandle();
		           	}
	            }
	        }
	        catch (GalnofenException e)
	        {
	        	throw e;
	        }
	        catch (Exception e)
	        {
	        	LOGGER.d(e);
	        }
	        return true;
		}
	}
}
