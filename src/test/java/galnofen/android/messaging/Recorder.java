package galnofen.android.messaging;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import galnofen.android.Callback;

/**
 * A callback implementing the given messaging callback interfaces: it keeps the arguments of each
 * call and hands them to its reaction.
 */
class Recorder implements InvocationHandler {

    interface Reaction {
        void on(String method, Object[] args) throws Exception;
    }

    private final List<String> methods = new ArrayList<String>();
    private final List<Object[]> arguments = new ArrayList<Object[]>();
    private final Reaction reaction;
    final Callback callback;

    Recorder(Reaction reaction, Class<?>... interfaces) {
        this.reaction = reaction;
        callback = (Callback) Proxy.newProxyInstance(getClass().getClassLoader(), interfaces, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Recorder";
        }
        synchronized (this) {
            methods.add(method.getName());
            arguments.add(args);
        }
        if (reaction != null) {
            reaction.on(method.getName(), args);
        }
        return null;
    }

    /** The arguments of each call of the method, in order. */
    synchronized List<Object[]> calls(String method) {
        List<Object[]> found = new ArrayList<Object[]>();
        for (int i = 0; i < methods.size(); i++) {
            if (methods.get(i).equals(method)) {
                found.add(arguments.get(i));
            }
        }
        return found;
    }

    /** The first argument of each call of the method. */
    @SuppressWarnings("unchecked")
    <T> List<T> firsts(String method) {
        List<T> found = new ArrayList<T>();
        for (Object[] args : calls(method)) {
            found.add((T) args[0]);
        }
        return found;
    }
}
