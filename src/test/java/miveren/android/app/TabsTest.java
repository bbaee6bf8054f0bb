/*
 * Drives the launched app for a returning reader, with Traditional Chinese as the language and two
 * English books already in the reading history, and checks the titles tab from the outside. It
 * checks the order of the rows and their badges, the filter box narrowing and then clearing, an
 * author pick narrowing the titles and turning the pager, and a title tap starting a reader with
 * that title's book. rows() turns each adapter row into one "title badge" string, so whole lists
 * can be compared at once.
 */
package miveren.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miveren.android.sdk.Whatsbooks;
import miveren.android.sdk.models.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tabs of a returning reader whose language is Traditional Chinese: authors, titles with their badges,
 * the filter and opening a title.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Test
    public void authorsTitlesFilterAndOpeningATitle() throws Exception {
        AppHost app = AppHost.start();
        app.runUntil(() -> Whatsbooks.getInstance().isReady());
        // The language and read count are written before launch(), so the activity starts with
        // them already set.
        app.prefs().edit().putString("language", "zh-TW").putLong("total_read_count", 1).commit();
        // EN2 was read last (last_read_date 200 against 100), so it heads the list; its 5 unread
        // show as "5". EN3's 120 unread show as "99+", so the badge stops at 99.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("miveren").getPath(), null, 0);
        db.execSQL("insert into history (book_id, language, content_id, unread_count, last_read_date) values"
                + " ('EN2', 'en', 5, 5, 200), ('EN3', 'en', 1, 120, 100)");
        db.close();
        app.launch();
        MainFragmentActivity activity = app.activity;
        // Launching starts no further activity, so the main screen is what the following checks
        // look at.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // read books by last read, then the unread ones in the reader's language first
        ListView titles = (ListView) activity.findViewById(R.id.titles_list);
        assertEquals(Arrays.asList("Night Bus 5", "Message Unread 99+", "夜班公車 新", "The Lighthouse 新"), rows(titles));

        AutoCompleteTextView filter = (AutoCompleteTextView) activity.findViewById(R.id.filter_box);
        // 城市 appears in none of the four titles, yet one row stays, so the filter matches more
        // than the title text.
        filter.setText("城市");
        app.runUntil(() -> titles.getCount() == 1);
        assertEquals("夜班公車 新", rows(titles).get(0));
        filter.setText("light");
        // The list already holds one row from the previous filter, so waiting on the count alone
        // could pass before "light" is applied; the row's text is checked as well. The lower-case
        // "light" still matches "The Lighthouse".
        app.runUntil(() -> titles.getCount() == 1 && rows(titles).get(0).equals("The Lighthouse 新"));
        // This is a touch released one pixel inside the box's right edge; the next lines show that
        // it empties the filter and brings back all four rows.
        filter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, filter.getRight() - 1, 1, 0));
        app.runUntil(() -> titles.getCount() == 4);
        assertEquals("", filter.getText().toString());

        ListView authors = (ListView) activity.findViewById(R.id.author_list);
        assertEquals("Ben Ortiz", ((TextView) authors.getAdapter().getView(1, null, authors).findViewById(R.id.author_name)).getText());
        authors.performItemClick(null, 1, 1);
        app.runUntil(() -> titles.getCount() == 2);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Ben Ortiz", filter.getText().toString());
        assertEquals(Arrays.asList("Night Bus 5", "Message Unread 99+"), rows(titles));

        // Position 1 of the narrowed list is "Message Unread", so the reader must receive EN3.
        titles.performItemClick(null, 1, 1);
        Book opened = app.reader(activity).get().getIntent().getBundleExtra("bundle").getParcelable("book");
        assertEquals("EN3", opened.getIdentifier());
        app.host.stop();
    }

    /**
     * getView is called with no view to reuse, so every row is built fresh. A badge with no text
     * still adds the space, which gives a trailing space in that row's string.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView badge = row.findViewById(R.id.unread_count);
            rows.add(((TextView) row.findViewById(R.id.book_title)).getText() + " " + badge.getText());
        }
        return rows;
    }
}
