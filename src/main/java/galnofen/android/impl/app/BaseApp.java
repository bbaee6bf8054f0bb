/*
 * Immutable App built from a JSON node and written back by toJson under the same keys, so an app
 * survives a round trip through AppSerializer and AppPersistentStore. It keeps the app store it
 * was loaded with and launches only through that store, and only when the store's id matches its
 * own. Equality and hashing use the app id alone.
 */
package galnofen.android.impl.app;

import android.content.Context;
import android.net.Uri;

import galnofen.android.App;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApp implements App {
  private static final Logger LOGGER = new Logger(BaseApp.class);
  private final AbstractAppStore appStore;

  private final String appId;
  private final String appStoreId;
  private final String name;
  private final String packageName;
  private final Uri imageUrl;
  private final Uri url;
  private final JSONObject extraParams;

  public BaseApp(AbstractAppStore appStore, JSONObject node) throws JSONException {
    this.appStore = appStore;
    // appId, name, packageName and appStore are required: getString throws JSONException when any
    // is missing, and construction fails.
    this.appId = node.getString("appId");
    this.name = node.getString("name");
    this.packageName = node.getString("packageName");
    // Image and store URLs are optional; a missing key still gives a non-null Uri, so toJson can
    // call toString on it.
    this.imageUrl = Uri.parse(node.optString("imageUrl"));
    this.url = Uri.parse(node.optString("appStoreUrl"));
    this.appStoreId = node.getString("appStore");
    this.extraParams = JsonHelper.traverse(node, "params").asJSONObject(new JSONObject());

    // A mismatched store id is only logged here; it takes effect in launch, which then refuses to
    // open the app.
    if (appStore != null && !appStoreId.equals(appStore.getAppStoreId())) {
      LOGGER.d("Specified AppStoreId != AppStore.getAppStoreId()");
    }
  }

  public JSONObject toJson() throws JSONException {
    final JSONObject node = new JSONObject();
    node.put("appId", appId);
    node.put("name", name);
    node.put("packageName", packageName);
    node.put("appStoreUrl", url.toString());
    node.put("imageUrl", imageUrl.toString());
    node.put("appStore", appStoreId);
    node.put("params", extraParams);
    return node;
  }

  @Override
  public String getAppId() {
    return appId;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getPackageName() {
    return packageName;
  }

  @Override
  public Uri getAppUrl() {
    return url;
  }

  @Override
  public Uri getImageUrl() {
    return imageUrl;
  }

  @Override
  public String getAppStoreId() {
    return appStoreId;
  }

  public JSONObject getExtraParams() {
    return extraParams;
  }

  @Override
  public void launch(Context ctx) {
    try {
      if (appStore != null && appStore.getAppStoreId().equals(appStoreId)) {
        appStore.launchApp(this, ctx);
      } else {
        LOGGER.d("Invalid AppStore");
      }
    } catch (Exception e) {
      // Any exception from the store, including one raised when the store's id is null, is logged
      // instead of reaching the caller.
      LOGGER.d("Error launching app", e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BaseApp baseApp = (BaseApp) o;

    if (appId != null ? !appId.equals(baseApp.appId) : baseApp.appId != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return appId != null ? appId.hashCode() : 0;
  }
}
