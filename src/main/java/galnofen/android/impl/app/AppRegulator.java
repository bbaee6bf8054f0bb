/*
 * Resolves apps by id for listeners registered through the parent regulator. For the keys it must
 * supply, execute first reads the persistent store when the device is known to be offline, then
 * issues one FindOneAppCommand per key still missing, and each command's callback reports the app
 * or the error back here. The last status pushed through onUpdateNetworkStatus decides the offline
 * branch, and every app passed to report is written to the persistent store before listeners hear
 * of it.
 */
package galnofen.android.impl.app;

import java.util.ArrayList;

import galnofen.android.App;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.UpdateNetworkStatusCallback;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.util.regulator.ApiObjectCacheRegulator;
import galnofen.android.impl.util.regulator.Collector;
import galnofen.android.impl.util.regulator.CollectorListener;

public class AppRegulator extends ApiObjectCacheRegulator<String, App> implements UpdateNetworkStatusCallback {
  
  private NetworkStatus networkStatus;
  private final AppPersistentStore appStore;
  
  public AppRegulator(ApiManager apiManager, ObjectCache objectCache, AppPersistentStore appStore ) {
    super(apiManager, objectCache, App.class);
    this.appStore = appStore;
  }

  public void findAppWithAppId(String appId, CollectorListener<String, App> collectorListener) throws Exception {
    ArrayList<String> appIds = new ArrayList<String>(1);
    appIds.add(appId);
    regulatesApi(appIds, collectorListener);
  }

  @Override
  protected void execute(ArrayList<String> keysMissing, Collector<String, App> collector) throws Exception {
    final ArrayList<App> apps = new ArrayList<App>();
    // Until a network status has been delivered the field is null and the store is skipped, so
    // every missing key goes to a command.
    if (networkStatus != null && !networkStatus.isOnline()) {
      for (String appId : keysMissing) {
        App app = appStore.getApp(appId);
        if (app != null) {
          apps.add(app);
        }
      }
    }
    collector.add(apps);
    // Loops over a copy of the missing keys, so the loop is unaffected if the collector's list
    // changes as results come in.
    for (String id : new ArrayList<String>(collector.getListOfKeysMissing())) {
      new FindOneAppCommand(GalnofenInternal.getInstance(), id)
      .setCallback(new InternalFindOneAppCallback(this, id))
      .execute();
    }
  }

  @Override
  public String getKey(App obj) {
    return obj.getAppId();
  }

  @Override
  public void onUpdateNetworkStatus(NetworkStatus networkStatus) {
    this.networkStatus = networkStatus;
  }

  /**
   * Persists the loaded app and then reports it back to registered
   * listeners.
   * 
   * @param obj the loaded object
   */
  @Override
  public synchronized void report(App obj) {
    // Persisting first means a listener reacting to the report can already read the app back from
    // the store.
    appStore.upsertApp(obj);
    super.report(obj);
  }
  
  private static class InternalFindOneAppCallback implements FindOneAppCallback {

    private final AppRegulator appRegulator;
    private final String id;

    public InternalFindOneAppCallback(
        AppRegulator appRegulator, String id) {
      this.appRegulator = appRegulator;
      this.id = id;
    }

    @Override
    public void onFindOneApp(App app, CallbackContext callbackContext, GalnofenException galnofenException) {
      if (galnofenException == null) {
        appRegulator.report(app);
      } else {
        appRegulator.reportError(id, galnofenException);
      }
    }
  }
}
