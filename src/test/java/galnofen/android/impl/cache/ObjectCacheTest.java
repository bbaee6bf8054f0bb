/*
 * Checks how ObjectCache keys what it stores under a type: by the value of a method marked
 * @ObjectCacheKey when the class has one, otherwise by the id the Item interface gives. Tagged has
 * both an id and a tag, Plain only the fixed id p1. The test also checks that shortening the
 * type's default expiry makes stored entries vanish.
 */
package galnofen.android.impl.cache;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Objects are found again by the key they carry, as FindOneAppCommand and the messaging handlers look them up.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectCacheTest {

    public interface Item {
        String getItemId();
    }

    public static class Tagged implements Item {
        private final String id;
        private final String tag;

        Tagged(String id, String tag) {
            this.id = id;
            this.tag = tag;
        }

        @Override
        public String getItemId() {
            return id;
        }

        @ObjectCacheKey
        public String getTag() {
            return tag;
        }
    }

    public static class Plain implements Item {
        @Override
        public String getItemId() {
            return "p1";
        }
    }

    @Test
    public void objectsAreKeyedByTheirAnnotatedMethodElseByTheirTypesIdAndExpire() throws Exception {
        ObjectCache cache = new ObjectCache();
        Plain plain = new Plain();
        Tagged tagged = new Tagged("t1", "tag1");
        cache.cache(Item.class, plain);
        cache.cache(Item.class, tagged);

        assertSame(plain, cache.getValue(Item.class, "p1"));
        assertSame(tagged, cache.getValue(Item.class, "tag1"));
        // With a key method present, the id t1 is not a key.
        assertNull(cache.getValue(Item.class, "t1"));

        // Expiry is set to 1 ms, then the test sleeps 5 ms; the entry stored before the change is
        // expected gone, so the new default reaches existing entries too.
        cache.updateDefaultExpiry(Item.class, TimeUnit.MILLISECONDS, 1);
        Thread.sleep(5);
        assertNull(cache.getValue(Item.class, "p1"));
    }
}
