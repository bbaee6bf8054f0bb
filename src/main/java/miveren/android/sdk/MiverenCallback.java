package miveren.android.sdk;

import miveren.android.sdk.models.Book;

/**
 * Callback that can be implemented by user to get notification
 * about Miveren SDK initialization and book reading.
 */

public interface MiverenCallback {

    /**
     * This method will be called when the sdk initialization is finished.
     */
    void onFinishInitialization();

    /**
     * This method will be called when a book is read.
     * @param book Book that user has read.
     */
    void onStartReading(Book book);

    /**
     * This method will be called when a book is dismissed.
     * @param book Book that user has dismissed.
     */
    void onDismissBook(Book book);

    /**
     * This method will be called when a book reading fails.
     * @param bookIdentifier Book Identifier.
     * @param exception Failed reason.
     */
    void onFailReading(String bookIdentifier, Exception exception);
}
