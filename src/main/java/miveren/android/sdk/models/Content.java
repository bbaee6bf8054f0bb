/*
 * Model of one content entry of a book, tied to the book by ID and language, with a speaker role,
 * icon, dialogue text and optional image source. The Builder assembles it, derives the media type
 * and fills in a default style name.
 */
package miveren.android.sdk.models;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public class Content {
    /**
     * Fields are package-private so the Builder can set them; after build, only icon and roleColor
     * have public setters.
     */
    int identifier;
    String bookId;
    String language;
    String role;
    String icon;
    String dialogue;
    MediaType mediaType;
    String mediaSource;
    String contentStyle;
    /**
     * Not set by the Builder, so it stays 0 until setRoleColor is called.
     */
    int roleColor;

    public MediaType getMediaType() {
        return this.mediaType;
    }

    public int getIdentifier() {
        return this.identifier;
    }

    public String getBookId() {
        return this.bookId;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getRole() {
        return this.role;
    }

    public String getDialogue() {
        return this.dialogue;
    }

    public String getMediaSource() {
        return this.mediaSource;
    }

    public String getIcon() {
        return icon;
    }

    @NonNull
    public String getContentStyle() {
        return this.contentStyle;
    }

    // alias for dialogue
    public String getText() {
        return this.dialogue;
    }

    public int getRoleColor() {
        return roleColor;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setRoleColor(int roleColor) {
        this.roleColor = roleColor;
    }

    public static class Builder {
        private Content content = new Content();

        public Builder setIdentifier(int identifier) {
            content.identifier = identifier;
            return this;
        }

        public Builder setBookId(String bookId) {
            content.bookId = bookId;
            return this;
        }

        public Builder setLanguage(String language) {
            content.language = language;
            return this;
        }

        public Builder setRole(String role) {
            content.role = role;
            return this;
        }

        public Builder setIcon(String icon) {
            content.icon = icon;
            return this;
        }

        public Builder setDialogue(String dialogue) {
            content.dialogue = dialogue;
            return this;
        }

        public Builder setMediaSource(String mediaSource) {
            content.mediaSource = mediaSource;
            return this;
        }

        public Builder setContentStyle(String contentStyle) {
            content.contentStyle = contentStyle;
            return this;
        }

        public Content build() {
            // Only null counts as no media; an empty-string source still gives MediaType.Image.
            if (content.getMediaSource() == null) {
                content.mediaType = MediaType.None;
            } else {
                content.mediaType = MediaType.Image;
            }
            // A null or empty style becomes "default".
            if (TextUtils.isEmpty(content.getContentStyle())) {
                content.contentStyle = "default";
            }
            return content;
        }
    }

}
