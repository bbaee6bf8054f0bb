/*
 * Checks that StringInterpolation fills {dot.path} tokens from JSON sources, that
 * JsonHelper.fromBundle converts a Bundle, and that GalnofenWebViewConfiguration interpolates
 * headers. Sources are tried in order. Tokens with no value, and JSON braces, pass through
 * unchanged.
 */
package galnofen.android.impl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import java.util.Collections;

import galnofen.android.impl.ui.GalnofenWebViewConfiguration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringInterpolationTest {

    @Test
    public void fillsDotPathsFromTheFirstSourceThatHasThem() throws Exception {
        JSONObject envars = new JSONObject("{\"app\":{\"name\":\"Whatsbooks\",\"store\":{\"id\":7}}}");
        JSONObject header = new JSONObject("{\"app\":{\"name\":\"other\",\"version\":\"1.2\"},\"user\":{\"installId\":\"i-1\"}}");
        // app.name is in both sources and the first one, envars, wins. app.version and
        // user.installId are only in header, and app.store.id is the number 7, so the result is
        // the envars name, then 1.2, #7 and i-1. The third source is null.
        StringInterpolation interpolation = new StringInterpolation(envars, header, null);

        assertEquals("Whatsbooks 1.2 #7 i-1",
                interpolation.interpolateString("{app.name} {app.version} #{app.store.id} {user.installId}"));
    }

    @Test
    public void leavesUnknownTokensAndJsonBracesAsTheyAre() throws Exception {
        // The value u$1 contains a dollar sign and must come out literally. The JSON braces and
        // the unresolved {user.name} are left as written.
        StringInterpolation interpolation = new StringInterpolation(new JSONObject("{\"user\":{\"id\":\"u$1\"}}"));

        assertEquals("{\"id\":\"u$1\",\"x\":\"{user.name}\"}",
                interpolation.interpolateString("{\"id\":\"{user.id}\",\"x\":\"{user.name}\"}"));
    }

    @Test
    public void bundlesBecomeJsonWithoutTheirNullValues() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("cargo", "{\"readLimit\":100}");
        // A key put with a null value must be dropped. The cargo string is parsed into a nested
        // JSONObject, so readLimit reads back as the int 100.
        bundle.putString("referrer", null);

        JSONObject json = JsonHelper.fromBundle(bundle);

        assertEquals(100, json.getJSONObject("cargo").getInt("readLimit"));
        assertFalse(json.has("referrer"));
    }

    @Test
    public void webViewHeadersAreInterpolatedOrKeptAsGiven() throws Exception {
        GalnofenWebViewConfiguration config = new GalnofenWebViewConfiguration(new JSONObject("{\"httpHeader\":{\"X-User\":\"{user.id}\"}}"));
        // With no interpolation set, headers come back as given. After setUrlStringInterpolation,
        // {user.id} becomes u1.
        assertEquals(Collections.singletonMap("X-User", "{user.id}"), config.getHttpHeaderInterpolated());

        config.setUrlStringInterpolation(new StringInterpolation(new JSONObject("{\"user\":{\"id\":\"u1\"}}")));
        assertEquals(Collections.singletonMap("X-User", "u1"), config.getHttpHeaderInterpolated());
    }
}
