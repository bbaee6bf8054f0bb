/*
 * Captures the package name, version name and version code once at construction, so every refresh
 * returns this same snapshot.
 */
package galnofen.android.impl.vars;

import galnofen.android.impl.GalnofenContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AppModvarsProducer extends ModvarsProducer {

    private final JSONObject values;

    public AppModvarsProducer(GalnofenContext context) {
        final JSONObject app = new JSONObject();
        try {
            app.put("packageName", context.getPackageName());
            app.put("ver", context.getPackageVersionName());
            app.put("verCode", context.getPackageVersionCode());
        } catch (JSONException e) {
            // A failure prints a stack trace instead of going to LOGGER, and the object keeps only
            // the entries put before it.
            e.printStackTrace();
        }
        this.values = app;
    }

    @Override
    protected String getName() {
        return "app";
    }

    @Override
    protected JSONObject produce() throws Exception {
        return values;
    }

}
