/*
 * Presets an English returning reader, recreates the main screen and opens The Lighthouse from the
 * titles. It then recreates the reader mid-book and at the book's end to check that the lines and
 * the end button carry over. After closing the book it filters the titles by the tag friends.
 * Last, it counts the app events the server got, so that a recreated main screen cannot report
 * reading twice.
 */
package miveren.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import miveren.android.sdk.ReadActivity;
import miveren.android.sdk.Whatsbooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A returning reader after the main screen was made anew: a book opened from the titles, the phone turned
 * mid-book and at its end, the book closed, and the filter finding it by its tag.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    @Test
    public void aTurnKeepsTheReaderAndAReadBookKeepsItsTags() throws Exception {
        AppHost app = AppHost.start();
        // The preferences are written only after the book import has finished and before launch,
        // so the app starts as a returning English reader.
        app.runUntil(() -> Whatsbooks.getInstance().isReady());
        app.prefs().edit().putString("language", "en").putLong("total_read_count", 1).commit();
        app.launch();
        app.controller.recreate();
        // Later lookups use the recreated activity rather than the one from launch.
        MainFragmentActivity activity = app.controller.get();
        ListView titles = (ListView) activity.findViewById(R.id.titles_list);
        app.runUntil(() -> titles.getCount() == 4);
        // Scans the adapter's row views for the title. The loop relies on the book being among the
        // 4 titles.
        int lighthouse = 0;
        while (!"The Lighthouse".equals(((TextView) titles.getAdapter().getView(lighthouse, null, titles)
                .findViewById(R.id.book_title)).getText())) {
            lighthouse++;
        }
        titles.performItemClick(null, lighthouse, lighthouse);
        ActivityController<ReadActivity> reader = app.reader(activity);
        // Two taps after the first line give the 3 lines expected after the turn.
        AppHost.tap(reader.get());
        AppHost.tap(reader.get());

        // turning the phone: the same lines, then on to the end past the 10th line
        reader.recreate();
        app.runUntil(() -> lines(reader.get()).getCount() == 3);
        // 11 taps from 3 lines reach 14, past the 10th line. The container's first child is then
        // kept as the end button.
        for (int i = 3; i < 14; i++) {
            AppHost.tap(reader.get());
        }
        assertEquals(14, lines(reader.get()).getCount());
        View endButton = buttons(reader.get()).getChildAt(0);
        reader.recreate();
        app.runUntil(() -> lines(reader.get()).getCount() == 14);
        // The turn keeps the very same end-button view rather than a new one.
        assertSame(endButton, buttons(reader.get()).getChildAt(0));

        // Finishing and destroying the reader closes the book before the filter is used.
        reader.get().finish();
        reader.pause().stop().destroy();
        AutoCompleteTextView filter = (AutoCompleteTextView) activity.findViewById(R.id.filter_box);
        filter.setText("friends");
        app.runUntil(() -> titles.getCount() == 1);
        assertEquals("The Lighthouse", ((TextView) titles.getAdapter().getView(0, null, titles)
                .findViewById(R.id.book_title)).getText());

        // each open and close reported once, by the live main screen only
        app.controller.pause().stop();
        // Waits for end_reading and read_10 after the main screen stops, so both are on the server
        // before the counts are taken.
        app.runUntil(() -> app.events().contains("end_reading") && app.events().contains("read_10"));
        assertEquals(1, Collections.frequency(app.events(), "start_reading"));
        assertEquals(1, Collections.frequency(app.events(), "end_reading"));
        app.host.stop();
    }

    /**
     * The reader's button row; once the book is over, its first child is the end button.
     */
    private static ViewGroup buttons(ReadActivity reader) {
        return (ViewGroup) reader.findViewById(miveren.android.sdk.R.id.next_button_container);
    }

    private static ListView lines(ReadActivity reader) {
        return (ListView) reader.findViewById(miveren.android.sdk.R.id.message_view);
    }
}
