/*
 * Records method calls aimed at a class while no instance is at hand, and replays them later on an
 * instance passed in. cacheInvocation checks that the method is declared by the target class,
 * serializes the arguments to Base64 text and stores the call under a new short id.
 * flushToInstance walks the stored ids, decodes each call's arguments, resolves the method by name
 * and parameter types, and invokes it reflectively. Successful calls are removed and their ids
 * returned. Failed calls stay cached for the next flush. Replay follows the map's iteration order,
 * which need not match the order the calls were cached.
 */
package galnofen.android.impl.callback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.InvalidArgumentException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.UUIDGenerator;

import galnofen.android.impl.util.Base64;

public class BufferedProxy {
    
    private final Logger LOGGER = new Logger(getClass());
    
    /**
     * Pending calls keyed by the id from cacheInvocation; the concurrent map lets calls be cached
     * while a flush is iterating.
     */
    private ConcurrentHashMap<String, Invocation> invocationCache = new ConcurrentHashMap<String, Invocation>();
    /**
     * Class that every cached method must be declared by and every flush target must be an
     * instance of.
     */
    private Class targetClass;

    public BufferedProxy(Class targetClass){
        this.targetClass = targetClass;        
    }

    /**
     * Arguments are serialized here, so later changes to the passed objects do not affect the
     * replayed call. A method declared only in a superclass is rejected, even if targetClass
     * inherits it.
     */
    public String cacheInvocation(Method method, Serializable... args) throws InvalidArgumentException {
        Invocation invocation = new Invocation(targetClass, method, args);
        String callId = UUIDGenerator.generateShortUUID();
        saveInvocation(callId, invocation);
        LOGGER.d("caching invocation: %s", invocation);

        return callId;
    }

    private void saveInvocation(String callId, Invocation invocation) {
        invocationCache.put(callId, invocation);
    }

    private void removeInvocation(String callId) {
        invocationCache.remove(callId);
    }

    /**
     * Returns only the ids of calls that ran without throwing. A null target, a target of the
     * wrong class or an exception from the method leaves the call cached.
     */
    public ArrayList<String> flushToInstance(Object target) {
        ArrayList<String> successCalls;

        synchronized (this) {
            successCalls = new ArrayList<String>();

            synchronized (this) {
                // The key view is weakly consistent, so removing entries inside the loop is
                // allowed, and calls cached during this pass may or may not be replayed.
                for (String callId : invocationCache.keySet()) {
                    try {
                        Invocation invocation = invocationCache.get(callId);
                        LOGGER.d("BufferedProxy invoking callId:%s invocation:%s", callId, invocation);
                        // invoke reports failure by returning false rather than throwing, so a
                        // failed call is logged and simply skipped here.
                        if (invoke(target, callId, invocation, false)) {
                            removeInvocation(callId);
                            successCalls.add(callId);
                        }
                    } catch (Exception e) {
                        LOGGER.e(e);
                    }
                }
            }
        }

        return successCalls;
    }


    /**
     * Every exception, including one thrown by the target method itself (wrapped as
     * InvocationTargetException), is logged and turned into false.
     */
    private boolean invoke(Object target, String callId, Invocation invocation, boolean poolInputParameter){
        try{            
            // A null args result means the stored text could not be decoded, for example because
            // encoding failed when the call was cached.
            if (callId == null ||
                target == null ||
                !targetClass.isInstance(target) ||
                invocation.getArgs() == null){
                throw ExceptionManager.newException(InvalidArgumentException.class, 
                    String.format("invalid params for execute an invocation: callId=%s, target=%s, classMatched=%s, args=%s", 
                        callId, target, targetClass.isInstance(target), invocation.getArgs()));
            }

            Object[] args = invocation.getArgs();
            // getMethod resolves public methods only; when no public method matches,
            // NoSuchMethodException is caught below and the call counts as failed.
            Method method = targetClass.getMethod(invocation.method, invocation.parameterTypes);
            method.invoke(target, args);

        } catch(Exception ex){
                LOGGER.e("failed to invoke to Target");
                LOGGER.e(ex);
                return false;
        }

        return true;
    }

    /**
     * Snapshot of one call, holding the method's name and parameter types instead of the Method
     * object, and the arguments as Base64 text.
     */
    private class Invocation implements Serializable{
        String targetClassName;
        String method;
        Class[] parameterTypes;
        String args;
        
        private Invocation(Class targetClass, Method method, Serializable... args) throws InvalidArgumentException {
            // Exact class comparison: only a method declared by targetClass itself passes, not one
            // declared in a superclass.
            if (method.getDeclaringClass() == targetClass) {
                this.targetClassName = targetClass.getCanonicalName();
                this.method = method.getName();
                this.parameterTypes = method.getParameterTypes();
                this.args = encodeObjectsToString(args);
            } else {
                throw ExceptionManager.newException(InvalidArgumentException.class, "Method " + method.toString() + " is not a member of class " + targetClass.getSimpleName());
            }
        }
        
        public String toString() {
            return String.format("[Invocation] class:%s method:%s args:%s", targetClassName, method, args);
        }

        /**
         * Writes each argument in order to a single object stream and Base64-encodes the bytes.
         * With no arguments, the stream header alone is encoded and decodes back to an empty
         * array. An argument that cannot be serialized raises an IOException, and null is
         * returned.
         */
        private String encodeObjectsToString(Serializable... objs) {
            String encoded = null;
            try {
                List<Serializable> objects = Arrays.asList(objs);

                ByteArrayOutputStream byteArrayOutputStream =  new ByteArrayOutputStream();
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

                for (Serializable obj : objects) {
                    objectOutputStream.writeObject(obj);
                }

                objectOutputStream.close();

                encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), false);
            } catch (IOException e) {
                LOGGER.e(e);
            }

            return encoded;
        }

        /**
         * The stream stores no object count, so reading continues until EOFException marks the
         * end. Any other failure, such as ClassNotFoundException, is logged and yields null.
         */
        private Object[] decodeObjectsFromString(String objectString) {
            Object[] result = null;

            try {
                ArrayList<Object> list = new ArrayList<Object>();
                byte[] decoded = Base64.decode(objectString);
                ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(decoded));

                // read objects until the end of the stream is reached
                try {
                    while(true) {
                        Object obj = objectInputStream.readObject();
                        list.add(obj);
                    }
                } catch (EOFException e) {
                    objectInputStream.close();

                    result = list.toArray();
                } 
            } catch (Exception e) {
                LOGGER.e(e);
            }

            return result;
        }

        /**
         * Decodes on every call, so each call returns freshly deserialized copies of the
         * arguments.
         */
        public Object[] getArgs() {
            return decodeObjectsFromString(args);
        }    
    }   
    
}
