/*
 * Adds no methods; a distinct type for the same Activity lifecycle events.
 */
package galnofen.android.impl.plugin.callbacks;

public interface LateActivityLifecycleCallback extends ActivityLifecycleCallback {

}
