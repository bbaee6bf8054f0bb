package galnofen.android.impl.serializer;

import org.json.JSONObject;

/**
 * Turns objects of one type into JSON and back.
 */
public interface Serializer<T> {

    Class<T> getHandlingClass();

    JSONObject serialize(T obj, SerializerManager serializerManager) throws Exception;

    T deserialize(JSONObject json, SerializerManager serializerManager) throws Exception;
}
