/*
 * Parcelable set of display options for a book's reader screen: four ARGB colors and two flags.
 * Values start from defaults, may be overridden by a JSON object, and are parcelled in a fixed
 * field order.
 */
package miveren.android.sdk.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BookStyle implements Parcelable {

    private int backgroundColor;
    private int toolbarColor;
    private int toolbarFontColor;
    private int toolbarBackButtonColor;
    private boolean showSummary;
    private boolean trimSameRole;

    /**
     * Defaults are a white background, a black toolbar, white toolbar text and back button, and
     * both flags off; Color.parseColor turns "#000000" into the opaque int 0xFF000000.
     */
    public BookStyle() {
        backgroundColor = Color.parseColor("#FFFFFF");
        toolbarColor = Color.parseColor("#000000");
        toolbarFontColor = Color.parseColor("#FFFFFF");
        toolbarBackButtonColor = Color.parseColor("#FFFFFF");

        showSummary = false;
        trimSameRole = false;
    }

    public BookStyle(JSONObject json) {
        // Starts from the defaults, so a null json, or one lacking a key, keeps them.
        this();
        if (json != null) {
            // Each missing key falls back to the same value as the no-arg constructor; a value
            // Color.parseColor cannot read throws IllegalArgumentException out of the constructor.
            backgroundColor = Color.parseColor(json.optString("background_color", "#FFFFFF"));
            toolbarColor = Color.parseColor(json.optString("toolbar_color", "#000000"));
            toolbarFontColor = Color.parseColor(json.optString("toolbar_font_color", "#FFFFFF"));
            toolbarBackButtonColor = Color.parseColor(json.optString("toolbar_back_button_color", "#FFFFFF"));

            // Flag keys are camelCase while color keys use underscores, and the JSON must spell
            // each one exactly as here.
            showSummary = json.optBoolean("showSummary", false);
            trimSameRole = json.optBoolean("trimSameRole", false);
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getToolbarColor() {
        return toolbarColor;
    }

    public void setToolbarColor(int toolbarColor) {
        this.toolbarColor = toolbarColor;
    }

    public int getToolbarFontColor() {
        return toolbarFontColor;
    }

    public void setToolbarFontColor(int toolbarFontColor) {
        this.toolbarFontColor = toolbarFontColor;
    }

    public int getToolbarBackButtonColor() {
        return toolbarBackButtonColor;
    }

    public void setToolbarBackButtonColor(int toolbarBackButtonColor) {
        this.toolbarBackButtonColor = toolbarBackButtonColor;
    }

    public boolean isShowSummary() {
        return showSummary;
    }

    public void setShowSummary(boolean showSummary) {
        this.showSummary = showSummary;
    }

    public boolean isTrimSameRole() {
        return trimSameRole;
    }

    public void setTrimSameRole(boolean trimSameRole) {
        this.trimSameRole = trimSameRole;
    }

    /**
     * Must read in the same order writeToParcel writes: four color ints, then the two flag bytes.
     */
    protected BookStyle(Parcel in) {
        backgroundColor = in.readInt();
        toolbarColor = in.readInt();
        toolbarFontColor = in.readInt();
        toolbarBackButtonColor = in.readInt();
        showSummary = in.readByte() != 0;
        trimSameRole = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(backgroundColor);
        dest.writeInt(toolbarColor);
        dest.writeInt(toolbarFontColor);
        dest.writeInt(toolbarBackButtonColor);
        dest.writeByte((byte) (showSummary ? 1 : 0));
        dest.writeByte((byte) (trimSameRole ? 1 : 0));
    }

    public static final Creator<BookStyle> CREATOR = new Creator<BookStyle>() {
        @Override
        public BookStyle createFromParcel(Parcel in) {
            return new BookStyle(in);
        }

        @Override
        public BookStyle[] newArray(int size) {
            return new BookStyle[size];
        }
    };
}
