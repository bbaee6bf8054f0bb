/*
 * Wraps a raw string, returns it unchanged from toString, and parses it into an Android Uri on
 * request, giving null if parsing throws.
 */
package galnofen.android.virtualitem.util;

import android.net.Uri;

import java.io.Serializable;

public class ImageValue implements Serializable {

    private final String rawValue;

    public ImageValue(String rawValue) {
        this.rawValue = rawValue;
    }

    public Uri toUri() {
        Uri uri = null;
        try {
            uri = Uri.parse(rawValue);
        }
        catch ( Exception e) {}
        return uri;
    }

    @Override
    public String toString() {
        return rawValue;
    }

}
