/*
 * Parcelable display options for a content entry: side, bubble color name, text color and icon
 * padding. Defaults come from the no-arg constructor and may be overridden from JSON.
 */
package miveren.android.sdk.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ContentStyle implements Parcelable {
    private ContentPosition position;
    private String bubbleColor;
    private int fontColor;
    private boolean hasIconPadding;

    public ContentStyle() {
        position = ContentPosition.Left;
        // The bubble color stays a string and is not parsed here, unlike the font color, which is
        // stored as an ARGB int.
        bubbleColor = "white";
        fontColor = Color.parseColor("#000000");
        hasIconPadding = true;
    }

    public ContentStyle(JSONObject json) {
        this();
        if (json != null) {
            // A "position" value other than left or right in any letter case makes getType throw,
            // which aborts the constructor.
            setPosition(ContentPosition.getType(json.optString("position", "left")));
            setBubbleColor(json.optString("bubble_color", "white"));
            setFontColor(Color.parseColor(json.optString("font_color", "#000000")));
            setHasIconPadding(json.optBoolean("hasIconPadding", true));
        }
    }

    public ContentPosition getPosition() {
        return position;
    }

    public void setPosition(ContentPosition position) {
        this.position = position;
    }

    public String getBubbleColor() {
        return bubbleColor;
    }

    public void setBubbleColor(String color) {
        this.bubbleColor = color;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public boolean hasIconPadding() {
        return hasIconPadding;
    }

    public void setHasIconPadding(boolean hasIconPadding) {
        this.hasIconPadding = hasIconPadding;
    }

    protected ContentStyle(Parcel in) {
        // Position travels as its enum ordinal, so reordering ContentPosition's constants changes
        // how parcelled styles are read back.
        position = ContentPosition.values()[in.readInt()];
        bubbleColor = in.readString();
        fontColor = in.readInt();
        hasIconPadding = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position.ordinal());
        dest.writeString(bubbleColor);
        dest.writeInt(fontColor);
        dest.writeByte((byte) (hasIconPadding ? 1 : 0));
    }

    public static final Creator<ContentStyle> CREATOR = new Creator<ContentStyle>() {
        @Override
        public ContentStyle createFromParcel(Parcel in) {
            return new ContentStyle(in);
        }

        @Override
        public ContentStyle[] newArray(int size) {
            return new ContentStyle[size];
        }
    };
}
