/*
 * Holds Serializers keyed by the exact class each one reports as handled. serialize and
 * deserialize look up by that class and pass the manager itself, so a serializer can call back
 * into it for nested objects. A subclass without its own registered serializer is not found.
 */
package galnofen.android.impl.serializer;

import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;

import org.json.JSONObject;

/**
 * Holds the {@link Serializer}s by the type they handle.
 */
public class SerializerManager {

    private final ConcurrentHashMap<Class<?>, Serializer<?>> serializers = new ConcurrentHashMap<Class<?>, Serializer<?>>();

    public void register(Serializer<?> serializer) {
        // A later serializer for the same class replaces the earlier one.
        serializers.put(serializer.getHandlingClass(), serializer);
    }

    public <T> JSONObject serialize(Class<T> type, T obj) throws Exception {
        return getSerializer(type).serialize(obj, this);
    }

    public <T> T deserialize(Class<T> type, JSONObject json) throws Exception {
        return getSerializer(type).deserialize(json, this);
    }

    @SuppressWarnings("unchecked")
    private <T> Serializer<T> getSerializer(Class<T> type) throws GalnofenException {
        Serializer<T> serializer = (Serializer<T>) serializers.get(type);
        if (serializer == null) {
            // An unknown type raises GalnofenException instead of returning null, so callers of
            // serialize and deserialize never get a null serializer.
            throw ExceptionManager.newException(GalnofenException.class, "No serializer for " + type.getName());
        }
        return serializer;
    }
}
