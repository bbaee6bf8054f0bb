/*
 * Keeps a local SQLite store of books, authors, numbered book contents, per-book reading history
 * and tags, and turns its rows back into Book, Author and Content objects. The single instance
 * from getInstance opens a writable and a readable handle when it is built, and every read or
 * write method goes through those fields; each method returns null or does nothing when its handle
 * is null. A book is keyed by identifier plus language, and that pair links the content, history
 * and tag-map rows. Book reads left-join history to work out unread state and then run one query
 * per book to attach tag names. Dialogue text passes through the encryptor when stored and again
 * when read.
 */
package miveren.android.sdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import miveren.android.sdk.models.Author;
import miveren.android.sdk.models.Book;
import miveren.android.sdk.models.Content;

/**
 * Extends SQLiteOpenHelper, so the framework runs onCreate the first time the named database is
 * opened and tables are created before any query here.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "miveren";

    // Table book columns
    private static final String TABLE_BOOK = "book";
    /**
     * The book identifier and language together form the book primary key, and these same two
     * column names are reused in the content, history and tag_map tables to point back at a book.
     */
    private static final String KEY_BOOK_ID = "book_id";
    private static final String KEY_BOOK_LANGUAGE = "language";
    private static final String KEY_BOOK_TITLE = "title";
    /**
     * Also the primary key of the author table; cursorToBook reads it from a book row and looks
     * the author up with a second query.
     */
    private static final String KEY_AUTHOR_ID = "author_id";
    private static final String KEY_BOOK_SUMMARY = "summary";
    private static final String KEY_BOOK_COVER = "book_cover";
    private static final String KEY_BOOK_STYLE = "book_style";
    /**
     * insertBooks does not set this column; insertContents writes it after storing a book's
     * contents.
     */
    private static final String KEY_BOOK_CONTENT_COUNT = "content_count";

    // Table author columns
    private static final String TABLE_AUTHOR = "author";
    private static final String KEY_AUTHOR_NAME = "name";
    private static final String KEY_AUTHOR_ICON = "icon";
    private static final String KEY_AUTHOR_DESC = "description";

    // Table content columns
    private static final String TABLE_CONTENT = "content";
    /**
     * Integer position of a content row within one book and language; getContents orders by it and
     * the history table stores the id passed to updateHistory.
     */
    private static final String KEY_CONTENT_ID = "content_id";
    private static final String KEY_CONTENT_ROLE = "role";
    private static final String KEY_CONTENT_ICON = "role_icon";
    /**
     * Holds the encryptor's output rather than the text given to insertContents.
     */
    private static final String KEY_CONTENT_DIALOGUE = "dialogue";
    private static final String KEY_CONTENT_MEDIA_TYPE = "media_type";
    private static final String KEY_CONTENT_MEDIA_SOURCE = "media_source";
    private static final String KEY_CONTENT_STYLE = "content_style";

    // Table book history columns
    private static final String TABLE_HISTORY = "history";
    /**
     * Comes back null from the left join when a book has no history row, which cursorToBook treats
     * as unread.
     */
    private static final String KEY_BOOK_UNREAD_COUNT = "unread_count";
    /**
     * Unix seconds: the column default uses strftime('%s','now'), and updateHistory divides
     * milliseconds by 1000, so both writers use the same unit.
     */
    private static final String KEY_BOOK_LAST_READ_DATE = "last_read_date";

    private static final String TABLE_TAG = "tag";
    private static final String KEY_TAG_ID = "tag_id";
    /**
     * Tag names are UNIQUE, which is what makes the CONFLICT_IGNORE insert in insertBooks return
     * -1 for a name that is already stored.
     */
    private static final String KEY_TAG_NAME = "tag_name";

    /**
     * Links a book identifier and language pair to tag ids, at most one row per pair and tag.
     */
    private static final String TABLE_TAG_MAP = "tag_map";

    /**
     * Created lazily inside the synchronized getInstance and shared by every caller afterwards.
     */
    private static DatabaseHelper sInstance;
    /**
     * Both handles are opened once in the constructor and kept; the methods check them for null
     * and do not reopen them.
     */
    private SQLiteDatabase writableDatabase;
    private SQLiteDatabase readableDatabase;

    /**
     * Built from the key given to the first getInstance call and used only for the dialogue
     * column.
     */
    private AESEncryptor encryptor;

    /**
     * Only the first call's context and key take effect; later calls return the existing instance
     * and ignore their arguments, so passing a different key later does not change the encryptor.
     * The application context is kept so the long-lived instance does not hold on to a
     * shorter-lived context.
     */
    public static synchronized DatabaseHelper getInstance(Context context, String key) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext(), key);
        }
        return sInstance;
    }

    /**
     * Opening the database here is what runs onCreate on first use, so all six tables exist before
     * any other method is called.
     */
    private DatabaseHelper(Context context, String key) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        writableDatabase = this.getWritableDatabase();
        readableDatabase = this.getReadableDatabase();

        encryptor = new AESEncryptor(key);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key lets one book identifier be stored once per language, e.g. ('b1','en')
        // and ('b1','fr') are separate rows.
        String createBookTable = "create table if not exists " + TABLE_BOOK + " (" +
                KEY_BOOK_ID + " text, " +
                KEY_BOOK_LANGUAGE + " text, " +
                KEY_BOOK_TITLE + " text, " +
                KEY_AUTHOR_ID + " text, " +
                KEY_BOOK_SUMMARY + " text, " +
                KEY_BOOK_COVER + " text, " +
                KEY_BOOK_STYLE + " text, " +
                KEY_BOOK_CONTENT_COUNT + " integer, " +
                "PRIMARY KEY (" + KEY_BOOK_ID + ", " + KEY_BOOK_LANGUAGE + "))";
        String createAuthorTable = "create table if not exists " + TABLE_AUTHOR + " (" +
                KEY_AUTHOR_ID + " text, " +
                KEY_AUTHOR_NAME + " text, " +
                KEY_AUTHOR_ICON + " text, " +
                KEY_AUTHOR_DESC + " text, " +
                "PRIMARY KEY (" + KEY_AUTHOR_ID + "))";
        // The key includes content_id, so a book and language hold at most one row per content id,
        // and insertContents with CONFLICT_REPLACE overwrites a row that repeats an id.
        String createContentTable = "create table if not exists " + TABLE_CONTENT + " (" +
                KEY_CONTENT_ID + " integer, " +
                KEY_BOOK_ID + " text, " +
                KEY_BOOK_LANGUAGE + " text, " +
                KEY_CONTENT_ROLE + " text, " +
                KEY_CONTENT_ICON + " text, " +
                KEY_CONTENT_DIALOGUE + " text, " +
                KEY_CONTENT_MEDIA_TYPE + " text, " +
                KEY_CONTENT_MEDIA_SOURCE + " text, " +
                KEY_CONTENT_STYLE + " text, " +
                "PRIMARY KEY (" + KEY_BOOK_ID + ", " + KEY_BOOK_LANGUAGE + ", " + KEY_CONTENT_ID + "), " +
                "FOREIGN KEY(" + KEY_BOOK_ID + ", " + KEY_BOOK_LANGUAGE + ") " +
                "REFERENCES " + TABLE_BOOK + "(" + KEY_BOOK_ID + ", " + KEY_BOOK_LANGUAGE + "))";
        // One history row per book and language; last_read_date falls back to the current Unix
        // time when an insert gives no value.
        String createHistoryTable = "create table if not exists " + TABLE_HISTORY + " (" +
                KEY_BOOK_ID + " text, " +
                KEY_BOOK_LANGUAGE + " text, " +
                KEY_CONTENT_ID + " integer, " +
                KEY_BOOK_UNREAD_COUNT + " integer, " +
                KEY_BOOK_LAST_READ_DATE + " integer not null default (strftime('%s','now')), " +
                "PRIMARY KEY (" + KEY_BOOK_ID + ", " + KEY_BOOK_LANGUAGE + "), " +
                "FOREIGN KEY(" + KEY_BOOK_ID + ", " + KEY_BOOK_LANGUAGE + ") " +
                "REFERENCES " + TABLE_BOOK + "(" + KEY_BOOK_ID + ", " + KEY_BOOK_LANGUAGE + "))";

        // tag_id is a single integer primary key, so SQLite assigns it on insert and
        // insertWithOnConflict returns it as the row id.
        String createTagTable = "create table if not exists " + TABLE_TAG + " (" +
                KEY_TAG_ID + " integer, " +
                KEY_TAG_NAME + " text UNIQUE, " +
                "PRIMARY KEY (" + KEY_TAG_ID + "))";

        String createTagMapTable = "create table if not exists " + TABLE_TAG_MAP + " (" +
                KEY_BOOK_ID + " text, " +
                KEY_BOOK_LANGUAGE + " text, " +
                KEY_TAG_ID + " integer, " +
                "PRIMARY KEY (" + KEY_BOOK_ID + ", " + KEY_BOOK_LANGUAGE + ", " + KEY_TAG_ID + "), " +
                "FOREIGN KEY(" + KEY_TAG_ID + ") REFERENCES " + TABLE_TAG + "(" + KEY_TAG_ID + "))";

        db.execSQL(createBookTable);
        db.execSQL(createAuthorTable);
        db.execSQL(createContentTable);
        db.execSQL(createHistoryTable);
        db.execSQL(createTagTable);
        db.execSQL(createTagMapTable);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns null only when the readable handle is null. If a query fails, the error is logged
     * and the list built so far is returned, which may be empty or partial.
     */
    public List<Book> getAllBooks() {
        List<Book> books = null;

        if (readableDatabase != null) {
            books = new ArrayList<Book>();

            // The left join keeps books that have no history row; for such a book, e.g.
            // ('b1','en') never opened, unread_count comes back NULL.
            String booksSelectQuery = String.format(
                    "select %s.*, %s.%s from %s left join %s using (%s, %s)",
                    TABLE_BOOK,
                    TABLE_HISTORY, KEY_BOOK_UNREAD_COUNT,
                    TABLE_BOOK, TABLE_HISTORY, KEY_BOOK_ID, KEY_BOOK_LANGUAGE);
            Cursor cur = null;

            try {
                cur = readableDatabase.rawQuery(booksSelectQuery, null);

                if (cur.moveToFirst()) {
                    do {
                        // cursorToBook runs a separate author query for every row read here.
                        Book book = cursorToBook(cur);
                        books.add(book);
                    } while (cur.moveToNext());
                }
                // Tags are attached only after all book rows are read, with one extra query per
                // book.
                addTags(books);
            } catch (Exception e) {
                Log.e("MIVEREN", "Failed to get all books from db.", e);
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        }

        return books;
    }

    /**
     * Same result shape as getAllBooks, sorted by last read time newest first. Books without
     * history have a NULL last_read_date, and SQLite sorts NULL below every value, so in
     * descending order never-read books come after read ones.
     */
    public List<Book> getAllBooksOrderByLastRead() {
        List<Book> books = null;

        if (readableDatabase != null) {
            books = new ArrayList<Book>();

            String booksSelectQuery = String.format(
                    "select %s.*, %s.%s, %s.%s from %s left join %s using (%s, %s) order by %s desc",
                    TABLE_BOOK,
                    TABLE_HISTORY, KEY_BOOK_UNREAD_COUNT, TABLE_HISTORY, KEY_BOOK_LAST_READ_DATE,
                    TABLE_BOOK, TABLE_HISTORY, KEY_BOOK_ID, KEY_BOOK_LANGUAGE,
                    KEY_BOOK_LAST_READ_DATE);
            Cursor cur = null;

            try {
                cur = readableDatabase.rawQuery(booksSelectQuery, null);

                if (cur.moveToFirst()) {
                    do {
                        Book book = cursorToBook(cur);
                        books.add(book);
                    } while (cur.moveToNext());
                }

                addTags(books);
            } catch (Exception e) {
                Log.e("MIVEREN", "Failed to get all book order by last read date from db.", e);
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        }

        return books;
    }

    /**
     * Does not check readableDatabase or catch exceptions; its callers check the handle first and
     * catch what it throws. Each cursor is closed in finally even when reading it fails.
     */
    private void addTags(List<Book> books) {
        // Joins tag_map to tag by tag_id to turn the ids mapped to one book and language into
        // names.
        String tagsSelectQuery = String.format(
                "select %s.%s from %s join %s using (%s) where %s=? and %s=?",
                TABLE_TAG, KEY_TAG_NAME, TABLE_TAG_MAP, TABLE_TAG, KEY_TAG_ID,
                KEY_BOOK_ID, KEY_BOOK_LANGUAGE);
        for (Book book : books) {
            Cursor cur = readableDatabase.rawQuery(tagsSelectQuery, new String[] {
                    book.getIdentifier(), book.getLanguage() });
            try {
                if (cur.moveToFirst()) {
                    do {
                        book.addTag(cur.getString(cur.getColumnIndex(KEY_TAG_NAME)));
                    } while (cur.moveToNext());
                }
            } finally {
                cur.close();
            }
        }
    }

    /**
     * Returns null when the handle is null, when no row matches, or when the lookup query fails
     * before a row is read; a failure while adding tags still returns the book.
     */
    public Book getBook(String bookId, String language) {
        Book book = null;

        if (readableDatabase != null) {
            // Columns in the where clause are qualified with the book table because the history
            // table has columns of the same names.
            String bookSelectQuery = String.format("select %s.*, %s.%s from %s " +
                            "left join %s using (%s, %s) " +
                            "where %s.%s = ? and %s.%s = ?",
                    TABLE_BOOK,
                    TABLE_HISTORY, KEY_BOOK_UNREAD_COUNT,
                    TABLE_BOOK,
                    TABLE_HISTORY, KEY_BOOK_ID, KEY_BOOK_LANGUAGE,
                    TABLE_BOOK, KEY_BOOK_ID,
                    TABLE_BOOK, KEY_BOOK_LANGUAGE);
            Cursor cur = null;

            try {
                cur = readableDatabase.rawQuery(bookSelectQuery, new String[] { bookId, language });
                if (cur.moveToFirst()) {
                    book = cursorToBook(cur);
                    // singletonList gives addTags the one-element list it iterates, and tags are
                    // added to this same Book object.
                    addTags(Collections.singletonList(book));
                }
            } catch (Exception e) {
                Log.e("MIVEREN", "Failed to get book from db. BookID:" + bookId, e);
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        }

        return book;
    }

    /**
     * Returns every author row in no specified order. Null only when the handle is null; after a
     * logged query error the list may be empty or partial.
     */
    public List<Author> getAuthors() {
        List<Author> authors = null;

        if (readableDatabase != null) {
            authors = new ArrayList<Author>();

            String authorsSelectQuery = String.format("select * from %s", TABLE_AUTHOR);
            Cursor cur = null;

            try {
                cur = readableDatabase.rawQuery(authorsSelectQuery, null);

                if (cur.moveToFirst()) {
                    do {
                        Author author = cursorToAuthor(cur);
                        authors.add(author);
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
                Log.e("MIVEREN", "Failed to get all authors from db.", e);
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        }

        return authors;
    }

    /**
     * Called by cursorToBook for each book row, so a book whose author id has no matching row gets
     * a null author.
     */
    public Author getAuthor(String authorId) {
        Author author = null;

        if (readableDatabase != null) {
            String authorSelectQuery = String.format("select * from %s where %s = ?",
                    TABLE_AUTHOR,
                    KEY_AUTHOR_ID);
            Cursor cur = null;

            try {
                cur = readableDatabase.rawQuery(authorSelectQuery, new String[] { authorId });
                if (cur.moveToFirst()) {
                    author = cursorToAuthor(cur);
                }
            } catch (Exception e) {
                Log.e("MIVEREN", "Failed to get author from db. AuthorID:" + authorId, e);
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        }

        return author;
    }

    /**
     * Rows come back ordered by content_id. The column has integer affinity, so ids given as text
     * '2' and '10' are stored as numbers and sorted 2 then 10, not in text order. Null only when
     * the handle is null.
     */
    List<Content> getContents(String bookId, String language) {
        List<Content> contents = null;

        if (readableDatabase != null) {
            String contentsSelectQuery = String.format("select * from %s where %s = ? and %s = ? order by %s",
                    TABLE_CONTENT,
                    KEY_BOOK_ID,
                    KEY_BOOK_LANGUAGE,
                    KEY_CONTENT_ID);
            Cursor cur = null;
            contents = new ArrayList<Content>();

            try {
                cur = readableDatabase.rawQuery(contentsSelectQuery, new String[] {
                        bookId, language });
                if (cur.moveToFirst()) {
                    do {
                        Content content = cursorToContent(cur);
                        contents.add(content);
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
                Log.e("MIVEREN", "Failed to get contents from db. BookID:" + bookId, e);
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        }

        return contents;
    }

    /**
     * For each input book, in the same order, adds the content_id from its history row, or 0 when
     * it has no row or its query fails. Example: books A with history id 5 and B with none give
     * [5, 0]. Null only when the handle is null.
     */
    public List<Integer> getHistory(List<Book> books) {
        List<Integer> history = new ArrayList<Integer>(books.size());

        if (readableDatabase == null) {
            history = null;
        } else {
            try {
                for (Book book : books) {
                    // 0 is the value kept when no history row exists or the lookup fails.
                    Integer contentId = 0;

                    String historySelectQuery = String.format("select %s from %s where %s = ? and %s = ?",
                            KEY_CONTENT_ID,
                            TABLE_HISTORY,
                            KEY_BOOK_ID,
                            KEY_BOOK_LANGUAGE);
                    Cursor cur = null;

                    try {
                        cur = readableDatabase.rawQuery(historySelectQuery,
                                new String[] { book.getIdentifier(), book.getLanguage() });
                        if (cur.moveToFirst()) {
                            contentId = cur.getInt(cur.getColumnIndex(KEY_CONTENT_ID));
                        }
                    } catch (Exception e) {
                        Log.e("MIVEREN", "Failed to get read history from db. BookID:" + book.getIdentifier(), e);
                    } finally {
                        if (cur != null && !cur.isClosed()) {
                            cur.close();
                        }
                    }

                    history.add(contentId);
                }
            } catch (Exception e) {
                Log.e("MIVEREN", "Failed to get read history from db.", e);
            }
        }

        return history;
    }

    /**
     * Returns every stored tag name in no fixed order; null only when the handle is null.
     */
    public Set<String> getTags() {
        Set<String> tags = null;

        if (readableDatabase != null) {
            tags = new HashSet<String>();

            String tagsSelectQuery = String.format("select %s from %s", KEY_TAG_NAME, TABLE_TAG);
            Cursor cur = null;

            try {
                cur = readableDatabase.rawQuery(tagsSelectQuery, null);

                if (cur.moveToFirst()) {
                    do {
                        tags.add(cur.getString(cur.getColumnIndex(KEY_TAG_NAME)));
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {
                Log.e("MIVEREN", "Failed to get all tags from db.", e);
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        }

        return tags;
    }

    /**
     * Needs a cursor from one of the book queries, which carry unread_count from the history join
     * alongside the book columns.
     */
    private Book cursorToBook(Cursor cursor) {
        Book.Builder bookBuilder = new Book.Builder();
        bookBuilder.setIdentifier(cursor.getString(cursor.getColumnIndex(KEY_BOOK_ID)));
        bookBuilder.setTitle(cursor.getString(cursor.getColumnIndex(KEY_BOOK_TITLE)));
        String authorId = cursor.getString(cursor.getColumnIndex(KEY_AUTHOR_ID));
        Author author = getAuthor(authorId);
        bookBuilder.setAuthor(author);
        bookBuilder.setLanguage(cursor.getString(cursor.getColumnIndex(KEY_BOOK_LANGUAGE)));
        bookBuilder.setSummary(cursor.getString(cursor.getColumnIndex(KEY_BOOK_SUMMARY)));
        bookBuilder.setImage(cursor.getString(cursor.getColumnIndex(KEY_BOOK_COVER)));
        bookBuilder.setContentCount(cursor.getInt(cursor.getColumnIndex(KEY_BOOK_CONTENT_COUNT)));
        // A null unread_count means no history row: the book is unread and its unread count is its
        // whole content_count. Example: content_count 12 with no history gives unread with 12; a
        // history row holding 3 gives not unread with 3.
        if (cursor.isNull(cursor.getColumnIndex(KEY_BOOK_UNREAD_COUNT))) {
            bookBuilder.setIsUnread(true);
            bookBuilder.setUnreadCount(cursor.getInt(cursor.getColumnIndex(KEY_BOOK_CONTENT_COUNT)));
        } else {
            bookBuilder.setIsUnread(false);
            bookBuilder.setUnreadCount(cursor.getInt(cursor.getColumnIndex(KEY_BOOK_UNREAD_COUNT)));
        }
        bookBuilder.setBookStyle(cursor.getString(cursor.getColumnIndex(KEY_BOOK_STYLE)));
        return bookBuilder.build();
    }

    /**
     * Icon and description left empty by insertAuthors are stored as NULL and read back here as
     * null strings.
     */
    private Author cursorToAuthor(Cursor cursor) {
        Author.Builder authorBuilder = new Author.Builder();
        authorBuilder.setIdentifier(cursor.getString(cursor.getColumnIndex(KEY_AUTHOR_ID)));
        authorBuilder.setName(cursor.getString(cursor.getColumnIndex(KEY_AUTHOR_NAME)));
        authorBuilder.setIcon(cursor.getString(cursor.getColumnIndex(KEY_AUTHOR_ICON)));
        authorBuilder.setDescription(cursor.getString(cursor.getColumnIndex(KEY_AUTHOR_DESC)));
        return authorBuilder.build();
    }

    /**
     * Reverses the encryption done in insertContents for the dialogue column; a row inserted with
     * an empty dialogue has a NULL column, and that null is what decrypt receives.
     */
    private Content cursorToContent(Cursor cursor) {
        Content.Builder contentBuilder = new Content.Builder();
        contentBuilder.setIdentifier(cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_ID)));
        contentBuilder.setBookId(cursor.getString(cursor.getColumnIndex(KEY_BOOK_ID)));
        contentBuilder.setLanguage(cursor.getString(cursor.getColumnIndex(KEY_BOOK_LANGUAGE)));
        contentBuilder.setRole(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_ROLE)));
        contentBuilder.setIcon(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_ICON)));
        contentBuilder.setDialogue(encryptor.decrypt(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_DIALOGUE))));
        contentBuilder.setMediaSource(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_MEDIA_SOURCE)));
        contentBuilder.setContentStyle(cursor.getString(cursor.getColumnIndex(KEY_CONTENT_STYLE)));
        return contentBuilder.build();
    }

    /**
     * Each array is positional: 0 id, 1 language, 2 title, 3 author id, 4 summary, 5 cover, 6
     * style, 7 tag names joined by ';'. The whole batch runs in one transaction, so an exception
     * rolls back every row of it and is logged, not thrown.
     */
    public void insertBooks(List<String[]> books) {
        if (writableDatabase != null) {
            writableDatabase.beginTransaction();

            try {
                for (String[] book : books) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_BOOK_ID, book[0]); // String bookId
                    values.put(KEY_BOOK_LANGUAGE, book[1]); // String language
                    values.put(KEY_BOOK_TITLE, book[2]); // String title
                    values.put(KEY_AUTHOR_ID, book[3]); // String author ID
                    // An empty summary, cover or style leaves that column NULL.
                    insertIfNotEmpty(values, KEY_BOOK_SUMMARY, book[4]); // String summary
                    insertIfNotEmpty(values, KEY_BOOK_COVER, book[5]); // String book cover
                    insertIfNotEmpty(values, KEY_BOOK_STYLE, book[6]); // String book style
                    // REPLACE deletes and re-inserts a book with the same id and language, so
                    // columns not given here, such as content_count, go back to NULL until
                    // insertContents runs again.
                    writableDatabase.insertWithOnConflict(TABLE_BOOK, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                    // An empty tag field skips tagging; 'a;b' gives the tags 'a' and 'b'.
                    if (!"".equals(book[7])) {
                        String[] tags = book[7].split(";");
                        for (String tag : tags) {
                            values = new ContentValues();
                            values.put(KEY_TAG_NAME, tag); // String tag
                            // For a new name this returns the new tag_id; for an existing name the
                            // UNIQUE constraint makes it return -1 without adding a row.
                            long tagId = writableDatabase.insertWithOnConflict(TABLE_TAG, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                            // Looks the existing id up by name so the book can still be mapped to
                            // that tag.
                            if (tagId == -1) {
                                String allTagQuery = String.format("%s=?", KEY_TAG_NAME);
                                Cursor c = writableDatabase.query(TABLE_TAG,
                                        new String[] { KEY_TAG_ID },
                                        allTagQuery,
                                        new String[] { tag },
                                        null,
                                        null,
                                        null);
                                if (c.moveToFirst()) {
                                    tagId = c.getLong(c.getColumnIndex(KEY_TAG_ID));
                                }
                                c.close();
                            }

                            // tagId stays -1 only if the name was neither inserted nor found, and
                            // then no mapping is written.
                            if (tagId != -1) {
                                values = new ContentValues();
                                values.put(KEY_BOOK_ID, book[0]); // String bookId
                                values.put(KEY_BOOK_LANGUAGE, book[1]); // String language
                                values.put(KEY_TAG_ID, tagId); // long tagId
                                // Ignoring conflicts lets a re-import that repeats a book and tag
                                // pair go on without failing.
                                writableDatabase.insertWithOnConflict(TABLE_TAG_MAP, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                            }
                        }
                    }
                }
                writableDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("MIVEREN", "Failed to insert books into db.", e);
            } finally {
                writableDatabase.endTransaction();
            }
        }
    }

    /**
     * Each array is positional: 0 id, 1 name, 2 icon, 3 description. The batch runs in one
     * transaction and REPLACE overwrites an author with the same id; on an exception all rows roll
     * back and the error is logged.
     */
    public void insertAuthors(List<String[]> authors) {
        if (writableDatabase != null) {
            writableDatabase.beginTransaction();

            try {
                for (String[] author : authors) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_AUTHOR_ID, author[0]); // String authorId
                    values.put(KEY_AUTHOR_NAME, author[1]); // String name
                    insertIfNotEmpty(values, KEY_AUTHOR_ICON, author[2]); // String icon
                    insertIfNotEmpty(values, KEY_AUTHOR_DESC, author[3]); // String description
                    writableDatabase.insertWithOnConflict(TABLE_AUTHOR, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                writableDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("MIVEREN", "Failed to insert authors into db.", e);
            } finally {
                writableDatabase.endTransaction();
            }
        }
    }

    /**
     * Each array is positional: 0 content id, 1 role, 2 role icon, 3 dialogue, 4 media type, 5
     * media source, 6 style. Entries with an empty id, or with both dialogue and media type empty,
     * are skipped and not counted. After the loop the book's content_count is set to the number of
     * entries kept.
     */
    void insertContents(String bookId, String language, List<String[]> contents) {
        if (writableDatabase != null) {
            writableDatabase.beginTransaction();

            try {
                int ignoreCount = 0;
                for (String[] content : contents) {
                    if (content[0].isEmpty() || (content[3].isEmpty() && content[4].isEmpty())) {
                        ignoreCount++;
                        continue; // Ignore if no id or content
                    }
                    ContentValues values = new ContentValues();
                    values.put(KEY_CONTENT_ID, content[0]); // String contentId
                    values.put(KEY_BOOK_ID, bookId); // String bookId
                    values.put(KEY_BOOK_LANGUAGE, language); // String language
                    insertIfNotEmpty(values, KEY_CONTENT_ROLE, content[1]); // String role
                    insertIfNotEmpty(values, KEY_CONTENT_ICON, content[2]); // String roleIcon
                    // Only a non-empty dialogue is encrypted; an empty one leaves the column NULL.
                    if (!"".equals(content[3])) {
                        values.put(KEY_CONTENT_DIALOGUE, encryptor.encrypt(content[3])); // String dialogue
                    }
                    insertIfNotEmpty(values, KEY_CONTENT_MEDIA_TYPE, content[4]); // String mediaType
                    insertIfNotEmpty(values, KEY_CONTENT_MEDIA_SOURCE, content[5]); // String mediaSource
                    insertIfNotEmpty(values, KEY_CONTENT_STYLE, content[6]); // String contentStyle
                    writableDatabase.insertWithOnConflict(TABLE_CONTENT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }

                ContentValues values = new ContentValues();
                // Example: 10 entries with 2 skipped set content_count to 8.
                values.put(KEY_BOOK_CONTENT_COUNT, contents.size() - ignoreCount); // int contentCount
                // Runs in the same transaction, so the count and the content rows commit or roll
                // back together; if no book row matches, nothing is updated.
                writableDatabase.update(TABLE_BOOK, values, "book_id = ? and language = ?", new String[] { bookId, language });
                writableDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("MIVEREN", "Failed to insert contents into db.", e);
            } finally {
                writableDatabase.endTransaction();
            }
        }
    }

    /**
     * Only the empty string is skipped; a null value is still put, which also stores NULL.
     */
    private void insertIfNotEmpty(ContentValues values, String key, String value) {
        if (!"".equals(value)) {
            values.put(key, value);
        }
    }

    /**
     * Saves contentId, the current time in seconds and an unread count equal to the book's content
     * count minus count, floored at 0. Example: content count 12 and count 5 give 7; count 15
     * gives 0. Tries an insert first, and when a row for the book and language already exists the
     * insert returns -1 and the same values are written by update.
     */
    public void updateHistory(Book book, int contentId, int count) {
        if (writableDatabase != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(KEY_BOOK_ID, book.getIdentifier()); // String bookId
                values.put(KEY_BOOK_LANGUAGE, book.getLanguage()); // String language
                values.put(KEY_CONTENT_ID, contentId); // int contentId
                // Divided by 1000 to match the seconds unit of the column default.
                long lastDate = new Date().getTime() / 1000;
                values.put(KEY_BOOK_LAST_READ_DATE, lastDate); // long timestamp
                values.put(KEY_BOOK_UNREAD_COUNT, Math.max(book.getContentCount() - count, 0)); // int unreadCount
                long ret = writableDatabase.insertWithOnConflict(TABLE_HISTORY, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (ret == -1) {
                    writableDatabase.update(TABLE_HISTORY, values, "book_id = ? and language = ?", new String[] { book.getIdentifier(), book.getLanguage() });
                }
            } catch (Exception e) {
                Log.e("MIVEREN", "Failed to update read history into db. BookID:" + book.getIdentifier(), e);
            }
        }
    }

    /**
     * Removes every author row; a failure is logged, not thrown.
     */
    public void deleteAllAuthors() {
        if (writableDatabase != null) {
            try {
                writableDatabase.delete(TABLE_AUTHOR, null, null);
            } catch (Exception e) {
                Log.e("MIVEREN", "Failed to delete authors table.", e);
            }
        }
    }

    /**
     * Clears only the book table; content, history, tag and tag_map rows are left in place.
     */
    public void deleteAllBooks() {
        if (writableDatabase != null) {
            try {
                writableDatabase.delete(TABLE_BOOK, null, null);
            } catch (Exception e) {
                Log.e("MIVEREN", "Failed to delete books and book style table.", e);
            }
        }
    }

    /**
     * Removes every content row for all books; a failure is logged, not thrown.
     */
    public void deleteAllContents() {
        if (writableDatabase != null) {
            try {
                writableDatabase.delete(TABLE_CONTENT, null, null);
            } catch (Exception e) {
                Log.e("MIVEREN", "Failed to delete contents table.", e);
            }
        }
    }

    /**
     * Closes the helper's own database first, then each kept handle that still reports itself
     * open.
     */
    @Override
    public synchronized void close() {
        super.close();
        if (readableDatabase != null && readableDatabase.isOpen()) {
            readableDatabase.close();
        }
        if (writableDatabase != null && writableDatabase.isOpen()) {
            writableDatabase.close();
        }
    }
}
