package galnofen.android.impl.app;

import galnofen.android.App;
import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * This callback is invoked when a <code>FindOneApp</code> command completes.
 * 
 * @see FindOneAppCommand
 */
public interface FindOneAppCallback extends Callback {
  /**
   * Invoked when a <code>FindOneApp</code> command completes after
   * it has been processed by server, or loaded from the cache or local store.
   *
   * @param app The <code>App</code> found, or null if the operation failed.
   * @param callbackContext The context for the callback, or null if the
   *        originating command did not specify the context.
   * @param error If the operation fails, a <code>GalnofenException</code> instance describing the error,
   * otherwise null if the result succeeds.
   */
  void onFindOneApp(App app, CallbackContext callbackContext, GalnofenException error);
}
