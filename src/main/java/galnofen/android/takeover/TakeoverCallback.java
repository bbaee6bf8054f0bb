package galnofen.android.takeover;

import galnofen.android.Callback;
import galnofen.android.GalnofenException;

/**
 * Follows a takeover request, from its start to its end. One request tries the
 * mediation configs of its event in turn; each try starts with
 * {@link #onStartTakeoverRequest(TakeoverEvent)} and ends with
 * {@link #onEndTakeoverRequest(TakeoverEvent)}.
 */
public interface TakeoverCallback extends Callback {

    /**
     * A try starts; set the activity the takeover is shown from with
     * {@link TakeoverEvent#setActivity(android.app.Activity)}.
     */
    void onStartTakeoverRequest(TakeoverEvent takeoverEvent);

    /**
     * The takeover is ready; call {@link TakeoverResponse#showBuiltInView()} to show it.
     */
    void onLoadTakeover(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse);

    void onDismissTakeover(TakeoverEvent takeoverEvent);

    void onFailTakeover(TakeoverEvent takeoverEvent, GalnofenException exception);

    void onEndTakeoverRequest(TakeoverEvent takeoverEvent);
}
