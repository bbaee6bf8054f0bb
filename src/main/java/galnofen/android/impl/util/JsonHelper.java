/*
 * Converts Java lists and maps into org.json trees, merges JSON objects and arrays, and reads
 * nested values through a wrapper that tells a missing key apart from a JSON null. traverse
 * follows a key path and returns a JsonValue holding either the found value or one of two private
 * marker objects. The typed as* accessors of JsonValue test for those markers and fall back to a
 * caller default. The iterator and Iterable classes expose the elements of a JSONArray or
 * JSONObject through caller-supplied MappingFunc callbacks. fromBundle turns an Android Bundle
 * into a JSONObject, parsing string values that look like JSON.
 */
package galnofen.android.impl.util;

import android.os.Bundle;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
	
	 private static Logger log = new Logger(JsonHelper.class);
	
	public static final JSONObject NULL_OBJ = new JSONObject();
	
	public static final JSONArray NULL_ARR = new JSONArray();
	
	/**
	 * Marker that traverse stores when the path ends on a Java null or JSONObject.NULL; JsonValue
	 * recognises it by type, not by identity.
	 */
	private final static Object JVALUE_NULL = new JsonValueNull();
	
	/**
	 * Marker for a missing key, a non-object value partway along the path, or a JSONException;
	 * since its class extends JsonValueNull, isNull is also true for it and only isExist tells the
	 * two apart.
	 */
	private final static Object JKEY_NOT_EXIST = new JsonKeyNotExist();
	
	 /**
	  * Recursive conversion: a nested List becomes a JSONArray, a Map becomes a JSONObject, and
	  * other values are put unchanged; e.g. [1, null, [2]] gives [1,null,[2]], and an empty list
	  * gives an empty array.
	  */
	 public static JSONArray getJSON(List list) throws JSONException {
		  
		  Iterator iter = list.iterator();
		  JSONArray holder = new JSONArray();
		  
		  while (iter.hasNext()) {
			  Object obj = iter.next();
			  
			  if (obj instanceof List)
			  {
				  List innerlist      = (List)obj;
				  holder.put(getJSON(innerlist));
			  }
			  
			  else if (obj instanceof Map)
			  {
				  // Unchecked cast: a nested map with non-String keys fails with a
				  // ClassCastException when its keys are read in getJSON(Map).
				  Map<String, Object> innerMap      = (Map<String, Object>)obj;
				  holder.put(getJSON(innerMap));
			  }
			  else
			  {
				  if (obj == null)
				  {
					  // A null element is stored as JSONObject.NULL so the slot is kept and later
					  // elements keep their indexes.
					  obj = JSONObject.NULL;
				  }

				 
				  holder.put(obj);
		  		
			  }
		  }

		  
		  
		  return holder;
		 }

		 /**
		  * Same per-value rules as the list form, applied to each entry; nested lists and maps
		  * recurse through the two getJSON overloads.
		  */
		 public static JSONObject getJSON(Map<String, Object> map) throws JSONException {
		  
		  Iterator<Entry<String,Object>> iter = map.entrySet().iterator();
		  JSONObject holder = new JSONObject();

		  while (iter.hasNext()) {
			  
			  Map.Entry<String, Object> entry = iter.next();
			  
			  Object obj      = entry.getValue();

			  if (obj instanceof List)
			  {
				  List innerList      = (List)obj;
				  JSONArray array = getJSON(innerList);
				  holder.put(entry.getKey(), array);
			  }
			  else if (obj instanceof Map)
			  {
				  Map<String, Object> innerMap      = (Map<String, Object>)obj;
				  holder.put(entry.getKey(), getJSON(innerMap));
			  }
			  else
			  {
				  String key = entry.getKey();
				  
				  if (obj == null)
				  {
					  // org.json removes a key when put is given a Java null, so JSONObject.NULL
					  // is stored instead to keep the key with a null value.
					  obj = JSONObject.NULL;
				  }

				  holder.put(key, obj);
			 
			  }

			  
		  }

		  
		  return holder;
		 }
	
	 /**
	  * Appends each element of the second array to the end of the first, in order, and returns the
	  * first array itself, changed in place; nothing is de-duplicated, so [1,2] merged with [2,3]
	  * gives [1,2,2,3].
	  */
	 public static JSONArray mergeJSONArray(JSONArray jArray, JSONArray jArrayToMerge) {
		 try {
			 for( int i=0; i<jArrayToMerge.length(); i++ ){
				 jArray.put( jArrayToMerge.get(i) );
			 }
		 } catch (JSONException e) {
			 e.printStackTrace();
		 } 
		 return jArray;
	 }
	 
	 /**
	  * Builds a new object from the arguments in order; on a repeated key, two objects are merged
	  * recursively, two arrays are appended, and any other pair takes the later value. Example:
	  * {a:1,b:{x:1}} then {a:2,b:{y:2}} gives {a:2,b:{x:1,y:2}}. With no arguments the result is
	  * empty.
	  */
	 public static JSONObject mergeJSONObject( JSONObject... jsons) {
		 JSONObject rootJson = new JSONObject();
		 for (JSONObject jsonToMerge : jsons ) {
			 Iterator<String> keys = jsonToMerge.keys();
			 while( keys.hasNext() ){
				 String key = keys.next();
				 try {
					 Object o = jsonToMerge.get( key );
					 if ( !rootJson.has( key ) ) {
						 // The value is stored by reference, so an array placed here is the same
						 // instance that a later array merge appends to.
						 rootJson.put( key, o );
					 } else {
						 Object obj = rootJson.get( key );
						 if ( obj instanceof JSONObject && o instanceof JSONObject ) {
							 o = mergeJSONObject( (JSONObject) obj, (JSONObject)o );
						 } else if ( obj instanceof JSONArray && o instanceof JSONArray ){
							 o = mergeJSONArray( (JSONArray) obj, (JSONArray)o );
						 }
						 rootJson.put( key, o );
					 }
				 } catch (JSONException e) {
					 e.printStackTrace();
				 }
			 }
		 }
		 return rootJson;
	 }
	 
	 /**
	  * Descends one key at a time from json. With {"a":{"b":5}}, the keys ("a","b") give 5,
	  * ("a","c") give the missing-key marker, and ("a","b","c") also give that marker because 5 is
	  * not an object. With no keys the result wraps json itself.
	  */
	 public static JsonValue traverse(JSONObject json,String ... keys)
	 {
		 
		 try {
			 Object o = json;
			 
			 for(int i=0; i<keys.length; i++)
			 {
				 // Stops descent when the current value is absent, JSON null, or not an object (an
				 // array or a primitive), since no key can be looked up in it.
				 if (o == null || o.equals(JSONObject.NULL) || !(o instanceof JSONObject))
				 {
					 o = JKEY_NOT_EXIST;
					 break;
				 }
				 
				 JSONObject j = (JSONObject)o;
				 
				 if (!j.has(keys[i]))
				 {
					 o = JKEY_NOT_EXIST;
					 break;
				 }
				 
				 o = j.get(keys[i]);
				 
				 
			 }
			 
			 // A final null is turned into JVALUE_NULL so callers can tell it from a missing key
			 // through isExist.
			 if (o == null || o.equals(JSONObject.NULL))
			 {
				 o = JVALUE_NULL;
			 }
			 
			 return new JsonValue(o);
		} 
		catch (JSONException e) {
			
			log.d(e.getMessage());
			
			return new JsonValue(JKEY_NOT_EXIST);
		}
	 }
	 
	 /**
	  * Maps one item to a result; the two sub-interfaces fix the input as a JsonValue for array
	  * elements or as a key and JsonValue pair for object members.
	  */
	 public static interface MappingFunc<T,V>
	 {
		 public T map(V item);
	 }
	 
	 public static interface JSONArrayMappingFunc <T> extends MappingFunc<T, JsonValue>{
		 
	 }
	 
	 public static interface JSONObjectMappingFunc <T> extends MappingFunc<T, Entry<String, JsonValue>>{
		 
	 }
	 
	 
	 
	 /**
	  * Wraps one raw value. Each as* accessor returns the default when the value is either marker
	  * (both extend JsonValueNull); otherwise it converts, and on any conversion error it logs and
	  * returns the default.
	  */
	 public static class JsonValue
	 {
		 
		 
		 Object obj;
		 
		 
		 public JsonValue(Object obj)
		 {
			 this.obj = obj;
		 }
		 
		 /**
		  * The no-argument forms use 0, false, 0L, 0.0 or null as the default.
		  */
		 public int asInt()
		 {
			 return asInt(0);
		 }
		 
		 public int asInt(int defVal)
		 {
			 int ret = defVal;

				try {
					if (!(obj instanceof JsonValueNull))
					{
						if (obj instanceof Number)
						{
							// intValue truncates and narrows: 3.9 becomes 3, and a long of
							// 4294967297 becomes 1.
							ret = ((Number)obj).intValue();
						}
						else
						{
							// Any value that is not a Number is cast to String: "12" gives 12,
							// while "1.5" or a Boolean throws, is caught, and yields defVal.
							ret = Integer.parseInt((String)obj);
						}
					}
				} catch (Exception e) {
					log.d((obj == null? "null" : obj.toString() )+ " is not an Integer.");
				}
	
			return ret;
		 }
		 
		 public boolean asBoolean()
		 {
			 return asBoolean(false);
		 }
		 
		 public boolean asBoolean(boolean defVal)
		 {
			 boolean ret = defVal;

				try {
					if (!(obj instanceof JsonValueNull))
					{
						if (obj instanceof Boolean)
						{
							ret = (Boolean)obj;
						}
						else
						{
							// parseBoolean is true only for "true" in any case, so another string
							// such as "yes" gives false, not defVal.
							ret = Boolean.parseBoolean((String)obj);
						}
					}
				} catch (Exception e) {
					log.d(e);
				}
	
			return ret;
		 }
		 
		 
		 public long asLong()
		 {
		 	return asLong(0);
		 }
		 
		 public long asLong(long defVal)
		 {
			 long ret = defVal;
			 

				try {
					if (!(obj instanceof JsonValueNull))
					{
						if (obj instanceof Number)
						{
							ret = ((Number)obj).longValue();
						}
						else
						{
							// Only integer text parses; "1.5" throws and yields defVal.
							ret = Long.parseLong((String)obj);
						}
					}
				} catch (Exception e) {
					log.d(e);
				}
	
			return ret;
		 }
		 
		 public double asDouble()
		 {
			 return asDouble(0d);
		 }
		 
		 public double asDouble(double defVal)
		 {
			 double ret = defVal;
			 

				try {
					if (!(obj instanceof JsonValueNull))
					{
						if (obj instanceof Number)
						{
							ret = ((Number)obj).doubleValue();
						}
						else
						{
							ret = Double.parseDouble((String)obj);
						}
					}
				} catch (Exception e) {
					log.d(e);
				}
	
			return ret;
		 }
		 
		 public boolean isString()
		 {
			 return obj instanceof String;
		 }
		 
		 public String asString()
		 {
			 return asString(null);
		 }
		 
		 public String asString(String defVal)
		 {
			 String ret = defVal;
			 

				try {
					if (!(obj instanceof JsonValueNull))
					{
						if (obj instanceof String)
						{
							ret = (String)obj;
						}
						else
						{
							// Non-string values are rendered as text, e.g. the number 5 becomes
							// "5".
							ret = String.valueOf(obj);
						}
					}
				} catch (Exception e) {
					log.d(e);
				}
	
			return ret;
		 }
		 
		 public JSONObject asJSONObject()
		 {
			 return asJSONObject(null);
		 }
		 
		 public JSONObject asJSONObject(JSONObject defVal)
		 {
			 JSONObject ret = defVal;
			 

				try {
					if (!(obj instanceof JsonValueNull))
					{
						if (obj instanceof JSONObject)
						{
							ret = (JSONObject)obj;
						}
						else
						{
							// String content is parsed as JSON object text; invalid text or a
							// non-string value ends in the catch and yields defVal.
							ret =  new JSONObject((String)obj);
						}
					}
				} catch (Exception e) {
					log.d(e);
				}
	
			return ret;
		 }
		 
		 public JSONArray asJSONArray()
		 {
			 return asJSONArray(null);
		 }
		 
		 public JSONArray asJSONArray(JSONArray defVal)
		 {
			 JSONArray ret = defVal;
			 

				try {
					if (!(obj instanceof JsonValueNull))
					{
						// Only a value that already is a JSONArray is returned; string content is
						// not parsed, and defVal is returned instead.
						if (obj instanceof JSONArray)
						{
							ret = (JSONArray)obj;
						}
					}
				} catch (Exception e) {
					log.d(e);
				}
	
			return ret;
		 }
		 
		 /**
		  * True for both markers, so a missing key also counts as null here.
		  */
		 public boolean isNull()
		 {
			 return obj instanceof JsonValueNull;
		 }
		 
		 public boolean isExist()
		 {
			 return !(obj instanceof JsonKeyNotExist);
		 }
		 
		 public Object getObj()
		 {
			 return obj;
		 }
		 

		 
		 
	 }
	 
	 /**
	  * Walks indexes from 0 while they are below the array's current length, which is read again
	  * on each hasNext call.
	  */
	 public static class JSONArrayIterator <T> implements Iterator<T>
	 {

		 private final JSONArray jsonArray;
		 
		 private AtomicInteger index = new AtomicInteger(0);
		 
		 private final JSONArrayMappingFunc<T> mappingFunc;
		 
		 public JSONArrayIterator(JSONArray jsonArray,JSONArrayMappingFunc<T> mappingFunc)
		 {
			 this.jsonArray = jsonArray;
			 
			 this.mappingFunc = mappingFunc;
		 }
		 
		public boolean hasNext() {
			
			return jsonArray.length() > index.get();
		}

		public T next() {

			// The element from opt is wrapped unchanged, so a JSON null arrives as JSONObject.NULL
			// rather than the null marker; isNull is false for it, and asString gives "null".
			return mappingFunc.map(new JsonValue(jsonArray.opt(index.getAndAdd(1))));
		}

		public void remove() 
		{
		}
		 
		 
		 
		 
		 
	}
	 
	 /**
	  * Each iterator call creates a fresh iterator at index 0, so the array can be looped more
	  * than once and mapping runs again on each pass.
	  */
	 public static class JSONArrayCollection <T> implements Iterable<T>
	 {
		 private final JSONArray jsonArray;
		   
		 private final JSONArrayMappingFunc<T> mappingFunc;
		 
		 
		 public JSONArrayCollection(JSONArray jsonArray,JSONArrayMappingFunc<T> mappingFunc)
		 {
			 this.jsonArray = jsonArray;
			 
			 this.mappingFunc = mappingFunc;
		 }

		public Iterator iterator() {
			
			return new JSONArrayIterator<T>(jsonArray,mappingFunc);
		}
		 
		 
	 }
	 
	 
	 /**
	  * Visits keys in the order that jsonObject.keys() yields them; each value is wrapped via opt,
	  * mapped together with its key, and returned paired with that same key.
	  */
	 public static class JSONObjectIterator <T> implements Iterator<Entry<String,T>>
	 {
		 private final JSONObject jsonObject;
		 
		 private final JSONObjectMappingFunc<T> mappingFunc;
		 
		 private final Iterator<String> keys;
		 
		 public JSONObjectIterator(JSONObject jsonObject,JSONObjectMappingFunc<T> mappingFunc)
		 {
			 this.jsonObject  = jsonObject;
			 
			 this.mappingFunc = mappingFunc;
			 
			 keys = jsonObject.keys();
		 }
		 
		public boolean hasNext() {
			
			return keys.hasNext();
		}

		public Entry<String,T> next() {

			String next = keys.next();
			
			return new AbstractMap.SimpleEntry<String, T>(next, mappingFunc.map(new AbstractMap.SimpleEntry<String, JsonValue>(next,new JsonValue(jsonObject.opt(next)))));
		}

		public void remove()
		{
			keys.remove();
		}
	 }
	 
	 /**
	  * Passes through to the wrapped object iterator, dropping keys and yielding only mapped
	  * values.
	  */
	 public static class JSONObjectIteratorReducer <T> implements Iterator<T>
	 {

		 private final JSONObjectIterator<T> it;
		 
		 public JSONObjectIteratorReducer(JSONObjectIterator<T> jsonObjectIterator)
		 {
			 this.it = jsonObjectIterator;
		 }
		 public boolean hasNext() {
			return it.hasNext();
		}

		public T next() {
			return it.next().getValue();
		}

		public void remove() 
		{
			it.remove();
		}
	 }
	 
	 public static class JSONObjectCollection<T> implements Iterable<Entry<String,T>>
	 {
		 private final JSONObject jsonObject;
		 
		 private final JSONObjectMappingFunc<T> func;
		 
		 
		 public JSONObjectCollection(JSONObject jsonObject,JSONObjectMappingFunc<T> func)
		 {
			 this.jsonObject = jsonObject;
			 
			 this.func       = func;
		 }
		 
		public Iterator<Entry<String,T>> iterator() 
		{
			return new JSONObjectIterator<T>(jsonObject,func);
		}

		 
	 }
	 
	 /**
	  * Like JSONObjectCollection but yields only mapped values, through a new reducer around a new
	  * object iterator on each iterator call.
	  */
	 public static class JSONObjectReducer<T> implements Iterable<T>
	 {
		 private final JSONObject jsonObject;
		 
		 private final JSONObjectMappingFunc<T> func;

		 public JSONObjectReducer(JSONObject jsonObject,JSONObjectMappingFunc<T> func)
		 {
			 this.jsonObject = jsonObject;
			 
			 this.func = func;
		 }
		 
		public Iterator<T> iterator() {
			return new JSONObjectIteratorReducer<T>(new JSONObjectIterator<T>(jsonObject,func));
		}
		 
	 }
	 
	 /**
	  * Each value is turned into text; text starting with "{" or "[" is parsed into a nested
	  * JSONObject or JSONArray, and otherwise the original object is kept. putOpt skips null
	  * values, so null entries are left out. Text such as "[x" fails to parse, and its key is
	  * logged and dropped while other keys continue.
	  */
	 public static JSONObject fromBundle(Bundle raw) {
		 JSONObject j = new JSONObject();
		 for (String key: raw.keySet()) {
			 try {
				 //map nested json
				 Object o = raw.get(key);
				 String s = String.valueOf(o);
				 if (s.startsWith("{")) {
					 o = new JSONObject(s);
				 }
				 else if (s.startsWith("[")) {
					 o = new JSONArray(s);
				 }
				 j.putOpt(key, o);
			 } catch (JSONException e) {
				 log.e(e);
			 }
		 }
		 return j;
	 }
	 
	 // marks a key that is missing from the traversed json
	 private static final class JsonKeyNotExist extends JsonValueNull
	 {
		 private JsonKeyNotExist()
		 {
			 super();
		 }
	 }
	 
	 // marks a json null value
	 private static class JsonValueNull
	 {
	 }
	 
}
