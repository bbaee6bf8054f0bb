/*
 * Loads takeovers either straight from a named plugin, or by turning an event name or a
 * plugin/placement pair into a list of mediation configs and walking that list one entry at a
 * time. For mediation, a proxy callback registers on a private channel and builds one request per
 * config. It forwards start, load, dismiss, fail and end notifications to the caller's channel
 * plus the default and system channels. After each end it moves on to the next config until the
 * last one. Direct requests that name a plugin skip mediation and report failure through the same
 * fan-out of channels.
 */
package galnofen.android.impl.modules;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.ModuleNotFoundException;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.PluginException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.Channel;
import galnofen.android.impl.mediation.BroadcastSelector;
import galnofen.android.impl.mediation.LegacySelector;
import galnofen.android.impl.method.LoadTakeoverMethodHandler;
import galnofen.android.impl.module.BaseModule;
import galnofen.android.impl.ui.Spinner;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.UUIDGenerator;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverConfigException;
import galnofen.android.takeover.TakeoverCustomViewLoadException;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverException;
import galnofen.android.takeover.TakeoverFeatureNotSupportedException;
import galnofen.android.takeover.TakeoverOpenInExternalBrowserException;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.TakeoverShowNotCalledException;
import galnofen.android.takeover.TakeoverWebviewApiFailedException;
import galnofen.android.takeover.TakeoverWebviewApiResourcesMissingException;
import galnofen.android.takeover.TakeoverWebviewUnknownMethodException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.mediation.MediationCheck;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeoverModule extends BaseModule {
	static final private Logger log = new Logger(TakeoverModule.class);

	/**
	 * Besides the load method handler, each error code is mapped to a message and exception class
	 * here, so ExceptionManager.newException can build those exceptions anywhere else in the
	 * module.
	 */
	@Override
	public void boot(GalnofenInternal galnofen) {
		super.boot(galnofen);
		galnofen.getGalnofenServices().getMethodHandlerRegistry()
				.registerMethodHandler(new LoadTakeoverMethodHandler(this, galnofen.getGalnofenServices()));
		ExceptionManager.register("AD_ERROR.FEATURE_NOT_SUPPORTED", "Feature is not supported", TakeoverFeatureNotSupportedException.class);
		ExceptionManager.register("AD_ERROR.CONFIG_ERROR", "Mediation config error", TakeoverConfigException.class);
		ExceptionManager.register("AD_ERROR.CUSTOM_VIEW_ERROR", "Takeover response custom view failed to load", TakeoverCustomViewLoadException.class);
		ExceptionManager.register("AD_ERROR.OPEN_IN_EXTERNAL_BROWSER_ERROR", "Open in external browser does not support custom views",
				TakeoverOpenInExternalBrowserException.class);
		ExceptionManager.register("AD_ERROR.WEBVIEW_UNKNOWN_METHOD", "Webview was configured with unknown method", TakeoverWebviewUnknownMethodException.class);
		ExceptionManager.register("AD_ERROR.WEBVIEW_API_RESOURCES_MISSING", "Webview API response missing required resource", TakeoverWebviewApiResourcesMissingException.class);
		ExceptionManager.register("AD_ERROR.WEBVIEW_API_FAILED", "Webview API failed", TakeoverWebviewApiFailedException.class);
		ExceptionManager.register("AD_ERROR.NOT_SHOW_BUILTINVIEW", "TakeoverResponse.showBuiltInView not called. Not showing takeover", TakeoverShowNotCalledException.class);
		
	}

	/**
	 * Fetches the module through the GalnofenInternal singleton; it throws rather than returning
	 * null when the module is absent or registered under another type.
	 */
	public static TakeoverModule getModule() throws ModuleNotFoundException, ClassCastException {
		return GalnofenInternal.getInstance().getModule(TakeoverModule.class);
	}

	/**
	 * Runs one request against the plugin named in it, with no mediation list. A request with no
	 * channel is bound to the default channel first, so failure callbacks have a target.
	 * setDefaultValues may return another request object, which replaces the local one. If the
	 * plugin reports itself unavailable, or any step throws (the lookup or the cast to
	 * TakeoverPlugin included), the failure goes out as a callback on the request's channel plus
	 * the default and system channels instead of being thrown.
	 */
	public void loadTakeover(TakeoverRequest takeoverRequest) {
		if (takeoverRequest.getChannel() == null) {
			takeoverRequest.setChannel(services.getCallbackCenter().getChannelManager().getDefaultChannel());
		}

		try {
			TakeoverPlugin plugin = (TakeoverPlugin) services.getPluginManager().getPlugin(takeoverRequest.getPlugin());
			takeoverRequest = plugin.setDefaultValues(takeoverRequest);
			if (plugin.isAvailable(takeoverRequest)) {
				plugin.loadTakeover(takeoverRequest);
			} else {
				PluginException e = ExceptionManager.newException(PluginException.class, takeoverRequest.getPlugin());
				log.d(e);
				getCallback(takeoverRequest.getChannel()).onFailTakeover(takeoverRequest.getTakeoverEvent(), e);
			}
		} catch (Exception e) {
			GalnofenException exception = ExceptionManager.newException(TakeoverException.class, e);
			log.d(exception);
			getCallback(takeoverRequest.getChannel()).onFailTakeover(takeoverRequest.getTakeoverEvent(), exception);
		}
	}

	/**
	 * Builds a one-entry mediation list whose single config gives weight 1 to one key. For
	 * example, plugin "x" with placement "p1" gives {"x:p1":1}, while a blank placement gives
	 * {"x":1}. The event is null, so the proxy reports on the default channel.
	 */
	public void loadTakeover(final String plugin, final String placementId, final JSONObject cargo, final Activity activity) {
		@SuppressWarnings("serial")
		JSONArray mediateConfigs = new JSONArray() {
			{
				put(new JSONObject() {
					{
						try {
							if (placementId != null && placementId.trim().length() > 0)
								put(plugin + ":" + placementId, 1);
							else
								put(plugin, 1);
						} catch (JSONException e) {
							// A JSONException is only logged and leaves this config object without
							// the entry.
							log.d(e);
						}
					}
				});
			}
		};

		loadTakeover(mediateConfigs, null, cargo, activity);
	}

	/**
	 * Mediation configs come from the event's envars entries whose method is "loadTakeover"; an
	 * event with no such entries ends in the config-error branch below.
	 */
	public void loadTakeover(String event, JSONObject cargo, Activity activity) {
		JSONArray mediateConfigs = getMediationConfig("loadTakeover", event);
		loadTakeover(mediateConfigs, event, cargo, activity);
	}

	/**
	 * A non-empty list starts a proxy that begins mediating from its own constructor. With nothing
	 * to mediate, a TakeoverConfigException is reported at once on the event's channel, or on the
	 * default channel when there is no event. The request built there serves only to produce the
	 * event object passed to the callback.
	 */
	private void loadTakeover(JSONArray mediateConfigs, String event, JSONObject cargo, Activity activity) {
		if (mediateConfigs != null && mediateConfigs.length() > 0) {
			new TakeoverCallbackProxy(event, cargo, activity, mediateConfigs, false);				
		} else {
			Channel channel;
			if (event == null) {
				channel = services.getCallbackCenter().getChannelManager().getDefaultChannel();
			} else {
				channel = services.getCallbackCenter().getChannel(event);
			}

			GalnofenException e = ExceptionManager.newException(TakeoverConfigException.class);
			getCallback(channel).onFailTakeover(new TakeoverRequest(services.getCallbackCenter(), services.getPluginManager(), cargo, activity, null, null, event).getTakeoverEvent(), e);
		}
	}

	/**
	 * Collects the mediation configs of every envars entry for the event whose "method" equals
	 * type. The path galnofen.plugins.appevent.events.<event> is tried first, then
	 * appevent.events.<event>. params.mediation may be one object, added as is, or an array whose
	 * object elements are added in order while other elements are skipped. The result is an empty
	 * array, not null, when nothing matches.
	 */
	public JSONArray getMediationConfig(String type, String event) {
		JSONArray meds = new JSONArray();
		JSONArray events = JsonHelper.traverse(services.getEnvars().getEnvars(), "galnofen", "plugins", "appevent", "events", event).asJSONArray();
		if (events == null) {
			events = JsonHelper.traverse(services.getEnvars().getEnvars(), "appevent", "events", event).asJSONArray();
		}

		if (events != null) {
			for (int i = 0; i < events.length(); i++) {
				JSONObject eventObj = events.optJSONObject(i);
				String methodName = eventObj.optString("method");
				if (event != null && type.equals(methodName)) {
					JSONObject medJson = JsonHelper.traverse(eventObj, "params", "mediation").asJSONObject();
					if (medJson == null) {
						JSONArray medJsonArray = JsonHelper.traverse(eventObj, "params", "mediation").asJSONArray();
						if (medJsonArray != null) {
							for (int j = 0; j < medJsonArray.length(); j++) {
								JSONObject configs = medJsonArray.optJSONObject(j);
								if (configs != null) {
									meds.put(configs);
								}
							}
						}
					} else {
						meds.put(medJson);
					}
				}
			}
		}
		return meds;
	}

	private LegacySelector getSelector(JSONObject config) throws GalnofenException {
		return new LegacySelector(config);
	}

	private BroadcastSelector getBroadcastSelector(JSONObject config) throws GalnofenException {
		return new BroadcastSelector(config);
	}
	
	/**
	 * Folds every config into one object with JsonHelper.mergeJSONObject, starting from an empty
	 * object. A MediationCheck built on a LegacySelector over that object then answers. Any
	 * exception on the way is caught here.
	 */
	public TakeoverAvailability checkAvailability(String event) {
		try {
			JSONArray configs = getMediationConfig("loadTakeover", event);

			JSONObject config = new JSONObject();
			for (int i = 0; i < configs.length(); i++) {
				config = JsonHelper.mergeJSONObject(config, configs.optJSONObject(i));
			}

			if (config == null)
				throw ExceptionManager.newException(TakeoverConfigException.class);

			MediationCheck mediation = new MediationCheck(services.getPluginManager(), getSelector(config), event);		
			return mediation.checkAvailability();
		} catch(Exception e) {
			log.d(e);
			// still return available for unknown/error
			return new TakeoverAvailability(0, true);
		}		
	}

	/**
	 * The array has two spare slots for the default and system channels, so a single channel c
	 * yields the order [c, default, system].
	 */
	private TakeoverCallback getCallback(Channel... channels) {
		Channel[] tempChannels = new Channel[channels.length + 2];
		int i = 0;
		for (i = 0; i < channels.length; i++) {
			tempChannels[i] = channels[i];
		}
		tempChannels[i++] = services.getCallbackCenter().getChannelManager().getDefaultChannel();
		tempChannels[i++] = services.getCallbackCenter().getChannelManager().getSystemChannel();
		return services.getCallbackCenter().getCallback(TakeoverCallback.class, tempChannels);
	}

	/**
	 * One instance drives one mediation run. index points at the next config, takeoverRequest
	 * holds the request for the config now being tried, and intChannel is a channel with a short
	 * random name on which plugins report back. Each config goes through start, then load, fail or
	 * dismiss, then end. End either advances to the next config or, after the last one, removes
	 * the proxy from intChannel.
	 */
	class TakeoverCallbackProxy implements TakeoverCallback {
		private String event;
		private JSONObject cargo;
		/**
		 * Incremented as soon as a config is read, so it is 1 right after the first read;
		 * checkFirstMediate and checkLastMediate rely on that.
		 */
		private int index = 0;
		private JSONArray mediateConfigs;
		private boolean showSpinner = false;
		private Spinner spinner = null;
		private Channel intChannel;
		private Channel extChannel;
		/**
		 * Held weakly; each callback swaps in the event's activity when it differs, so later
		 * requests and the spinner use the latest one.
		 */
		private WeakReference<Activity> activityWeakReference;
		private TakeoverRequest takeoverRequest;

		/**
		 * The proxy registers on intChannel before mediateNext runs, because the first request is
		 * created and mediated inside this constructor and its callbacks target that channel. A
		 * null or blank event falls back to the default channel for outward callbacks.
		 */
		public TakeoverCallbackProxy(String event, JSONObject cargo, Activity activity, JSONArray mediateConfigs, boolean showSpinner) {
			this.mediateConfigs = mediateConfigs;
			this.showSpinner = showSpinner;
			intChannel = services.getCallbackCenter().getChannel("takeover." + UUIDGenerator.generateShortUUID());
			if (event != null && event.trim().length() > 0)
				extChannel = services.getCallbackCenter().getChannel(event);
			else
				extChannel = services.getCallbackCenter().getChannelManager().getDefaultChannel();
			services.getCallbackCenter().addCallback(this, intChannel);
			this.event = event;
			this.cargo = cargo;
			this.activityWeakReference = new WeakReference<Activity>(activity);
			mediateNext();
		}

		/**
		 * Shown only when enabled and the activity is still alive. A user close marks the current
		 * response CANCELLED, so later load or fail callbacks for it are dropped, and forwards
		 * dismiss at once, which also ends this step.
		 */
		private void displaySpinner() {
			if (showSpinner && activityWeakReference.get() != null) {
				spinner = new Spinner(new WeakReference<CallbackCenter>(services.getCallbackCenter()), activityWeakReference.get(), new Spinner.SpinnerListener() {

					@Override
					public void onSpinnerClose(boolean cancelledByUser) {
						if (cancelledByUser) {
							takeoverRequest.getTakeoverResponse().setTakeoverState(TakeoverResponse.State.CANCELLED);
							// when user press on X when takeover is 'loading', ensure dismiss takeover is called
							onDismissTakeover(takeoverRequest.getTakeoverEvent());
						}
					}
				});
				spinner.start();
			}
		}

		private void dismissSpinner() {
			if (spinner != null)
				spinner.dismiss();
		}

		@Override
		public void onStartTakeoverRequest(TakeoverEvent takeoverEvent) {
			TakeoverEvent event = checkLastMediate(checkFirstMediate(takeoverEvent));
			TakeoverModule.this.getCallback(extChannel).onStartTakeoverRequest(event);

			if (event.getSpinnerEnabled() != null) {
				if (event.getSpinnerEnabled())
					showSpinner = true;
				else
					showSpinner = false;
			}

			if (activityWeakReference.get() != event.getActivity())
				activityWeakReference = new WeakReference<Activity>(event.getActivity());
		}

		@Override
		public void onLoadTakeover(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse) {
			// The spinner is always closed first; a response the user already CANCELLED is not
			// forwarded, since dismiss was sent from the spinner listener.
			dismissSpinner();
			if (takeoverRequest.getTakeoverResponse().getTakeoverState() != TakeoverResponse.State.CANCELLED) {
				TakeoverEvent event = checkLastMediate(takeoverEvent);
				TakeoverModule.this.getCallback(extChannel).onLoadTakeover(event, takeoverResponse);

				if (activityWeakReference.get() != event.getActivity())
					activityWeakReference = new WeakReference<Activity>(event.getActivity());
			}
		}

		@Override
		public void onDismissTakeover(TakeoverEvent takeoverEvent) {
			// Forwards dismiss and then ends the step itself, which may start the next config
			// through onEndTakeoverRequest.
			TakeoverEvent event = checkLastMediate(takeoverEvent);
			TakeoverModule.this.getCallback(extChannel).onDismissTakeover(event);
			onEndTakeoverRequest(event);

			if (activityWeakReference.get() != event.getActivity())
				activityWeakReference = new WeakReference<Activity>(event.getActivity());
		}

		@Override
		public void onFailTakeover(TakeoverEvent takeoverEvent, GalnofenException exception) {
			dismissSpinner();
			if (takeoverRequest.getTakeoverResponse().getTakeoverState() != TakeoverResponse.State.CANCELLED) {
				TakeoverEvent event = checkLastMediate(takeoverEvent);
				// IGNORE only hides the outward failure; the step still ends, so mediation goes on
				// to the next config or finishes.
				if (takeoverRequest.getTakeoverResponse().getTakeoverState() != TakeoverResponse.State.IGNORE) {
					TakeoverModule.this.getCallback(extChannel).onFailTakeover(event, exception);
				}
				onEndTakeoverRequest(event);

				if (activityWeakReference.get() != event.getActivity())
					activityWeakReference = new WeakReference<Activity>(event.getActivity());
			}
		}

		@Override
		public void onEndTakeoverRequest(TakeoverEvent takeoverEvent) {
			// End is always forwarded. With three configs, index is 1, 2 and 3 after the reads,
			// and only the third end (3 >= 3) is last and unregisters the proxy; earlier ends
			// start the next config.
			TakeoverModule.this.getCallback(extChannel).onEndTakeoverRequest(takeoverEvent);

			if (!takeoverEvent.isLast()) {
				mediateNext();
			} else {
				services.getCallbackCenter().removeCallback(this, intChannel);
			}

			if (activityWeakReference.get() != takeoverEvent.getActivity())
				activityWeakReference = new WeakReference<Activity>(takeoverEvent.getActivity());
		}

		/**
		 * Reads the config at index and advances. A missing or empty config does nothing further.
		 * Weights are summed with optInt, so non-numeric values count as 0. For example,
		 * {"a":2,"b:p":0} sums to 2 and is mediated with the spinner, while {"a":0} sums to 0 and
		 * ends the step at once, moving on. Any exception unregisters the proxy and reports a
		 * TakeoverException outward on a fresh event built from the event name and cargo.
		 */
		private void mediateNext() {
			try {
				JSONObject config = mediateConfigs.optJSONObject(index++);
				if (config != null && config.length() > 0) {
					takeoverRequest = new TakeoverRequest(services.getCallbackCenter(), services.getPluginManager(), cargo, activityWeakReference.get(), intChannel, TakeoverModule.this.getSelector(config), event);
					onStartTakeoverRequest(takeoverRequest.getTakeoverEvent());
					int weight = 0;
					@SuppressWarnings("unchecked")
					Iterator<String> keys = config.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						weight += config.optInt(key);
					}

					if (weight > 0) {
						displaySpinner();
						takeoverRequest.mediate();
					} else {
						onEndTakeoverRequest(takeoverRequest.getTakeoverEvent());
					}
				}
			} catch (Exception e) {
				log.d(e);
				services.getCallbackCenter().removeCallback(this, intChannel);
				TakeoverModule.this.getCallback(extChannel).onFailTakeover(new TakeoverEvent(event, cargo), ExceptionManager.newException(TakeoverException.class, e));
			}
		}

		/**
		 * index equals 1 only right after the first config is read, so only the first request is
		 * flagged first.
		 */
		private TakeoverEvent checkFirstMediate(TakeoverEvent takeoverEvent) {
			if (index == 1)
				takeoverEvent.setFirst(true);
			return takeoverEvent;
		}

		/**
		 * True once index reaches the list length, meaning the config just read was the last; with
		 * two configs, the second read makes index 2.
		 */
		private TakeoverEvent checkLastMediate(TakeoverEvent takeoverEvent) {
			if (index >= mediateConfigs.length())
				takeoverEvent.setLast(true);
			return takeoverEvent;
		}

	}

	/**
	 * Takes the config list directly with an explicit spinner flag; a null or empty list does
	 * nothing and sends no failure callback, unlike the event path.
	 */
	public void loadTakeover(String eventName, JSONObject cargo, JSONArray mediateConfigs, Activity activity, boolean showSpinner) {
		if (mediateConfigs != null && mediateConfigs.length() > 0) {
			new TakeoverCallbackProxy(eventName, cargo, activity, mediateConfigs, showSpinner);
		}
	}
}
