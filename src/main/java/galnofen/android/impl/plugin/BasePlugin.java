package galnofen.android.impl.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galnofen.android.GalnofenException;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.api.ApiHeader;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.module.ModuleManager;
import galnofen.android.impl.plugin.interfaces.Plugin;
import galnofen.android.impl.plugin.interfaces.SystemPlugin;
import galnofen.android.impl.services.Envars;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.task.Task;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.StringInterpolation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for plugins.
 */
public abstract class BasePlugin implements Plugin
{

	private static final Logger logger = Logger.getLogger(BasePlugin.class);
	/**
	 * Group 1 keeps the braces, so "a{host}b" matches "{host}".
	 */
	private static final Pattern formatPattern = Pattern.compile("(\\{[^}]*\\})");

	private PluginContext pluginContext;
	private PluginMetadata metadata;
	private CallbackCenter callbackCenter;

	private Store store;
	private Envars envars;
	private ApiManager apiManager;


	@Override
	public void setPluginContext(final PluginContext context)
	{
		// Call this before any store, envars or API access. The cached fields stay null until
		// then.
		pluginContext = context;
		store = pluginContext.getStore();
		envars = pluginContext.getEnvars();
		apiManager = pluginContext.getApiManager();
		callbackCenter = pluginContext.getGalnofenServices().getCallbackCenter();
	}

	@Override
	public PluginMetadata getMetadata()
	{
		return metadata;
	}

	@Override
	public void setMetadata(PluginMetadata metadata)
	{
		this.metadata = metadata;
	}

	/**
	 * Returns the API Manager for the current application.
	 *
	 * @return The API Manager
	 * @see ApiManager
	 */
	public ApiManager getApiManager()
	{
		return apiManager;
	}

	public ModuleManager getModuleManager() {
		return pluginContext.getModuleManager();
	}


	@Override
	public String getVersion()
	{
		// Needs setMetadata first, or this throws NullPointerException. The same holds for the two
		// getters below.
		return getMetadata().getPluginVersion();
	}

	@Override
	public String getEnvarsNamespace()
	{
		return getMetadata().getEnvarsNamespace();
	}

	@Override
	public String getName()
	{
		return getMetadata().getPluginName();
	}

	protected GalnofenContext getGalnofenContext()
	{
		return pluginContext.getGalnofenContext();
	}

	protected GalnofenServices getGalnofenServices()
	{
		return pluginContext.getGalnofenServices();
	}

	/**
	 * Return envars of this plugin.
	 * @return The JSONObject which is the environment variables of this plugin.
	 */
	protected JSONObject getEnvars()
	{
		// Get the envars and find the envars for this service namespace.
		JSONObject pluginEnvars =  envars.getJson(getEnvarsNamespace());
		JSONObject result = null;
		if (this instanceof SystemPlugin)
		{
			// Get the Default Envars and merge the namespace envars over them.
			JSONObject defaultEnvars = null;
			try
			{
				defaultEnvars = ((SystemPlugin)this).getDefaultEnvars();
				if (defaultEnvars == null)
					defaultEnvars = new JSONObject();
			}
			catch (JSONException ex)
			{
				// A failing getDefaultEnvars falls back to no defaults instead of failing the
				// lookup.
				defaultEnvars = new JSONObject();
			}
			result = JsonHelper.mergeJSONObject(defaultEnvars, pluginEnvars);
		}
		else
		{
			result = pluginEnvars;
		}
		// Never returns null. A missing namespace gives an empty object, so callers can use opt
		// methods directly.
		if (result == null)
			result = new JSONObject();
		return result;
	}

	/**
	 * Replaces each {name} in the value of key with json's value for name, in a single pass.
	 * Substituted text is not scanned again. A token naming key itself or an absent name becomes
	 * empty. Example: key "url" = "a{host}b" with host = "x" gives "axb". A missing or empty value
	 * gives "".
	 */
	protected String formatString(String key, JSONObject json)
	{
	    String val = json.optString(key, ""), result = "";
	    if (!val.equals(""))
	    {
	    	Matcher m = formatPattern.matcher(val);
	    	StringBuffer buffer = new StringBuffer();
	    	int continueFrom = 0;
	    	while (m.find())
	    	{
				String token = m.group(1);
				String strippedToken = token.substring(1, token.length()-1);
				// check for infinite loops!
				if (strippedToken.equals(key) || !json.has(strippedToken))
				{
					m.appendReplacement(buffer, "");
				}
				else
				{
					// quoteReplacement keeps '$' and '\' in values literal. Without it,
					// appendReplacement would read them as group references.
					m.appendReplacement(buffer, Matcher.quoteReplacement(json.optString(strippedToken, "")));
				}
				// The text after the last token is appended below. With no tokens, that is the
				// whole value.
				continueFrom = m.end();

	    	}
	    	buffer.append(val.substring(continueFrom, val.length()));
	    	result = buffer.toString();
	    }
	    return result;
	}

	protected void save(String key, String value)
	{
		store.save(key, value, this);
	}

	protected String get(String key) throws GalnofenException
	{
		return store.get(key, this);
	}

	protected boolean has(String key)
	{
		// A stored null counts as absent.
		return store.get(key, this) != null;
	}

	protected void remove(String key)
	{
		// A key with no value is left alone.
		if (has(key))
			store.remove(key, this);
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
	}

	@Override
	public void onResume(Activity activity)
	{
	}

	@Override
	public void onPause(Activity activity)
	{
	}

	@Override
	public void onStart(Activity activity)
	{
	}

	@Override
	public void onStop(Activity activity)
	{
	}

	@Override
	public void onRestart(Activity activity)
	{
	}

	@Override
	public void onDestroy(Activity activity)
	{
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}

	public void onApplicationCreate(Application application)
	{

	}
	
	public boolean onBackPressed(Activity activity)
	{
		return false;
	}

	/**
	 * Create a StringInterpolation based on this plugin's envars and the ApiHeader
	 *
	 * It is convenient to have this method when you process the envar template string.
	 *
	 * @return StringInterpolation based on the envars and the ApiHeader, or null on error
	 */
	public StringInterpolation getInterpolation()
	{
		// Returns null when anything fails, and the failure is only logged at debug level, so
		// callers must check for null.
		StringInterpolation result = null;
		try
		{
			final ApiHeader header = new ApiHeader();
			header.setModvars(getGalnofenServices().getModvarsManager().getAll());
			result = new StringInterpolation(getEnvars(),
					header.toJson(),
					getGalnofenContext().getExtraStringInterpolator());
		}
		catch (Exception ex)
		{
			logger.d(ex);
		}
		return result;
	}

	/**
	 * Helper method for a plugin to get the CallbackCenter of Galnofen Services.
	 *
	 * @return the CallbackCenter
	 */
	public CallbackCenter getCallbackCenter(){
		return callbackCenter;
	}

	public boolean runTask(final Task task)
	{
		boolean success;
		try {
			// Any exception from the task runner is logged and reported as false instead of
			// propagating.
			getGalnofenServices().getTaskrunner().run(task);
			success = true;
		}
		catch (Exception ex)
		{
			logger.e(ex);
			success = false;
		}
		return success;
	}

	public void removeTask(final String taskid) {
		getGalnofenServices().getTaskrunner().remove(taskid);
	}

	public void removeTask(final Task task) {
		getGalnofenServices().getTaskrunner().remove(task);
	}

	@Override
	public boolean isEnabled()
	{
		final Envars envars = getGalnofenServices().getEnvars();

		/* A System plugin is always treated as having envars. */
		boolean hasEnvars = envars.hasEnvarsWithName(getEnvarsNamespace());
		// A system plugin counts as enabled even without a namespace entry. A missing "enabled"
		// flag counts as true.
		if (this instanceof SystemPlugin)
			hasEnvars = true;
		return hasEnvars ? getEnvars().optBoolean("enabled", true) : false;
	}

	/**
	 * Returns the featureParams of this plugin's envars.
	 * @return JSONObject of the featureParams
	 */
	protected JSONObject getFeatureParams()
	{
		return getFeatureParams(null);
	}

	/**
	 * Returns the featureParams of this plugin's envars.
	 *
	 * @param feature
	 *            simulate dot notation to get the reference of
	 *            a nested JSONObject. null if you want to get all featureParams
	 * @return JSONObject of the featureParams
	 */
	protected JSONObject getFeatureParams(final String feature)
	{
		// Null when the envars have no featureParams object, whether or not a feature is given.
		JSONObject featuredParams = getEnvars().optJSONObject("featureParams");
		/*
		 * A null means refer to the whole featureParams
		 */
		if (feature != null)
		{
			if (featuredParams != null)
				featuredParams = JsonHelper.traverse(featuredParams, feature).asJSONObject();
			else
				featuredParams = null;
		}
		return featuredParams;
	}

	public Logger.LogLevel getLogLevel()
	{
		return Logger.logLevel;
	}

	public boolean isDebug()
	{
		// True for Debug and every level declared after it in LogLevel, so this depends on the
		// enum order.
		return getLogLevel().compareTo(Logger.LogLevel.Debug) >= 0;
	}

	@Override
	public abstract void init();
	
}
