/*
 * Immutable bundle of a view style, the content view and a weak reference to a callback center,
 * passed together as one value.
 */
package galnofen.android.impl.ui;

import android.view.View;

import java.lang.ref.WeakReference;

import galnofen.android.impl.callback.CallbackCenter;

public class GalnofenActivityMetadata {

    private final GalnofenViewStyle galnofenViewStyle;
    private final View contentView;
    /**
     * Being weak, the reference does not keep the callback center alive; its get() can return null
     * once the center is collected.
     */
    private final WeakReference<CallbackCenter> callbackCenterRef;

    public GalnofenActivityMetadata(GalnofenViewStyle galnofenViewStyle,
                                   View contentView, WeakReference<CallbackCenter> callbackCenterRef) {
        this.galnofenViewStyle = galnofenViewStyle;
        this.contentView = contentView;
        this.callbackCenterRef = callbackCenterRef;
    }

    public GalnofenViewStyle getGalnofenViewStyle() {
        return galnofenViewStyle;
    }

    public View getContentView() {
        return contentView;
    }

    public WeakReference<CallbackCenter> getCallbackCenterRef() {
        return callbackCenterRef;
    }
}
