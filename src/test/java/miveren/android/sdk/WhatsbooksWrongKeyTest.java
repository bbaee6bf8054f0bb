/*
 * Shows that a wrong key imports nothing: Whatsbooks stays not ready, with no authors and no
 * books, and a MIVEREN log entry starting "Failed to read books list csv." carries the exception.
 */
package miveren.android.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

// A plain application: the app's own would import the books with the right key first.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WhatsbooksWrongKeyTest {

    @Test
    public void wrongKeyImportsNothingAndLogsTheFailure() throws Exception {
        SoLoader.setInTestMode();
        Whatsbooks wb = WhatsbooksImportTest.initialize("not-the-secret");
        assertFalse(wb.isReady());
        assertTrue(wb.getAuthors().isEmpty());
        assertTrue(wb.getBooks().isEmpty());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MIVEREN")) {
            // Every MIVEREN entry is checked, so the matching one may appear anywhere among them.
            logged |= item.msg.startsWith("Failed to read books list csv.") && item.throwable != null;
        }
        assertTrue(logged);
    }
}
