/*
 * Checks that initialization reads the encrypted author and book assets, with their tags, and
 * stores the assets version, so a second start finds the data already there and imports nothing.
 * initialize() is shared with the other tests: it creates Whatsbooks with a key, adds a callback
 * that records onFinishInitialization, and then idles the main looper until that callback has run.
 */
package miveren.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import galnofen.android.DefaultAppConfig;

import java.util.ArrayList;
import java.util.List;

import miveren.android.sdk.impl.MiverenInternal;
import miveren.android.sdk.models.Author;
import miveren.android.sdk.models.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WhatsbooksImportTest {

    /**
     * The real app secret is shared with ReadActivityTest so that both tests decrypt the same
     * assets.
     */
    static final String SECRET = new DefaultAppConfig().getAppSecret();

    // Runs the main looper until the import task has reported.
    static void awaitInitialization(MiverenCallback[] done) throws InterruptedException {
        // The wait is at most 400 rounds of 25 ms, about 10 s plus idling time, before the
        // assertion fails.
        for (int i = 0; i < 400 && done[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue("initialization finished", done[0] != null);
    }

    static Whatsbooks initialize(String key) throws InterruptedException {
        // A one-element array lets the anonymous callback set a value that this method can read.
        final MiverenCallback[] done = new MiverenCallback[1];
        Whatsbooks wb = Whatsbooks.initialize(RuntimeEnvironment.getApplication(), key);
        wb.addCallback(new MiverenCallback() {
            @Override
            public void onFinishInitialization() {
                // Any non-null value marks the end. WhatsbooksWrongKeyTest also passes through
                // here, so this callback runs when the import fails as well.
                done[0] = this;
            }

            @Override
            public void onStartReading(Book book) {
            }

            @Override
            public void onDismissBook(Book book) {
            }

            @Override
            public void onFailReading(String bookId, Exception exception) {
            }
        });
        awaitInitialization(done);
        return wb;
    }

    @Test
    public void importsAuthorsAndBooksOncePerAssetsVersion() throws Exception {
        Whatsbooks wb = initialize(SECRET);
        assertTrue(wb.isReady());

        List<String> authors = new ArrayList<>();
        for (Author a : wb.getAuthors()) {
            // Each author becomes "id:name:icon", so one contains() check covers all three fields.
            authors.add(a.getIdentifier() + ":" + a.getName() + ":" + a.getIcon());
        }
        assertTrue(authors.contains("A1:Ada Lane:local://author_ada"));
        assertEquals(3, authors.size());
        assertEquals("陳小文", wb.getAuthor("A3").getName());

        List<Book> books = wb.getBooks();
        assertEquals(4, books.size());
        Book en1 = wb.getBook("EN1", "en");
        assertEquals("The Lighthouse", en1.getTitle());
        assertTrue(en1.getTags().contains("friends"));
        // The same book taken from getBooks() also has its tags, not only the one looked up by id.
        assertTrue(books.get(books.indexOf(en1)).getTags().contains("friends"));
        assertEquals("Ada Lane", en1.getAuthor().getName());
        assertEquals("sea", en1.getBookStyle());
        assertTrue(en1.isUnread());
        assertEquals("default", wb.getBook("EN3", "en").getBookStyle());
        // Books are looked up by id and language together, and EN1 has no zh-TW entry.
        assertNull(wb.getBook("EN1", "zh-TW"));

        List<Book> byLastRead = wb.getBooksOrderByLastRead();
        assertEquals(4, byLastRead.size());
        Book withTags = byLastRead.get(byLastRead.indexOf(en1));
        assertTrue(withTags.getTags().contains("friends"));
        assertTrue(wb.getTags().contains("城市"));
        assertEquals(5, wb.getTags().size());

        // The assets version is stored: a second start finds the data imported without importing again.
        ShadowLog.clear();
        // A second MiverenInternal is ready as soon as it is built, before the looper has run
        // anything.
        MiverenInternal second = new MiverenInternal(RuntimeEnvironment.getApplication(), SECRET);
        assertTrue(second.isReady());
        ShadowLooper.idleMainLooper();
        // No MIVEREN log entries after the looper has run is taken to mean that no import took
        // place.
        assertTrue(ShadowLog.getLogsForTag("MIVEREN").isEmpty());
        Context app = (Application) RuntimeEnvironment.getApplication();
        // The stored assets version is read back from the SDK's own shared preferences: "1".
        assertEquals("1", app.getSharedPreferences(app.getString(R.string.shared_pref_key), Context.MODE_PRIVATE)
                .getString(app.getString(R.string.shared_pref_assets_version), null));
    }
}
