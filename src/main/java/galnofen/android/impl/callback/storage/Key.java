/*
 * Names a stored object by issuer plus id and carries that pair inside a JSON cargo under one
 * reserved sub-object. Binding writes issuer to id there. The JSON constructor reads the id back
 * and removes that entry, so a cargo yields a given key only once.
 */
package galnofen.android.impl.callback.storage;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.util.UUIDGenerator;

import org.json.JSONException;
import org.json.JSONObject;

public class Key {
    private static final String STORAGE_CARGO_KEY = "galnofen:sdk:storage";
    public final String issuer;
    public final String id;

    public Key(JSONObject cargo, String issuer) throws JSONException {
        // Throws JSONException when the reserved object or this issuer's entry is absent, leaving
        // the cargo unchanged.
        this.id = cargo.getJSONObject(STORAGE_CARGO_KEY).getString(issuer);
        cargo.getJSONObject(STORAGE_CARGO_KEY).remove(issuer);
        this.issuer = issuer;
    }

    public Key(String issuer) {
        this.issuer = issuer;
        // A fresh id per key, so each put gets its own slot.
        this.id = UUIDGenerator.generateShortUUID();
    }

    public void bindKeyToCargo(JSONObject cargo)
        throws JSONException, GalnofenException {

        if (!cargo.has(STORAGE_CARGO_KEY)) {
            cargo.put(STORAGE_CARGO_KEY, new JSONObject());
        }
        JSONObject storage = cargo.getJSONObject(STORAGE_CARGO_KEY);
        // One key per issuer per cargo; a second bind fails instead of overwriting the first id.
        if (storage.has(this.issuer)) {
            throw ExceptionManager.newException(
                    GalnofenException.class,
                    "Issuer already exists in cargo : " + issuer);
        }
        storage.put(this.issuer, id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Key that = (Key) o;

        // Only the id counts, so keys from different issuers with equal ids are equal.
        if (!id.equals(that.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
