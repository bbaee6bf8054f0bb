package miveren.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import miveren.android.sdk.impl.MiverenInternal;
import miveren.android.sdk.models.Author;
import miveren.android.sdk.models.Book;

/**
 * Public entry point, held as a single shared instance. Every method except initialize, isReady
 * and getInstance goes through wbInternal, which stays null until initialize runs, so calling them
 * earlier throws NullPointerException.
 */
public class Whatsbooks {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static Whatsbooks sharedInstance = new Whatsbooks();

    private AtomicBoolean isInitialized = new AtomicBoolean(false);

    // MiverenInternal does the actual work; this class delegates to it.
    private MiverenInternal wbInternal;

    /**
     * @param context Android context.
     * @param apiKey Your api key.
     * @return Whatsbooks instance.
     */
    public static synchronized Whatsbooks initialize(Context context, String apiKey) {
        // Only the first call builds MiverenInternal. Later calls return the same instance and
        // their context and apiKey are not used.
        if (sharedInstance.isInitialized.compareAndSet(false, true)) {
            sharedInstance.wbInternal = new MiverenInternal(context, apiKey);
        }

        return sharedInstance;
    }

    /**
     * Check if Whatsbooks is ready.
     * @return If Miveren SDK is initialized and is ready for use, then return true. If not, return false.
     */
    public boolean isReady() {
        // The flag is set before wbInternal is assigned, so wbInternal is checked for null as
        // well.
        return isInitialized.get() && wbInternal != null && wbInternal.isReady();
    }

    /**
     * @return Whatsbooks instance.
     */
    public static Whatsbooks getInstance() {
        return sharedInstance;
    }

    /**
     * @return Current registered books.
     */
    public List<Book> getBooks() {
        return wbInternal.getBooks();
    }

    /**
     * @return Books that have history, order by last read.
     */
    public List<Book> getBooksOrderByLastRead() {
        return wbInternal.getBooksOrderByLastRead();
    }

    /**
     * @param bookIdentifier Identifier of the book.
     * @param language Language specified.
     * @return Book that matches bookIdentifier and language. If not found, then return null.
     */
    public Book getBook(String bookIdentifier, String language) {
        return wbInternal.getBook(bookIdentifier, language);
    }

    /**
     * @return Authors details.
     */
    public List<Author> getAuthors() {
        return wbInternal.getAuthors();
    }

    /**
     * @param authorId Identifier of author.
     * @return Author that matches authorId. If not found, then return null.
     */
    public Author getAuthor(String authorId) {
        return wbInternal.getAuthor(authorId);
    }

    /**
     * @param books List of books
     * @return List of Integer that book history related to content Id. If not found, then return null.
     */
    List<Integer> getHistory(List<Book> books) {
        // Package-private for ReadActivity, which resumes at the first element.
        return wbInternal.getHistory(books);
    }

    /**
     * @return Set of all tags.
     */
    public Set<String> getTags() {
        return wbInternal.getTags();
    }

    /**
     * Update history of book.
     * @param book Book that needs to be updated.
     * @param historyContentId ContentId of book that needs to store in history field of book.
     * @param readCount Read count of book that needs to store in readCount field of book.
     */
    void updateHistory(Book book, int historyContentId, int readCount) {
        // Package-private for ReadActivity, which calls it from onPause.
        wbInternal.updateHistory(book, historyContentId, readCount);
    }

    /**
     * Open book in English.
     *
     * @param activity Activity that starts reading.
     * @param bookIdentifier Book identifier.
     */
    public void readBook(Activity activity, String bookIdentifier) {
        // The language defaults to "en".
        readBook(activity, bookIdentifier, "en");
    }

    /**
     * Open book with specific locale.
     *
     * @param activity Activity that starts reading.
     * @param bookIdentifier Book identifier.
     * @param language Language specified.
     */
    public void readBook(Activity activity, String bookIdentifier, String language) {
      // The nulls select the default next and disabled next button views.
      readBook(activity, bookIdentifier, language, null, null);
    }

    /**
     * Open book with specific locale and set custom next button view to read activity.
     *
     * @param activity Activity that starts reading.
     * @param bookIdentifier Book identifier.
     * @param language Language specified.
     * @param nextButtonView Customize next button view. If null, the default next button view will be used.
     * @param disabledNextButtonView Customize disabled next button view. If null, the default disabled next button view will be used.
     *
     */
    public void readBook(Activity activity, String bookIdentifier,
                         String language, View nextButtonView, View disabledNextButtonView) {

        wbInternal.readBook(activity, bookIdentifier, language, nextButtonView, disabledNextButtonView);
    }

    /**
     * @return Set of miveren callbacks.
     */
    public Set<MiverenCallback> getCallbacks() { return wbInternal.getCallbacks(); }

    /**
     * Append a callback to callback list.
     *
     * @param callback Callback implemented by users.
     */
    public void addCallback(MiverenCallback callback) {
        wbInternal.addCallback(callback);
    }

    /**
     * Initiate callback list. All previous previously added callbacks are removed.
     *
     * @param callback Callback implemented by users.
     */
    public void setCallback(MiverenCallback callback) {
        // Replaces the whole set, unlike addCallback, which appends.
        wbInternal.setCallback(callback);
    }

    /**
     * Remove a callback from callback list.
     *
     * @param callback Callback implemented by users.
     */
    public void removeCallback(MiverenCallback callback) {
        wbInternal.removeCallback(callback);
    }

    /**
     * @return Set of miveren read callbacks.
     */
    public Set<MiverenReadCallback> getReadCallbacks() { return wbInternal.getReadCallbacks(); }

    /**
     * Append a callback to read callback list.
     *
     * @param callback callback implemented by users.
     */
    public void addReadCallback(MiverenReadCallback callback) {
        wbInternal.addReadCallback(callback);
    }

    /**
     * Initiate callback list. All previous previously read added callbacks are removed.
     *
     * @param callback callback implemented by users.
     */
    public void setReadCallback(MiverenReadCallback callback) {
        // Replaces the whole set, unlike addReadCallback, which appends.
        wbInternal.setReadCallback(callback);
    }

    /**
     * Remove a read callback from read callback list.
     *
     * @param callback callback implemented by users.
     */
    public void removeReadCallback(MiverenReadCallback callback) {
        wbInternal.removeReadCallback(callback);
    }

    /**
     * Close reading book activity.
     */
    public void finish() {
        // ReadActivity registers itself with MiverenInternal in onCreate and provides finishSelf
        // for closing.
        wbInternal.finish();
    }

    /**
     * Package-private so ReadActivity can reach the database helper and style provider.
     */
    MiverenInternal getMiverenInternal() {
        return wbInternal;
    }

}
