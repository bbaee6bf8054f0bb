/*
 * Runs a first launch under the zh-rTW resource qualifiers. It checks the stored language, the
 * author list and the book that the launch opens by itself.
 */
package miveren.android.app;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import miveren.android.sdk.ReadActivity;
import miveren.android.sdk.models.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * First start on a phone set to Traditional Chinese: the language default, the imported books and EN1 opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class FirstStartTest {

    @Test
    public void firstStartTakesTheDeviceLanguageImportsTheBooksAndOpensEn1() throws Exception {
        AppHost app = AppHost.start().launch();

        assertEquals("zh-TW", app.prefs().getString("language", null));
        assertEquals(3, ((ListView) app.activity.findViewById(R.id.author_list)).getCount());
        ReadActivity reader = app.reader(app.activity).get();
        Book book = reader.getIntent().getBundleExtra("bundle").getParcelable("book");
        // The reader opened at first start gets EN1 in English, even though the app language is
        // zh-TW.
        assertEquals("EN1 en", book.getIdentifier() + " " + book.getLanguage());
        app.host.stop();
    }
}
