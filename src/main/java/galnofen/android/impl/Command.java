package galnofen.android.impl;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.IllegalCommandStateException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.storage.Key;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the Galnofen commands: a command collects its arguments, is executed
 * once and reports its result to its callback.
 *
 * @param <T> the concrete command type, returned by the fluent setters
 * @param <C> the callback interface of the command
 * @param <R> the result of {@link #execute()}
 */
public abstract class Command<T extends Command, C extends Callback, R> {

    private final GalnofenInternal galnofen;
    private final Class<C> callbackClass;
    private boolean executed;
    private JSONObject cargo;

    protected C callback;
    protected CallbackContext callbackContext;
    protected boolean invokeAllCallbacks;

    protected Command(GalnofenInternal galnofen, Class<C> callbackClass) {
        this.galnofen = galnofen;
        this.callbackClass = callbackClass;
    }

    @SuppressWarnings("unchecked")
    public T setCallback(C callback) {
        this.callback = callback;
        return (T) this;
    }

    public C getCallback() {
        return callback;
    }

    /**
     * When set, the result is also delivered to the callbacks registered for
     * the command's callback interface, not only to the command's own callback.
     */
    @SuppressWarnings("unchecked")
    public T setInvokeAllCallbacks(boolean invokeAllCallbacks) {
        this.invokeAllCallbacks = invokeAllCallbacks;
        return (T) this;
    }

    protected boolean isInvokeAllCallbacks() {
        return invokeAllCallbacks;
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    /**
     * @throws GalnofenException when the command has already been executed
     */
    public void validate() throws GalnofenException {
        if (executed) {
            throw ExceptionManager.newException(IllegalCommandStateException.class, "Command already executed");
        }
    }

    public abstract R execute();

    /**
     * Marks the command as executed; a later {@link #validate()} fails.
     */
    protected void executed() {
        executed = true;
    }

    /**
     * @return the callback that delivers the command's result: its own callback
     * and, if {@link #isInvokeAllCallbacks()}, the registered ones
     */
    protected C getInferredCallback() {
        return getCallbackCenter().getCallback(callbackClass, callback, isInvokeAllCallbacks());
    }

    /**
     * @return the cargo sent with the command's request and returned with the response
     */
    protected JSONObject getCargo() {
        if (cargo == null) {
            cargo = new JSONObject();
        }
        return cargo;
    }

    /**
     * Keeps the inferred callback until the response arrives; the response
     * handler gets it back with {@link CallbackCenter#getCallbackByCargo(Class, JSONObject)}.
     */
    protected void attachInferredCallbackToCargo() throws JSONException, GalnofenException {
        Key key = getCallbackCenter().storeCallback(getInferredCallback());
        key.bindKeyToCargo(getCargo());
    }

    private CallbackCenter getCallbackCenter() {
        return galnofen.getGalnofenServices().getCallbackCenter();
    }
}
