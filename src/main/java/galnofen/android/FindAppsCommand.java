/*
 * For each id given, asks the app regulator to find the app, then hands the inferred
 * FindOneAppCallback the first app found or the error recorded for that id, plus the command's
 * callback context. Validation, the ready-and-authorized check and marking the command executed
 * all happen before any lookup. If any step throws, one callback is made with a null app and the
 * exception.
 */
package galnofen.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import galnofen.android.impl.Command;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.app.FindOneAppCallback;
import galnofen.android.impl.util.GalnofenUtil;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.regulator.CollectorListener;

/**
 * Finds apps known to the Galnofen server by their ids. Each app (or the error
 * for its id) is delivered to {@link FindOneAppCallback#onFindOneApp}; apps found
 * once are answered from the cache.
 */
public class FindAppsCommand extends Command<FindAppsCommand, FindOneAppCallback, Void> {

    private static final Logger LOGGER = new Logger(FindAppsCommand.class);

    private final GalnofenInternal galnofen;
    private final List<String> appIds;

    public FindAppsCommand(String... appIds) {
        this(GalnofenInternal.getInstance(), appIds);
    }

    FindAppsCommand(GalnofenInternal galnofen, String... appIds) {
        super(galnofen, FindOneAppCallback.class);
        this.galnofen = galnofen;
        // One entry per id, duplicates included, and each entry gets its own lookup and callback;
        // with no ids the loop never runs and the callback is never called.
        this.appIds = Arrays.asList(appIds);
    }

    @Override
    public Void execute() {
        try {
            validate();
            GalnofenUtil.assertGalnofenReadyAndAuthorized();
            executed();
            final FindOneAppCallback cb = getInferredCallback();
            for (final String appId : appIds) {
                galnofen.getGalnofenServices().getAppRegulator().findAppWithAppId(appId, new CollectorListener<String, App>() {
                    @Override
                    public void onComplete(ArrayList<App> apps, HashMap<String, GalnofenException> errors) {
                        // The error is read under this listener's own appId. Only the first app in
                        // the list is used, so an empty or null list yields a null app.
                        GalnofenException error = errors != null ? errors.get(appId) : null;
                        cb.onFindOneApp(apps != null && !apps.isEmpty() ? apps.get(0) : null, callbackContext, error);
                    }
                });
            }
        } catch (Exception e) {
            LOGGER.w(e);
            // An exception that is not already a GalnofenException is wrapped by ExceptionManager,
            // so the callback always receives a GalnofenException.
            getInferredCallback().onFindOneApp(null, callbackContext,
                    e instanceof GalnofenException ? (GalnofenException) e : ExceptionManager.newException(GalnofenException.class, e));
        }
        return null;
    }
}
