package galnofen.android.takeover;

import android.view.View;

/**
 * The loaded takeover, handed to {@link TakeoverCallback#onLoadTakeover(TakeoverEvent, TakeoverResponse)}.
 */
public class TakeoverResponse {

    public enum State {
        /** the user cancelled the takeover while it was loading */
        CANCELLED,
        /** a failure is not reported to the app */
        IGNORE
    }

    private State takeoverState;
    private boolean showBuiltInView;
    private View customView;

    public State getTakeoverState() {
        return takeoverState;
    }

    public void setTakeoverState(State takeoverState) {
        this.takeoverState = takeoverState;
    }

    /**
     * Shows the takeover in Galnofen's own view. Call it from
     * {@link TakeoverCallback#onLoadTakeover(TakeoverEvent, TakeoverResponse)};
     * a takeover the app does not ask for is not shown.
     */
    public void showBuiltInView() {
        this.showBuiltInView = true;
    }

    public boolean isShowBuiltInView() {
        return showBuiltInView;
    }

    /**
     * Sets the view of the takeover while {@link TakeoverCallback#onLoadTakeover(TakeoverEvent, TakeoverResponse)} runs.
     */
    public void setCustomView(View customView) {
        this.customView = customView;
    }
}
