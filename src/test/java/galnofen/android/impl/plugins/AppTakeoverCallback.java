/*
 * Implements the takeover callback the plugin tests register. Each takeover request is pointed at
 * the activity given at construction, and a loaded takeover is shown in its built-in view. Each
 * ending is appended to one of two lists that the tests read afterwards: dismissals add the
 * event's completed flag, and failures add the exception.
 */
package galnofen.android.impl.plugins;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.GalnofenException;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;

/**
 * Does what the app's takeover callbacks do: shows the takeover over its activity; records how each one ended.
 */
class AppTakeoverCallback implements TakeoverCallback {

    /**
     * One entry per dismissal, in the order they happen, so two videos give a list such as [true,
     * false].
     */
    final List<Boolean> completions = new ArrayList<Boolean>();
    /**
     * Failures in the order reported; tests compare its size or require it empty.
     */
    final List<GalnofenException> failures = new ArrayList<GalnofenException>();
    private final Activity activity;

    AppTakeoverCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onStartTakeoverRequest(TakeoverEvent takeoverEvent) {
        takeoverEvent.setActivity(activity);
    }

    @Override
    public void onLoadTakeover(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse) {
        takeoverResponse.showBuiltInView();
    }

    @Override
    public void onDismissTakeover(TakeoverEvent takeoverEvent) {
        completions.add(takeoverEvent.isCompleted());
    }

    @Override
    public void onFailTakeover(TakeoverEvent takeoverEvent, GalnofenException exception) {
        failures.add(exception);
    }

    @Override
    public void onEndTakeoverRequest(TakeoverEvent takeoverEvent) {
    }
}
