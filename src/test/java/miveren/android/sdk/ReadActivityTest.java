/*
 * Reads the sample books through Whatsbooks.readBook and the ReadActivity it starts, and checks
 * them line by line. Each tap on the next button adds one line to the message list, and a read
 * callback that answers false makes a tap add nothing. Leaving a book keeps the position, and the
 * end of a book puts an end button in the next button's place. A missing or unknown book is
 * reported to onFailReading. open() builds the reader from the intent that readBook started and
 * waits for its loading view to go. lines() gives the list a size before rows are read. The
 * failures and allowRead fields link the callbacks to the test.
 */
package miveren.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import miveren.android.sdk.models.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {

    /**
     * Each entry is the book id with the exception's text appended, so a failure with no id begins
     * with "null", as the last assertion expects.
     */
    private final List<String> failures = new ArrayList<>();
    /**
     * The read callback returns this value; it is set to false around one tap to show that the tap
     * then adds no line.
     */
    private boolean allowRead = true;

    private ActivityController<ReadActivity> open(Activity from, String bookId) throws InterruptedException {
        return open(from, bookId, null, null);
    }

    /**
     * readBook starts the reader through the given activity. Robolectric only records that start,
     * so the reader is built from the recorded intent. The loop waits at most 200 rounds of 10 ms
     * for the loading view to be GONE. It does not fail if the view stays, so a later count
     * assertion shows that instead.
     */
    private ActivityController<ReadActivity> open(Activity from, String bookId, View next, View disabled) throws InterruptedException {
        Whatsbooks.getInstance().readBook(from, bookId, "en", next, disabled);
        Intent started = shadowOf(from).getNextStartedActivity();
        ActivityController<ReadActivity> reader = Robolectric.buildActivity(ReadActivity.class, started).setup();
        for (int i = 0; i < 200 && reader.get().findViewById(R.id.loading).getVisibility() != View.GONE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return reader;
    }

    private static ListView lines(ReadActivity reader) {
        // The list is measured exactly and laid out at 1080 by 20000 px before its rows are read.
        ListView list = (ListView) reader.findViewById(R.id.message_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    private static View line(ListView list, int position) {
        // A null view to reuse makes the adapter build a new row on every call.
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(ReadActivity reader) {
        reader.findViewById(R.id.next_button).performClick();
        // The main looper is idled so that the work posted by the click has run before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    // Reads to the end of the book; gives the button that then stands in the next button's place.
    private static View endButton(ReadActivity reader) {
        // The loop ends only when the next button has left the view hierarchy.
        while (reader.findViewById(R.id.next_button) != null) {
            tap(reader);
        }
        return ((android.view.ViewGroup) reader.findViewById(R.id.next_button_container)).getChildAt(0);
    }

    @Test
    public void readsLineByLineAndResumes() throws Exception {
        // The real app secret decrypts the assets, so the sample books are in the database before
        // any reader opens.
        Whatsbooks wb = WhatsbooksImportTest.initialize(WhatsbooksImportTest.SECRET);
        wb.addCallback(new MiverenCallback() {
            public void onFinishInitialization() {
            }

            public void onStartReading(Book book) {
            }

            public void onDismissBook(Book book) {
            }

            public void onFailReading(String bookId, Exception exception) {
                failures.add(bookId + exception);
            }
        });
        wb.setReadCallback(activity -> allowRead);
        Activity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        ActivityController<ReadActivity> reader = open(main, "EN1");
        ListView list = lines(reader.get());
        // Opening a book that has never been read shows only its first line.
        assertEquals(1, list.getCount());
        assertEquals("It was almost midnight when the phone buzzed.",
                ((TextView) line(list, 0).findViewById(R.id.text)).getText().toString());

        tap(reader.get());
        assertEquals(2, list.getCount());
        TextView name = (TextView) line(list, 1).findViewById(R.id.name);
        assertEquals("Mia", name.getText().toString());
        assertEquals(ContextCompat.getColor(main, R.color.characterColor1), name.getCurrentTextColor());

        allowRead = false;
        tap(reader.get());
        assertEquals(2, list.getCount());
        allowRead = true;

        tap(reader.get());
        tap(reader.get());
        CharSequence bold = ((TextView) line(list, 3).findViewById(R.id.text)).getText();
        assertEquals("The lighthouse is on again.", bold.toString());
        StyleSpan[] spans = ((Spanned) bold).getSpans(0, bold.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals("on", bold.subSequence(((Spanned) bold).getSpanStart(spans[0]), ((Spanned) bold).getSpanEnd(spans[0])).toString());
        assertEquals(ContextCompat.getColor(main, R.color.characterColor2),
                ((TextView) line(list, 2).findViewById(R.id.name)).getCurrentTextColor());

        for (int i = 0; i < 3; i++) {
            tap(reader.get());
        }
        assertEquals("Okay that is creepy \uD83D\uDE00", ((TextView) line(list, 6).findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, line(list, 5).findViewById(R.id.image).getVisibility());

        // Leaving saves the position; reopening shows every line up to it.
        reader.pause().stop().destroy();
        // Reopening after destroy shows all seven lines already read, so the position outlives the
        // activity.
        reader = open(main, "EN1");
        list = lines(reader.get());
        assertEquals(7, list.getCount());

        while (reader.get().findViewById(R.id.next_button) != null) {
            tap(reader.get());
        }
        // Reading to the end leaves 14 lines.
        assertEquals(14, list.getCount());
        // the default disabled button stands in the next button's place
        android.view.ViewGroup container = (android.view.ViewGroup) reader.get().findViewById(R.id.next_button_container);
        assertEquals(1, container.getChildCount());
        assertEquals(View.NO_ID, container.getChildAt(0).getId());
        reader.pause().stop().destroy();
        // Once a book has been read to the end, it has no unread lines left.
        assertEquals(0, wb.getBook("EN1", "en").getUnreadCount());
        assertEquals("[]", failures.toString());

        // trimSameRole: a line by the same role as the one before shows no name again
        View disabled = new View(main);
        // EN2 is opened with a next button inflated from the SDK's own layout and a bare View as
        // its end button.
        reader = open(main, "EN2", LayoutInflater.from(main).inflate(R.layout.default_next_button, null), disabled);
        for (int i = 0; i < 8; i++) {
            tap(reader.get());
        }
        list = lines(reader.get());
        assertEquals("Sam", ((TextView) line(list, 7).findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, line(list, 8).findViewById(R.id.name).getVisibility());

        // the caller's end button ends this book and, kept, the next one opened without buttons
        assertSame(disabled, endButton(reader.get()));
        reader.pause().stop().destroy();
        reader = open(main, "EN3");
        // EN3 is opened with no buttons, yet it ends with the View given for EN2, so that view is
        // kept from one open to the next.
        assertSame(disabled, endButton(reader.get()));
        reader.pause().stop().destroy();

        // An unknown id is reported at once and no reader is started. That gives the first entry
        // in failures.
        wb.readBook(main, "NOPE", "en", null, null);
        assertEquals(1, failures.size());
        assertNull(shadowOf(main).getNextStartedActivity());

        // a reader without its book, or with a book the database lacks, finishes and reports the failure
        Bundle notInDb = new Bundle();
        notInDb.putParcelable("book", new Book.Builder().setIdentifier("EN1").setLanguage("fr").build());
        for (Bundle bundle : new Bundle[] {new Bundle(), notInDb}) {
            Intent intent = new Intent(main, ReadActivity.class).putExtra("bundle", bundle).putExtra("key", WhatsbooksImportTest.SECRET);
            // Only create() is run, so isFinishing shows that the activity gives up inside
            // onCreate.
            ActivityController<ReadActivity> failed = Robolectric.buildActivity(ReadActivity.class, intent).create();
            assertTrue(failed.get().isFinishing());
            failed.destroy();
        }
        // subList(1, 3) skips the entry for NOPE and keeps the two reports made by the readers,
        // both with no book id.
        assertEquals("[nulljava.lang.Exception: Failed to get book from bundle extra., nulljava.lang.Exception: Failed to get book from db.]",
                failures.subList(1, 3).toString());
    }
}
