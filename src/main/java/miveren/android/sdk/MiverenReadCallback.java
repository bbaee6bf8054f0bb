package miveren.android.sdk;

import android.support.v4.app.FragmentActivity;

/**
 * ReadCallback that can be implemented by user to block
 * the reading process.
 */

public interface MiverenReadCallback {

    /**
     * MiverenReadCallback that gets called before reading a book.
     *
     * @param activity Activity for user to present an UI to stop reading this book.
     * @return
     *  - return true to stop opening a book.
     *  - return false to allow opening a book.
     */
    boolean onRead(FragmentActivity activity);
}
