/*
 * An author record with identifier, name, icon and description, which can be passed through a
 * Parcel. The Builder fills one mutable instance field by field. writeToParcel and the private
 * Parcel constructor move the four strings, and CREATOR uses that constructor to rebuild an
 * Author.
 */
package miveren.android.sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Author implements Parcelable {
    private String identifier;
    private String name;
    private String icon;
    private String description;

    public Author() {
    }

    /**
     * Reads the strings in the same order writeToParcel writes them. Reordering either side swaps
     * fields.
     */
    private Author(Parcel parcel) {
        identifier = parcel.readString();
        name = parcel.readString();
        icon = parcel.readString();
        description = parcel.readString();
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getName() {
        return this.name;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(identifier);
        parcel.writeString(name);
        parcel.writeString(icon);
        parcel.writeString(description);
    }

    public static final Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {
        @Override
        public Author createFromParcel(Parcel in) {
            return new Author(in);
        }

        @Override
        public Author[] newArray(int size) {
            return new Author[size];
        }
    };

    /**
     * build returns the same Author instance each time, so setters called after build still change
     * the Author already returned.
     */
    public static class Builder {
        private Author author = new Author();

        public Builder setIdentifier(String identifier) {
            author.identifier = identifier;
            return this;
        }

        public Builder setName(String name) {
            author.name = name;
            return this;
        }

        public Builder setIcon(String icon) {
            author.icon = icon;
            return this;
        }

        public Builder setDescription(String description) {
            author.description = description;
            return this;
        }

        public Author build() {
            return author;
        }
    }
}
