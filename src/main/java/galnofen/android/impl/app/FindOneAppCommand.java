/*
 * Looks up a single app by id and reports it through a FindOneAppCallback. Offline, it answers
 * from the persistent store; online, it answers from the object cache when the app is there, and
 * otherwise sends a findApp API request carrying the callback and context in its cargo, so the
 * result arrives later. executed() is called on each of these three paths before the callback or
 * API call, and any failure, validation included, ends in the callback with an error instead of a
 * thrown exception.
 */
package galnofen.android.impl.app;

import galnofen.android.App;
import galnofen.android.AppNotFoundException;
import galnofen.android.CallbackContext;
import galnofen.android.FindAppsCommand;
import galnofen.android.IllegalCommandStateException;
import galnofen.android.GalnofenException;
import galnofen.android.impl.Command;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.services.NetworkStatusHandler;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.validation.Validation;

import org.json.JSONObject;

public class FindOneAppCommand extends Command<FindOneAppCommand, FindOneAppCallback, Void> {
  private final Logger                                                      LOGGER      = new Logger(FindAppsCommand.class);
  private final Validation<IllegalCommandStateException> validation  = new Validation<IllegalCommandStateException>(IllegalCommandStateException.class);
  private final ObjectCache objectCache;
  private final ApiManager apiManager;
  protected final CallbackCenter callbackCenter;
  private final NetworkStatusHandler networkStatusHandler;
  private final AppPersistentStore appPersistentStore;

  private final String appId;

  public FindOneAppCommand(GalnofenInternal galnofen, String appId) {
    super(galnofen, FindOneAppCallback.class);
    this.objectCache = galnofen.getGalnofenServices().getObjectCache();
    this.apiManager = galnofen.getGalnofenServices().getApiManager();
    this.callbackCenter = galnofen.getGalnofenServices().getCallbackCenter();
    this.networkStatusHandler = galnofen.getGalnofenServices().getNetworkStatusHandler();
    this.appPersistentStore = galnofen.getGalnofenServices().getAppPersistentStore();
    this.appId = appId;
  }

  public String getAppId() {
    return appId;
  }

  @Override
  public FindOneAppCommand setCallback(FindOneAppCallback callback) {
    return super.setCallback(callback);
  }

  @Override
  public FindOneAppCallback getCallback() {
    return super.getCallback();
  }

  @Override
  public FindOneAppCommand setInvokeAllCallbacks(boolean invokeAllCallbacks) {
    return super.setInvokeAllCallbacks(invokeAllCallbacks);
  }

  @Override
  public boolean isInvokeAllCallbacks() {
    return super.isInvokeAllCallbacks();
  }

  @Override
  public void validate() throws GalnofenException {
    super.validate();
    // An empty or missing appId makes validation throw, which execute turns into an error
    // callback.
    validation.assertVariableNotEmptyOrThrow(appId, "appId");
  }

  @Override
  public Void execute() {
    try {
      validate();
      FindOneAppCallback cb = getInferredCallback();

      // Offline, the store is the only source: a miss is reported as AppNotFoundException for this
      // id, not as a null app without error.
      if (!networkStatusHandler.getNetworkStatus().isOnline()){
        App app = appPersistentStore.getApp(appId);
        executed();
        
        if(app != null) {
          cb.onFindOneApp(app, callbackContext, null);
        } else {
          cb.onFindOneApp(null, callbackContext, ExceptionManager.newException(AppNotFoundException.class, appId));
        }
      } else {
        App cachedApp = objectCache.getValue(App.class, appId);
        if (cachedApp == null) {
          JSONObject params = new JSONObject();
          // The context and inferred callback are bound into the cargo before it is put into
          // params, so both travel with the request.
          CallbackContext.bindToCargo(getCargo(), callbackContext);
          attachInferredCallbackToCargo();
          params.put("cargo", getCargo());
          params.put("appId", appId);
          executed();
          apiManager.execute("findApp", params);
        } else {
          executed();
          cb.onFindOneApp(cachedApp, getCallbackContext(), null);
        }
      }
    } catch (Exception e) {
      LOGGER.w(e);
      // Exceptions from validation, building the JSON or the API call are wrapped in a
      // GalnofenException and delivered with a null app.
      getInferredCallback().onFindOneApp(null, getCallbackContext(), ExceptionManager.newException(GalnofenException.class, e));
    }
    // Nothing is returned; results reach the caller only through the callback.
    return null;
  }
}
