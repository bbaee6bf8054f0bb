package miveren.android.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Chinese outside China and Taiwan has no language of its own in the app: the default is English.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK")
public class LanguageDefaultTest {

    @Test
    public void chineseOfHongKongDefaultsToEnglish() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("en", app.getSharedPreferences(app.getString(R.string.shared_pref_key), Context.MODE_PRIVATE)
                .getString(app.getString(R.string.shared_pref_language_key), null));
    }
}
