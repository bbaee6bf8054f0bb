/*
 * The kinds of media: none, or an image.
 */
package miveren.android.sdk.models;

public enum MediaType {
    None,
    Image
}
