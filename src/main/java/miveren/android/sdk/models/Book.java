/*
 * Parcelable model of one book in one language, built through the nested Builder and passed
 * between activities inside intents. Equality and hashing use only identifier and language, and
 * build fills in a default book style.
 */
package miveren.android.sdk.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class Book implements Parcelable {
    private String identifier;
    private String title;
    private Author author;
    private String language;
    private String summary;
    private String coverImage;
    /**
     * Starts empty; the Builder has no tag setter, so tags are added afterwards with addTag.
     */
    private Set<String> tags = new HashSet<>();
    private int contentCount;
    private int unreadCount;
    private boolean isUnread;
    private String bookStyle;

    public Book() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or reordering a field
     * means changing both methods.
     */
    private Book(Parcel parcel) {
        identifier = parcel.readString();
        title = parcel.readString();
        author = parcel.readParcelable(Author.class.getClassLoader());
        language = parcel.readString();
        summary = parcel.readString();
        coverImage = parcel.readString();
        // Tags are written as a string array, read back as a list and copied into a new HashSet,
        // so their order is not kept.
        tags = new HashSet<>(parcel.createStringArrayList());
        contentCount = parcel.readInt();
        unreadCount = parcel.readInt();
        // The boolean travels as one byte: true is written as 1, and any non-zero byte reads back
        // as true.
        isUnread = parcel.readByte() != 0;
        bookStyle = parcel.readString();
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getTitle() {
        return this.title;
    }

    public Author getAuthor() {
        return this.author;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getCoverImage() {
        return this.coverImage;
    }

    public void addTag(String tag) {
        this.tags.add(tag);
    }

    /**
     * Returns the backing set, so the caller's changes alter this book.
     */
    public Set<String> getTags() {
        return this.tags;
    }

    public int getContentCount() {
        return contentCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean isUnread() {
        return isUnread;
    }

    @NonNull
    public String getBookStyle() {
        return bookStyle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(identifier);
        parcel.writeString(title);
        // writeParcelable also records the Author class, which lets the constructor rebuild it
        // with Author's class loader.
        parcel.writeParcelable(author, flags);
        parcel.writeString(language);
        parcel.writeString(summary);
        parcel.writeString(coverImage);
        parcel.writeStringArray(tags.toArray(new String[tags.size()]));
        parcel.writeInt(contentCount);
        parcel.writeInt(unreadCount);
        parcel.writeByte((byte) (isUnread ? 1 : 0));
        parcel.writeString(bookStyle);
    }

    public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Book book = (Book) o;

        // Two books are equal when identifier and language match, whatever their title, counts or
        // tags.
        return identifier.equals(book.identifier) && language.equals(book.language);

    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, as 31 × hash(identifier) + hash(language), so
        // equal books get equal hashes.
        int result = identifier.hashCode();
        result = 31 * result + language.hashCode();
        return result;
    }

    public static class Builder {
        /**
         * Every setter writes to this one instance, and build returns it rather than a copy, so
         * setter calls after build still change that book.
         */
        private Book book = new Book();

        public Builder setIdentifier(String identifier) {
            book.identifier = identifier;
            return this;
        }

        public Builder setTitle(String title) {
            book.title = title;
            return this;
        }

        public Builder setAuthor(Author author) {
            book.author = author;
            return this;
        }

        public Builder setLanguage(String language) {
            book.language = language;
            return this;
        }

        public Builder setSummary(String summary) {
            book.summary = summary;
            return this;
        }

        public Builder setImage(String image) {
            book.coverImage = image;
            return this;
        }

        public Builder setBookStyle(String bookStyle) {
            book.bookStyle = bookStyle;
            return this;
        }

        public Builder setContentCount(int count) {
            book.contentCount = count;
            return this;
        }

        public Builder setUnreadCount(int count) {
            book.unreadCount = count;
            return this;
        }

        public Builder setIsUnread(boolean isUnread) {
            book.isUnread = isUnread;
            return this;
        }

        public Book build() {
            // A null or empty style becomes "default"; for example, setBookStyle("") yields
            // "default".
            if (TextUtils.isEmpty(book.getBookStyle())) {
                book.bookStyle = "default";
            }
            return book;
        }
    }

}
