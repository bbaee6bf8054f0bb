/*
 * Marker type for channels with no methods; equality comes from implementations.
 */
package galnofen.android.impl.callback;

public interface Channel {
    
}
