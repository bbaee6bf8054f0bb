/*
 * Builds lookup tables of book and content styles from a JSON object and resolves style ids
 * against them, falling back to a "default" entry for unknown ids. The constructor seeds each map
 * with a default-constructed style, then adds one entry per key under "book_style" and
 * "content_style", so a JSON key named "default" replaces the seeded one. It also holds two views
 * for the next button, which callers set and read.
 */
package miveren.android.sdk.utils;

import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import miveren.android.sdk.models.BookStyle;
import miveren.android.sdk.models.ContentStyle;

public class StyleProvider {

    private Map<String, BookStyle> bookStyleMap = new HashMap<String, BookStyle>();
    private Map<String, ContentStyle> contentStyleMap = new HashMap<String, ContentStyle>();
    private View nextbuttonView;
    private View disabledNextbuttonView;

    /**
     * A null styleJson, or a missing section, leaves only the seeded defaults.
     */
    public StyleProvider(JSONObject styleJson) {
        bookStyleMap.put("default", new BookStyle());
        contentStyleMap.put("default", new ContentStyle());

        if (styleJson != null) {
            JSONObject jBookStyle = styleJson.optJSONObject("book_style");
            if (jBookStyle != null) {
                Iterator<?> it = jBookStyle.keys();
                while (it.hasNext()) {
                    String styleId = (String) it.next();
                    // optJSONObject yields null when the value under a key is not an object, and
                    // that null is what the BookStyle constructor receives.
                    bookStyleMap.put(styleId, new BookStyle(jBookStyle.optJSONObject(styleId)));
                }
            }

            JSONObject jContentStyle = styleJson.optJSONObject("content_style");
            if (jContentStyle != null) {
                Iterator<?> it = jContentStyle.keys();
                while (it.hasNext()) {
                    String styleId = (String) it.next();
                    contentStyleMap.put(styleId, new ContentStyle(jContentStyle.optJSONObject(styleId)));
                }
            }
        }
    }

    /**
     * Returns the map itself, so changes made by a caller affect later lookups.
     */
    public Map<String, BookStyle> getBookStyleMap() {
        return bookStyleMap;
    }

    /**
     * Example: with keys "default" and "dark", "dark" returns its own style, while "light" or null
     * returns the default.
     */
    public BookStyle getBookStyle(String styleId) {
        BookStyle bookStyle = null;
        if (bookStyleMap.containsKey(styleId)) {
            bookStyle = bookStyleMap.get(styleId);
        } else {
            bookStyle = bookStyleMap.get("default");
        }
        return bookStyle;
    }

    public Map<String, ContentStyle> getContentStyleMap() {
        return contentStyleMap;
    }

    /**
     * Resolves a content style id with the same fallback to "default" as getBookStyle.
     */
    public ContentStyle getContentStyle(String styleId) {
        ContentStyle contentStyle = null;
        if (contentStyleMap.containsKey(styleId)) {
            contentStyle = contentStyleMap.get(styleId);
        } else {
            contentStyle = contentStyleMap.get("default");
        }
        return contentStyle;
    }

    public View getNextbuttonView() {
        return nextbuttonView;
    }

    public void setNextbuttonView(View nextbuttonView) {
        this.nextbuttonView = nextbuttonView;
    }

    public View getDisabledNextbuttonView() {
        return disabledNextbuttonView;
    }

    public void setDisabledNextbuttonView(View disabledNextbuttonView) {
        this.disabledNextbuttonView = disabledNextbuttonView;
    }
}
