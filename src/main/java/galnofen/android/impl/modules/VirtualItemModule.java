/*
 * Keeps an in-memory catalog of virtual items keyed by item id and rebuilds it from the
 * "virtualstore" envars JSON whenever envars load or update. Boot subscribes the module on the
 * system channel so those envars callbacks arrive. findProducts filters the catalog first by id,
 * then by type, and delivers the result through a callback. A reload replaces the whole map in one
 * step instead of editing it.
 */
package galnofen.android.impl.modules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.module.BaseModule;
import galnofen.android.impl.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.impl.services.Envars;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.virtualitem.FindVirtualItemsCallback;
import galnofen.android.virtualitem.FindVirtualItemsCommand;
import galnofen.android.virtualitem.InvalidVirtualItemTypeException;
import galnofen.android.virtualitem.VirtualItem;
import galnofen.android.virtualitem.VirtualItemException;
import galnofen.android.virtualitem.VirtualItemNotFoundException;
import galnofen.android.virtualitem.VirtualItemType;
import galnofen.android.virtualitem.util.ImageValue;

import org.json.JSONObject;

public class VirtualItemModule extends BaseModule implements EnvarsLifecycleCallback {
	private static final Logger LOGGER = new Logger(VirtualItemModule.class);

	private Envars envars;
	private CallbackCenter callbackCenter;

	/**
	 * reloadProducts builds a new map and assigns it in one volatile write, so readers see either
	 * the whole old catalog or the whole new one. getProducts hands out the current map object,
	 * which a later reload replaces rather than changes.
	 */
	private volatile ConcurrentHashMap<String, VirtualItem> products;
	
	public VirtualItemModule() {
		this.products = new ConcurrentHashMap<String, VirtualItem>();
	}
	
	@Override
	public void boot(GalnofenInternal galnofen) {
		super.boot(galnofen);

		this.callbackCenter = galnofen.getGalnofenServices().getCallbackCenter();
		this.envars = galnofen.getGalnofenServices().getEnvars();

		ExceptionManager.register("VS_ERROR.PRODUCT_NOT_FOUND", "Product not found",
				VirtualItemNotFoundException.class);
		ExceptionManager.register("VS_ERROR.PRODUCT_TYPE_INVALID",
				"Product does not have a valid type", InvalidVirtualItemTypeException.class);

		// subscribe to envars updates / reloads
		this.callbackCenter.addCallbackToSystemChannel(this);
	}

	/**
	 * When ids are given, items are taken in the listed order, and unknown ids are skipped. With
	 * no ids, every item in the map is taken, in map order. Types then keep only items whose type
	 * is listed, and no types keeps them all. For example, ids [a, zz] with types [Consumable],
	 * where only a exists and is consumable, give [a]. RuntimeExceptions from the success callback
	 * are only logged. Other exceptions, such as a null id array, reach the callback as a
	 * VirtualItemException with a null list.
	 */
	public void findProducts(FindVirtualItemsCommand findVirtualItemsCommand, FindVirtualItemsCallback findVirtualItemsCallback, CallbackContext callbackContext, boolean alsoInvokeCallbackCenter) {
		try {
			ArrayList<VirtualItem> list = new ArrayList<VirtualItem>();
			ArrayList<VirtualItem> result = new ArrayList<VirtualItem>();
			List<String> virtualItemIds = Arrays.asList(findVirtualItemsCommand.getVirtualItemIds());
			List<VirtualItemType> virtualItemTypes = Arrays.asList(findVirtualItemsCommand.getVirtualItemTypes());

			// retrieve list of products for provided ids
			if (virtualItemIds.size() > 0) {
				for (String productId : virtualItemIds) {
					VirtualItem p = getProduct(productId);
					if (p != null) {
						list.add(p);
					}
				}
			} else {
				// ids aren't provided, let's check with all the products
				list.addAll(this.products.values());
			}

			// we have the list of products, now filter it with types if types provided
			if (virtualItemTypes.size() > 0) {
				for (VirtualItem prod : list) {
					if (virtualItemTypes.contains(prod.getType())) {
						result.add(prod);
					}
				}
			} else {
				// types aren't provided, let's copy from list
				result.addAll(list);
			}

			FindVirtualItemsCallback callback = callbackCenter.getCallback(FindVirtualItemsCallback.class, findVirtualItemsCallback, alsoInvokeCallbackCenter);
			try {
				callback.onFindVirtualItems(result, callbackContext, null);
			} catch (RuntimeException callbackError) {
				LOGGER.d(callbackError);
			}
		} catch (Exception e) {
			GalnofenException exception = ExceptionManager.newException(VirtualItemException.class, e.getMessage());
			FindVirtualItemsCallback callback = callbackCenter.getCallback(FindVirtualItemsCallback.class, findVirtualItemsCallback, alsoInvokeCallbackCenter);
			callback.onFindVirtualItems(null, callbackContext, exception);	    			
	    } catch(Throwable e) {
	    	LOGGER.d(e);
	    }
	}
	
	public VirtualItem getProduct(String productId) {
		return this.products.get(productId);
	}
	
	public ConcurrentHashMap<String, VirtualItem> getProducts() {
		return this.products;
	}

	/**
	 * When virtualstore has no "products" object, the current catalog is kept. Each product's "ty"
	 * must be "c", "nc" or "s". "nc" maps to NonConsumable, while "c" and "s" both map to
	 * Consumable. Any error drops only that product after logging it. For example,
	 * {"p1":{"ty":"nc"},"p2":{"ty":"x"}} yields a catalog holding only p1 as NonConsumable. Cargo
	 * defaults to an empty object.
	 */
	private void reloadProducts() {
		JSONObject json = this.envars.getJson("virtualstore");
		JSONObject productsJson = json.optJSONObject("products");
		if (json.has("products") && productsJson != null) {
			VirtualItem virtualItem;
			Iterator<String> it = productsJson.keys();
			// fill new products, which replace the old ones once complete
			ConcurrentHashMap<String, VirtualItem> products = new ConcurrentHashMap<String, VirtualItem>();

			// iterate through product items and copy configs into products list
			while (it.hasNext()) {
				try {
					String productId = it.next();
					JSONObject productJson = productsJson.optJSONObject(productId);
					if (productJson != null) {
						VirtualItemType type;
						String typeCode = JsonHelper.traverse(productJson, "ty").asString();

						if (!typeCode.equals("c") && !typeCode.equals("nc") && !typeCode.equals("s")) {
							throw ExceptionManager.newException(InvalidVirtualItemTypeException.class, "productId : " + productId);
						}
						if (typeCode.equals("nc")) {
							type = VirtualItemType.NonConsumable;
						} else {
							// default to VirtualItemType.Consumable
							type = VirtualItemType.Consumable;
						}
	
						String imgUri = JsonHelper.traverse(productJson, "img").asString();
						ImageValue imageValue = new ImageValue(imgUri);
						JSONObject cargo = JsonHelper.traverse(productJson, "cargo").asJSONObject(new JSONObject());
						virtualItem = new VirtualItemImpl(
										productId,
										type,
										JsonHelper.traverse(productJson, "name").asString(),
										JsonHelper.traverse(productJson, "desc").asString(),
										imageValue, cargo);
						products.put(virtualItem.getVirtualItemId(), virtualItem);
					}
				} catch (Exception e) {
					LOGGER.d(e);
				}
			}
			// The swap happens after the loop even if every product failed, which leaves an empty
			// catalog.
			this.products = products;
		}
	}

	/**
	 * Load and update both trigger a full rebuild rather than a merge.
	 */
	@Override
	public void onEnvarsUpdate() {
		reloadProducts();
	}

	@Override
	public void onEnvarsLoad() {
		reloadProducts();
	}
	
	/**
	 * Gives the module a subtype it can construct, passing every field straight to the VirtualItem
	 * constructor.
	 */
	private static class VirtualItemImpl extends VirtualItem {
		VirtualItemImpl(String virtualItemId, VirtualItemType type, String name, String description, ImageValue imageValue, JSONObject cargo) {
			super(virtualItemId, type, name, description, imageValue, cargo);
		}
	}
}
