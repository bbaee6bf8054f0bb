/*
 * Converts apps to and from JSON through BaseApp, binding each deserialized app to the app store
 * given at construction.
 */
package galnofen.android.impl.app;

import galnofen.android.App;
import galnofen.android.impl.serializer.Serializer;
import galnofen.android.impl.serializer.SerializerManager;

import org.json.JSONObject;

public class AppSerializer implements Serializer<App> {

  private final AbstractAppStore appStore;

  public AppSerializer(AbstractAppStore appStore) {
    this.appStore = appStore;
  }

  @Override
  public Class<App> getHandlingClass() {
    return App.class;
  }

  @Override
  public JSONObject serialize(App app, SerializerManager serializerManager) throws Exception {
    // Only BaseApp instances can be serialized; any other App implementation fails this cast with
    // ClassCastException.
    return ((BaseApp) app).toJson();
  }

  @Override
  public App deserialize(JSONObject json, SerializerManager serializerManager)
      throws Exception {
    return new BaseApp(appStore, json);
  }
}
