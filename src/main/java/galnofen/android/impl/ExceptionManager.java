/*
 * Builds GalnofenException instances by reflection from one process-wide singleton that maps error
 * keys such as "type.subType" to exception classes and messages. The static newException and
 * wrapException entry points hand off to private createException variants. These compose the
 * message from the registered text, an optional suffix and optional cause text, then fetch a
 * declared constructor made accessible and instantiate it through generate. register fills three
 * concurrent maps together: key to class, class to key, and key to message. Construction failures
 * are logged and yield null instead of throwing; the cause-taking variant first retries without
 * the cause.
 */
package galnofen.android.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.GalnofenException;
import galnofen.android.impl.util.Logger;

public class ExceptionManager {

    /**
     * Default message used when no registered message and no suffix exist, and by generate when
     * the arguments don't fit the constructor.
     */
    private static final String INTERNAL_ERROR = "Internal error.";
    private static final String UNKNOWN_ERROR = "Unknown error.";
    private static final Logger LOGGER = new Logger(ExceptionManager.class, "EXCEPTIONS");
    /**
     * Created when the class loads, so the constructor's default registrations exist before any
     * static call runs.
     */
    private static ExceptionManager INSTANCE = new ExceptionManager();
    /**
     * Error key to exception class; read by the type/subType path to pick a more specific class.
     */
    private final ConcurrentHashMap<String, Class<? extends GalnofenException>> exceptionMap;
    /**
     * Class to error key, used by constructMessage to go from a class back to its message. A class
     * registered under two keys keeps only the last key here.
     */
    private final ConcurrentHashMap<Class<? extends GalnofenException>, String> reverseExceptionMap;
    /**
     * Error key to message text; written together with the other two maps on every registration.
     */
    private final ConcurrentHashMap<String, String> messageMap;

    /**
     * Registers "SDK.MODULE", so lookups of type "SDK" with subType "MODULE" produce
     * ModuleNotFoundException with "Module not found.".
     */
    private ExceptionManager() {
        this.exceptionMap = new ConcurrentHashMap<String, Class<? extends GalnofenException>>();
        this.reverseExceptionMap = new ConcurrentHashMap<Class<? extends GalnofenException>, String>();
        this.messageMap = new ConcurrentHashMap<String, String>();

        // Register common defaults
        registerMessageForClass("SDK.MODULE", "Module not found.", ModuleNotFoundException.class);
    }

    public static <T extends GalnofenException> T newException(final String type, final String subType, final Class<T> fallback) {
        return INSTANCE.createException(type, subType, fallback, null);
    }

    /**
     * With no suffix, the message is the class's registered message, or "Internal error." when the
     * class is unregistered.
     */
    public static <T extends GalnofenException> T newException(final Class<T> exceptionClass) {
        return INSTANCE.createException(exceptionClass, null);
    }

    /**
     * info becomes the suffix. For example, a registered "Module not found." with info "x" gives
     * "Module not found. : x", and an unregistered class gives just "x".
     */
    public static <T extends GalnofenException> T newException(final Class<T> exceptionClass, final String info) {
        return INSTANCE.createException(exceptionClass, info);
    }

    /**
     * If e already is an instance of fallbackClass it is returned unchanged rather than wrapped.
     * Otherwise a new exception carries e as its cause; e must be non-null because e.getClass() is
     * called first.
     */
    public static <T extends GalnofenException> T newException(final Class<T> fallbackClass, Throwable e) {
        if (fallbackClass.isAssignableFrom(e.getClass()))
            return (T) e;
        return INSTANCE.createException(fallbackClass, null, e);
    }

    /**
     * Same pass-through check as the overload above; fallbackMessage is used as the suffix only
     * when wrapping happens.
     */
    public static <T extends GalnofenException> T newException(final Class<T> fallbackClass, final String fallbackMessage, Throwable e) {
        if (fallbackClass.isAssignableFrom(e.getClass()))
            return (T) e;
        return INSTANCE.createException(fallbackClass, fallbackMessage, e);
    }

    /**
     * Unlike newException, this always builds a new wrapper, even when e already has the requested
     * type.
     */
    public static <T extends GalnofenException> T wrapException(final Class<T> exceptionClass, Throwable e) {
        return INSTANCE.createException(exceptionClass, null, e);
    }

    public static <T extends GalnofenException> T wrapException(final Class<T> exceptionClass, final String message, Throwable e) {
        return INSTANCE.createException(exceptionClass, message, e);
    }

    // Looks up the exception class and message registered for type.subType and instantiates it, falling back to the passed in class
    public static <T extends GalnofenException> T newException(final String type, final String subType, final Class<T> fallbackClass, final String fallbackInfo) {
        return INSTANCE.createException(type, subType, fallbackClass, fallbackInfo);
    }

    /**
     * Loads the class by name and falls back to plain GalnofenException when it is not a
     * GalnofenException subclass or when loading throws (the failure is logged). The message is
     * used verbatim, with no registry lookup.
     */
    public static <T extends GalnofenException> T newExceptionWithFQCNAndMessage(final ClassLoader classLoader, String fullyQualifiedClassName, final String message) {
        Class<T> cls;
        try {
            cls = (Class<T>) classLoader.loadClass(fullyQualifiedClassName);
            // The subtype check is what makes the unchecked cast to Class<T> usable by
            // createExceptionWithMessage.
            if (cls == null || !GalnofenException.class.isAssignableFrom(cls)) {
                cls = (Class<T>) GalnofenException.class;
            }
        }
        catch (Exception e) {
            LOGGER.w(e);
            cls = (Class<T>) GalnofenException.class;
        }

        return INSTANCE.createExceptionWithMessage(cls, message);
    }

    public static <T extends GalnofenException> T newExceptionWithMessage(final Class<T> eClass, final String message) {
        return INSTANCE.createExceptionWithMessage(eClass, message);
    }

    /**
     * A later registration under the same key replaces both the class and the message for that
     * key.
     */
    public static <T extends GalnofenException> void register(final String error, final String msg, final Class<T> clz) {
        INSTANCE.registerMessageForClass(error, msg, clz);
    }

    private <T extends GalnofenException> void registerMessageForClass(final String error, final String msg, final Class<T> clz) {
        exceptionMap.put(error, clz);
        reverseExceptionMap.put(clz, error);
        messageMap.put(error, msg);
    }

    /**
     * The message is the constructMessage result followed by " caused by: " and the cause's
     * message. For example, ModuleNotFoundException with cause message "io" gives "Module not
     * found. caused by: io".
     */
    private <T extends GalnofenException> T createException(final Class<T> fallbackClass, final String fallbackSuffix, Throwable exception) {
        String message = constructMessage(fallbackClass, fallbackSuffix);
        message += " caused by: " + exception.getMessage();

        GalnofenException e;
        try {
            // Requires a (String, Throwable) constructor; generate passes both arguments because
            // the counts match at two.
            e = generate(getConstructor(fallbackClass, String.class, Throwable.class), message, exception);
        }
        catch (Exception ex) {
            // Without a usable two-argument constructor, this falls back to the message-only
            // variant; that result drops the cause and the " caused by" text.
            e = createException(fallbackClass, fallbackSuffix);
        }

        return (T) e;
    }

    /**
     * Needs a single (String) constructor. When reflection fails the error is logged and null is
     * returned.
     */
    private <T extends GalnofenException> T createException(final Class<T> eClass, final String suffix) {

        String message = constructMessage(eClass, suffix);
        GalnofenException e;

        try {
            e = generate(getConstructor(eClass, String.class), message);
        }
        catch (Exception ex) {
            LOGGER.w(ex);
            e = null;
        }

        return (T) e;
    }

    /**
     * Like createException(Class, String), but the given message is passed straight through with
     * no lookup or suffixing.
     */
    private <T extends GalnofenException> T createExceptionWithMessage(final Class<T> eClass, final String message) {

        GalnofenException e;
        try {
            e = generate(getConstructor(eClass, String.class), message);
        }
        catch (Exception ex) {
            LOGGER.w(ex);
            e = null;
        }

        return (T) e;
    }

    /**
     * Builds the key from both parts when both are non-null, or from type alone. A registered
     * class replaces clz only if it is a subclass of clz, so the caller's type T still holds. For
     * example, ("SDK", "MODULE", GalnofenException.class, "foo") yields ModuleNotFoundException
     * with "Module not found. : foo".
     */
    private <T extends GalnofenException> T createException(final String type, final String subType, Class<T> clz, final String suffix) {
        String key = null;
        String message = null;
        GalnofenException e;

        try {
            if (subType != null && type != null) {
                key = type + '.' + subType;
            }
            else if (type != null) {
                key = type;
            }

            // A null type skips the lookup entirely, leaving clz unchanged and the message as
            // "Internal error.".
            if (key != null) {
                Class<? extends GalnofenException> richClazz = exceptionMap.get(key);
                if (richClazz != null && clz.isAssignableFrom(richClazz)) {
                    clz = (Class<T>) richClazz;
                }
                message = messageMap.get(key);
            }

            if (message == null) {
                message = INTERNAL_ERROR;
            }

            // The suffix is joined with " : " after the registered or default message.
            e = generate(getConstructor(clz, String.class), suffix != null ? message + " : " + suffix : message);
        }
        catch (Exception ex) {
            LOGGER.w(ex);
            e = null;
        }

        return (T) e;
    }

    /**
     * When the argument count differs from the constructor's parameter count, no arguments are
     * given, or the first argument is null, the constructor is called with "Internal error." as
     * its only argument. Otherwise all arguments are passed through in order.
     */
    private <T extends GalnofenException> T generate(Constructor<T> c, Object... args) throws IllegalAccessException, InvocationTargetException, InstantiationException {
        T e;
        if (c.getParameterTypes().length != args.length || args.length < 1 || args[0] == null) {
            e = c.newInstance(INTERNAL_ERROR); // Arguments don't match the constructor. Fall back to the default message.
        }
        else {
            e = c.newInstance(args);
        }

        LOGGER.i("Generating : " + e.getClass().getSimpleName() + ' ' + e.getMessage());
        return e;
    }

    <T extends GalnofenException> String constructMessage(final Class<T> eClass, final String suffix) {
        // Combines the class's registered message with the suffix. Registered plus suffix gives
        // "msg : suffix". Unregistered plus suffix gives the suffix alone. Registered with no
        // suffix gives the message. Neither gives "Internal error.".
        final String key = reverseExceptionMap.get(eClass);
        String message = null;

        // Look up message from map if associated
        if (key != null) {
            message = messageMap.get(key);
        }

        // Append or set the message as necessary
        if (suffix == null) {
            if (message == null) {
                message = INTERNAL_ERROR;
            }
        }
        else {
            if (message != null) {
                message += " : " + suffix;
            }
            else {
                message = suffix;
            }
        }
        return message;
    }

    /**
     * getDeclaredConstructor also finds non-public constructors, and setAccessible lets protected
     * ones such as ModuleNotFoundException's be invoked. It throws NoSuchMethodException when no
     * exact signature match exists.
     */
    private <T extends GalnofenException> Constructor<T> getConstructor(Class<T> clazz, Class<?>... parameterTypes) throws NoSuchMethodException {
        final Constructor<T> constructor = clazz.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(true);
        return constructor;
    }
}
