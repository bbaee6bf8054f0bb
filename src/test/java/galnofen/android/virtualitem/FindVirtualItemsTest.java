/*
 * Adds two products to the server's envars, one with a known type code and one with an unknown
 * code, and waits until the client holds them. It then looks items up by id and by type through
 * FindVirtualItemsCommand. Found records each callback, and its ids field turns non-null only once
 * a callback has run, which is what find waits on. The product with the unknown type is left out
 * of the results and logged instead, and a found item is checked to survive Java serialization.
 */
package galnofen.android.virtualitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.GalnofenTestHost;
import galnofen.android.impl.GalnofenInternal;

/**
 * Virtual items are the products of the envars' virtual store, found by id and by type.
 */
@RunWith(RobolectricTestRunner.class)
public class FindVirtualItemsTest {

    /**
     * Records one callback's items and error, plus an id:type list such as no_ads:NonConsumable,
     * so a whole result can be compared as one string.
     */
    static class Found implements FindVirtualItemsCallback {
        List<String> ids;
        List<VirtualItem> items;
        GalnofenException error;

        @Override
        public void onFindVirtualItems(List<VirtualItem> virtualItems, CallbackContext callbackContext, GalnofenException e) {
            error = e;
            items = virtualItems;
            ids = new ArrayList<String>();
            for (VirtualItem virtualItem : virtualItems) {
                ids.add(virtualItem.getVirtualItemId() + ":" + virtualItem.getType());
            }
        }
    }

    private GalnofenTestHost host;

    @Before
    public void setUp() throws Exception {
        host = GalnofenTestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Runs the command, waits for its callback and fails the test on any error, so callers only
     * ever get successful lookups.
     */
    private Found find(FindVirtualItemsCommand command) throws Exception {
        final Found found = new Found();
        command.setCallback(found).execute();
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return found.ids != null;
            }
        });
        assertNull(found.error);
        return found;
    }

    @Test
    public void findsByIdAndByTypeWithoutTheProductOfAnInvalidType() throws Exception {
        // coins uses type code c, which is found below as Consumable; stars uses x, which the
        // client rejects.
        JSONObject envars = host.getServer().getEnvars();
        envars.getJSONObject("virtualstore").getJSONObject("products")
                .put("coins", new JSONObject().put("ty", "c").put("name", "Coins"))
                .put("stars", new JSONObject().put("ty", "x").put("name", "Stars"));
        host.getServer().setEnvars(envars);
        host.createActivity();
        // Waits until the client's own envars carry the new coins product; otherwise the lookups
        // would run on the old product list.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return GalnofenInternal.getInstance().getGalnofenServices().getEnvars().getJson("virtualstore")
                        .getJSONObject("products").has("coins");
            }
        });

        // stars is asked for by id but is missing from the result because of its invalid type,
        // while no_ads comes back.
        assertEquals("[no_ads:NonConsumable]",
                find(new FindVirtualItemsCommand(GalnofenInternal.getInstance()).setVirtualItemIds("no_ads", "stars")).ids.toString());
        Found coins = find(new FindVirtualItemsCommand(GalnofenInternal.getInstance()).setVirtualItemTypes(VirtualItemType.Consumable));
        assertEquals("[coins:Consumable]", coins.ids.toString());
        // The dropped product must be reported in the log, with both the exception name and its id
        // in the message.
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            reported |= item.msg.contains("InvalidVirtualItemTypeException") && item.msg.contains("stars");
        }
        assertTrue(reported);

        // a found item serializes, e.g. in a bundle put into an intent
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round-trips a bundle of 5 coins through object streams; the copy must keep the item id.
        new ObjectOutputStream(bytes).writeObject(new VirtualItemBundle(Arrays.asList(new VirtualItemAndQuantity(coins.items.get(0), 5))));
        VirtualItemBundle copy = (VirtualItemBundle) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("coins", copy.getVirtualItemAndQuantities().get(0).getVirtualItem().getVirtualItemId());
    }
}
