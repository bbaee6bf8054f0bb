/*
 * Contract for returning the text stored under a given key; each implementer chooses where the
 * text comes from.
 */
package galnofen.android.impl;

public interface TextSupport {
     public String getText(String key);
}
