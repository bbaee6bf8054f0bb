package galnofen.android.virtualgood;

import java.util.ArrayList;

import galnofen.android.GalnofenException;
import galnofen.android.impl.Command;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.modules.VirtualGoodModule;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.GalnofenUtil;
import galnofen.android.virtualgood.impl.VirtualGoodIdsAndCategoriesBuilder;

/**
 * {@link Command} object representing a virtual goods query.
 * 
 * <p>
 * A {@link FindVirtualGoodsCommand} is used to find a list of virtual goods for
 * purchase.
 * </p>
 * 
 * <p>
 * The command can be used to find all virtual goods or filter results by
 * category, virtual good item id, or SKU.
 * </p>
 * 
 */
public class FindVirtualGoodsCommand extends Command<FindVirtualGoodsCommand, FindVirtualGoodsCallback, Void> {
    private static final Logger LOGGER = new Logger(FindVirtualGoodsCommand.class);

    /**
     * Holds all three filters. The set methods hand the whole array to the builder; the add
     * methods pass one element at a time.
     */
    private final VirtualGoodIdsAndCategoriesBuilder builder = new VirtualGoodIdsAndCategoriesBuilder();

    FindVirtualGoodsCommand(GalnofenInternal galnofen) {
        super(galnofen, FindVirtualGoodsCallback.class);
    }

    /**
     * Explicitly set categories.
     * <p/>
     * The command will only find virtual goods with the categories provided
     *
     * @param categories categories belonging to the virtual goods
     */
    public FindVirtualGoodsCommand setCategories(String... categories) {
        builder.setCategories(categories);
        return this;
    }

    /**
     * Add categories.
     * <p/>
     * Instead of explicitly setting categories with
     * {@link #setCategories(String...)}, you can add additional ones.
     *
     * @param categories categories belonging to the virtual goods
     */
    public FindVirtualGoodsCommand addCategories(String... categories) {
        // A null varargs array throws NullPointerException here, before anything is added.
        for (String category : categories) {
            builder.addCategory(category);
        }
        return this;
    }

    /**
     * Get IAP categories.
     *
     * @return categories that the command has set.
     */
    public String[] getCategories() {
        ArrayList<String> categories = builder.getCategories();
        // Copies into a fresh array of exact size, so edits to the result do not reach the
        // builder's list.
        return categories.toArray(new String[categories.size()]);
    }

    /**
     * Explicitly set virtual good ids.
     * <p/>
     * The command will only find virtual goods with the ids provided
     *
     * @param virtualGoodIds virtual good ids to find
     */
    public FindVirtualGoodsCommand setVirtualGoodIds(String... virtualGoodIds) {
        builder.setVirtualGoodIds(virtualGoodIds);
        return this;
    }

    /**
     * Add virtual good ids.
     * <p/>
     * Instead of explicitly setting virtual good ids with
     * {@link #setVirtualGoodIds(String...)}, you can add additional ones.
     *
     * @param virtualGoodIds virtual good ids to find
     */
    public FindVirtualGoodsCommand addVirtualGoodIds(String... virtualGoodIds) {
        for (String id : virtualGoodIds) {
            builder.addVirtualGoodId(id);
        }
        return this;
    }

    /**
     * Get virtual good ids.
     *
     * @return virtual good ids that the command has set.
     */
    public String[] getVirtualGoodIds() {
        ArrayList<String> virtualGoodIds = builder.getVirtualGoodIds();
        return virtualGoodIds.toArray(new String[virtualGoodIds.size()]);
    }

    /**
     * Explicitly set SKU ids.
     * <p/>
     * The command will only find virtual goods with the SKUs provided
     *
     * @param skus SKU ids to find
     */
    public FindVirtualGoodsCommand setSkus(String... skus) {
        builder.setSkus(skus);
        return this;
    }

    /**
     * Add SKU ids.
     * <p/>
     * Instead of explicitly setting SKUs with {@link #setSkus(String...)}, you
     * can add additional ones.
     *
     * @param skus SKU ids to find
     */
    public FindVirtualGoodsCommand addSkus(String... skus) {
        for (String sku : skus) {
            builder.addSku(sku);
        }
        return this;
    }

    /**
     * Get SKUs.
     *
     * @return SKU ids that the command has set.
     */
    public String[] getSkus() {
        ArrayList<String> skus = builder.getSkus();
        return skus.toArray(new String[skus.size()]);
    }

    /**
     * Overridden only to narrow the return type for chaining.
     */
    @Override
    public FindVirtualGoodsCommand setCallback(FindVirtualGoodsCallback callback) {
        super.setCallback(callback);
        return this;
    }

    @Override
    public FindVirtualGoodsCallback getCallback() {
        return super.getCallback();
    }

    @Override
    public FindVirtualGoodsCommand setInvokeAllCallbacks(boolean invokeAllCallbacks) {
        return super.setInvokeAllCallbacks(invokeAllCallbacks);
    }

    @Override
    public boolean isInvokeAllCallbacks() {
        return super.isInvokeAllCallbacks();
    }

    /**
     * Order matters: validate, the ready and authorized check, and the module lookup all run
     * before executed(). A failure at any of these steps reaches the callback as an error.
     */
    @Override
    public Void execute() {
        try {
            validate();
            GalnofenUtil.assertGalnofenReadyAndAuthorized();
            VirtualGoodModule module = GalnofenInternal.getInstance().getModule(VirtualGoodModule.class);
            executed();
            // The query result is delivered through the callback; execute itself always returns
            // null.
            module.findIapPackages(builder, callback, callbackContext, invokeAllCallbacks);
        } catch (Exception e) {
            LOGGER.w(e);
            getInferredCallback().onFindVirtualGoods(null, getCallbackContext(),
                    ExceptionManager.newException(GalnofenException.class, e));
        } catch (Throwable e) {
            LOGGER.e(e);
        }
        return null;
    }

}
