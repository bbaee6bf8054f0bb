package galnofen.android.impl.modules;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.ModuleNotFoundException;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.PluginException;
import galnofen.android.impl.PriceHelper;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiHandlerRegistry;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.storage.Key;
import galnofen.android.impl.method.MethodHandlerRegistry;
import galnofen.android.impl.method.handlers.IapRecoverMethodHandler;
import galnofen.android.impl.method.handlers.RequestPurchaseMethodHandler;
import galnofen.android.impl.module.BaseModule;
import galnofen.android.impl.module.ModuleManager;
import galnofen.android.impl.plugin.PluginMangerLifeCycleCallback;
import galnofen.android.impl.plugin.PluginMetadata;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.impl.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.GalnofenUtil;
import galnofen.android.impl.vars.IapProviderModvarsProducer;
import galnofen.android.impl.vars.ModvarsManager;
import galnofen.android.virtualgood.AppStoreNotAvailableException;
import galnofen.android.virtualgood.AppStoreSkuNotAvailableException;
import galnofen.android.virtualgood.FindVirtualGoodsCallback;
import galnofen.android.virtualgood.InvalidPaymentException;
import galnofen.android.virtualgood.PaymentNotAllowedException;
import galnofen.android.virtualgood.PriceAndCurrency;
import galnofen.android.virtualgood.PurchaseCancelledException;
import galnofen.android.virtualgood.PurchaseFailedException;
import galnofen.android.virtualgood.PurchaseVirtualGoodCallback;
import galnofen.android.virtualgood.ReceiptVerificationFailedException;
import galnofen.android.virtualgood.RestoreFailedException;
import galnofen.android.virtualgood.RestoreNotSupportedException;
import galnofen.android.virtualgood.RestoreVirtualGoodsCallback;
import galnofen.android.virtualgood.VirtualGood;
import galnofen.android.virtualgood.VirtualGoodAlreadyOwnedException;
import galnofen.android.virtualgood.VirtualGoodCallbackNotSetException;
import galnofen.android.virtualgood.VirtualGoodNotFoundException;
import galnofen.android.virtualgood.VirtualGoodsException;
import galnofen.android.virtualgood.impl.PostPurchaseProcessor;
import galnofen.android.virtualgood.impl.VirtualGoodIdsAndCategoriesBuilder;
import galnofen.android.virtualgood.impl.api.IapAckEndTxApiHandler;
import galnofen.android.virtualgood.impl.api.IapApiHelper;
import galnofen.android.virtualgood.impl.api.IapBeginTxApiHandler;
import galnofen.android.virtualgood.impl.api.IapEndTxApiHandler;
import galnofen.android.virtualgood.impl.api.IapReportRedeemApiHandler;
import galnofen.android.virtualgood.impl.api.IapReportRestoreApiHandler;
import galnofen.android.virtualgood.impl.callback.IapApiCallback;
import galnofen.android.virtualgood.impl.callback.VirtualGoodsUpdateCallback;
import galnofen.android.virtualgood.impl.data.IapAppStoreLocalizedData;
import galnofen.android.virtualgood.impl.data.IapPurchase;
import galnofen.android.virtualgood.impl.data.IapRedeem;
import galnofen.android.virtualgood.impl.data.IapRestore;
import galnofen.android.virtualgood.impl.data.IapTransaction;
import galnofen.android.virtualgood.impl.plugin.interfaces.IapPlugin;
import galnofen.android.virtualgood.impl.plugin.interfaces.IapRedeemCallback;
import galnofen.android.virtualgood.impl.store.IapStore;
import galnofen.android.virtualitem.VirtualItem;
import galnofen.android.virtualitem.VirtualItemAndQuantity;
import galnofen.android.virtualitem.VirtualItemBundle;
import galnofen.android.virtualitem.VirtualItemType;
import galnofen.android.virtualitem.util.ImageValue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @exclude
 *
 */
public class VirtualGoodModule extends BaseModule implements CallbackChangeCallback, PluginMangerLifeCycleCallback, IapApiCallback, IapRedeemCallback, EnvarsLifecycleCallback {
	private static final Logger log = new Logger(VirtualGoodModule.class);

	/**
	 * Set in boot; used to resolve purchase, restore, find and tracking callbacks and to store
	 * restore callbacks under keys carried in API cargo.
	 */
	private CallbackCenter callbackCenter;

	/**
	 * Created on first use by getIapPackagePurchaseStatusCallbackProxy and reused afterwards;
	 * every posted purchase and restore outcome goes through it.
	 */
	private IapPackagePurchaseStatusCallbackProxy iapPackagePurchaseStatusCallbackProxy;
	/**
	 * Created lazily by getIapStore from services; holds transactions across the begin, purchase
	 * and post-purchase steps.
	 */
	private IapStore iapStore;
	private ModuleManager moduleManager;
	private PostPurchaseProcessor postPurchaseProcessor;

	/**
	 * In-flight purchases keyed by iapPurchaseId; the begin-transaction response carries that id
	 * in its params, and that is how onIapBeginTxSuccess and onIapBeginFail find the purchase
	 * again.
	 */
	private ConcurrentHashMap<String, IapPurchase> iapPurchaseRequests = new ConcurrentHashMap<String, IapPurchase>();

	/**
	 * Parses the price value text from envars into the numeric amount stored in PriceAndCurrency,
	 * with the locale fixed to US rather than the device default.
	 */
	private final PriceHelper priceHelper = new PriceHelper(Locale.US);
	/**
	 * The first plugin found that implements IapPlugin, or null when none was found;
	 * getIapPluginName throws while it is null.
	 */
	private PluginMetadata iapPluginClassMeta = null;
	/**
	 * Catalog keyed by virtualGoodId; reloadPackages clears and refills it on every envars load or
	 * update and on every findIapPackages call.
	 */
	private ConcurrentHashMap<String, VirtualGood> virtualGoods = new ConcurrentHashMap<String, VirtualGood>();

	@Override
	public void boot(GalnofenInternal galnofen) {
		// The base boot runs first, and only then are services and the collaborators read from the
		// Galnofen instance.
		super.boot(galnofen);
		this.services = galnofen.getGalnofenServices();
		this.callbackCenter = services.getCallbackCenter();
		this.moduleManager = services.getModuleManager();

		// register exceptions factory
		ExceptionManager.register("VS_ERROR.PACKAGE_NOT_FOUND", "Package not found", VirtualGoodNotFoundException.class);
		// Each server error code is mapped to a message and an exception class; both
		// callback-not-set codes map to the same VirtualGoodCallbackNotSetException.
		ExceptionManager.register("VS_ERROR.SKU_NOT_FOUND", "SKU not found for package", AppStoreSkuNotAvailableException.class);
		ExceptionManager.register("VS_ERROR.BAD_RECEIPT", "Bad receipt", ReceiptVerificationFailedException.class);
		ExceptionManager.register("VS_ERROR.PAYMENT_NOT_ALLOWED", "Payment is not allowed", PaymentNotAllowedException.class);
		ExceptionManager.register("VS_ERROR.PURCHASE_CANCELLED", "Purchase cancelled", PurchaseCancelledException.class);
		ExceptionManager.register("VS_ERROR.PURCHASE_FAILED", "Purchase failed", PurchaseFailedException.class);
		ExceptionManager.register("VS_ERROR.RESTORE_NOT_SUPPORTED", "Restore is not supported", RestoreNotSupportedException.class);
		ExceptionManager.register("VS_ERROR.RESTORE_FAILED", "Restore failed", RestoreFailedException.class);
		ExceptionManager.register("VS_ERROR.PAYMENT_INVALID", "Payment is invalid", InvalidPaymentException.class);
		ExceptionManager.register("VS_ERROR.STORE_NOT_AVAILABLE", "Store is currently not available", AppStoreNotAvailableException.class);
		ExceptionManager.register("VS_ERROR.PACKAGE_ALREADY_OWNED", "Package already owned", VirtualGoodAlreadyOwnedException.class);
		ExceptionManager.register("VS_ERROR.PURCHASE_STATUS_CALLBACK_NOT_SET", "PurchaseStatusCallback not set", VirtualGoodCallbackNotSetException.class);
		ExceptionManager.register("VS_ERROR.SUBSCRIPTION_STATUS_CALLBACK_NOT_SET", "SubscriptionStatusCallback not set", VirtualGoodCallbackNotSetException.class);

		// register delegate to handle virtualStore actions
		MethodHandlerRegistry methodReg = services.getMethodHandlerRegistry();
		// The request-purchase handler gets services and the recover handler gets this module, so
		// the recover handler can reach getIapPurchases and the other public members.
		methodReg.registerMethodHandler(new RequestPurchaseMethodHandler(services));
		methodReg.registerMethodHandler(new IapRecoverMethodHandler(this));
		// IapPurchaseListener feeds transactions into this processor with add then run after each
		// plugin outcome.
		this.postPurchaseProcessor = new PostPurchaseProcessor(this, services);

		// make sure products are loaded for IAPS
		if (!services.getModuleManager().hasModule(VirtualItemModule.class)) {
			// reloadPackages resolves bundle entries against VirtualItemModule products, so that
			// module is loaded here if absent; without it no package would resolve any item.
			services.getModuleManager().loadModule(VirtualItemModule.class, galnofen);
		}

		// This module and the post-purchase processor are registered on both the system and
		// default channels of the callback center.
		callbackCenter.addCallback(this, callbackCenter.getChannelManager().getSystemChannel(), callbackCenter.getChannelManager().getDefaultChannel());
		callbackCenter.addCallback(postPurchaseProcessor, callbackCenter.getChannelManager().getSystemChannel(), callbackCenter.getChannelManager().getDefaultChannel());
		// setup iap api handlers
		ApiHandlerRegistry apiReg = services.getApiHandlerRegistry();
		// Handlers for the five IAP API calls; their outcomes return through this module's
		// IapApiCallback methods such as onIapBeginTxSuccess.
		apiReg.registerApiHandler(new IapBeginTxApiHandler(services));
		apiReg.registerApiHandler(new IapEndTxApiHandler(services));
		apiReg.registerApiHandler(new IapAckEndTxApiHandler(services));
		apiReg.registerApiHandler(new IapReportRestoreApiHandler(services));
		apiReg.registerApiHandler(new IapReportRedeemApiHandler(services));
		// Find Iap Plugin
		LinkedList<PluginMetadata> classMetas = services.getPluginDiscovery().getPluginsByInterface(IapPlugin.class);

		// only the first iap plugin found is used
		if (!classMetas.isEmpty()) {
			// Only the first discovered plugin is used; its name is also published through an
			// IapProviderModvarsProducer.
			this.iapPluginClassMeta = classMetas.get(0);
			ModvarsManager modvarsManager = galnofen.getGalnofenServices().getModvarsManager();
			modvarsManager.register(new IapProviderModvarsProducer(this.iapPluginClassMeta.getPluginName()));
		} else {
			// With no plugin, iapPluginClassMeta stays null, so find, purchase and restore fail
			// when they ask getIapPluginName for the name.
			log.i("Iap plugin not found, please check integration.");
		}
	}

	/**
	 * Returns null for an unknown id; the result reflects the most recent reloadPackages.
	 */
	public VirtualGood getVirtualGood(String virtualGoodId) {
		return this.virtualGoods.get(virtualGoodId);
	}

	/**
	 * Applies three filters in turn: ids, then categories, then skus. Each filter is skipped when
	 * its list is empty, so an empty builder returns the whole catalog in map order. Example: with
	 * no ids, categories ["gems"] and no skus, the result is every good whose categories include
	 * "gems". When ids are given, the result follows their order, unknown ids are dropped, and an
	 * id listed twice appears twice.
	 */
	public ArrayList<VirtualGood> getVirtualGoods(VirtualGoodIdsAndCategoriesBuilder builder) {
		ArrayList<VirtualGood> categoriesFilter = new ArrayList<VirtualGood>();
		ArrayList<VirtualGood> virtualGoodIdFilter = new ArrayList<VirtualGood>();
		ArrayList<VirtualGood> skusFilter = new ArrayList<VirtualGood>();

		List<String> virtualGoodIds = builder.getVirtualGoodIds();
		List<String> categories = builder.getCategories();
		List<String> skus = builder.getSkus();

		if (virtualGoodIds.size() > 0) {
			for (String virtualGoodId : virtualGoodIds) {
				VirtualGood virtualGood = getVirtualGood(virtualGoodId);
				if (virtualGood != null) {
					virtualGoodIdFilter.add(virtualGood);
				}
			}
		} else {
			virtualGoodIdFilter.addAll(this.virtualGoods.values());
		}

		if (categories.size() > 0) {
			for (VirtualGood virtualGood : virtualGoodIdFilter) {
				// The break adds a good once, even when several of its categories match.
				for (String category : virtualGood.getCategories()) {
					if (categories.contains(category)) {
						categoriesFilter.add(virtualGood);
						break;
					}
				}
			}
		} else {
			categoriesFilter.addAll(virtualGoodIdFilter);
		}

		if (skus.size() > 0) {
			for (VirtualGood virtualGood : categoriesFilter) {
				if (skus.contains(virtualGood.getSku())) {
					skusFilter.add(virtualGood);
				}
			}
		} else {
			skusFilter.addAll(categoriesFilter);
		}

		return skusFilter;
	}

	/**
	 * Asserts the SDK is online, rebuilds the catalog, snapshots the matching goods into a
	 * one-shot proxy and asks the plugin to refresh product details. The answer reaches the caller
	 * later, through the proxy's onVirtualGoodsUpdate. Any failure on the way unregisters the
	 * proxy and reports an empty list with a VirtualGoodsException wrapping the cause.
	 */
	public void findIapPackages(VirtualGoodIdsAndCategoriesBuilder builder, FindVirtualGoodsCallback findVirtualGoodsCallback, CallbackContext callbackContext, boolean alsoInvokeCallbackCenter) {
		FindVirtualGoodsCallbackProxy proxy = null;
		try {
			GalnofenUtil.assertGalnofenOnline();
			reloadPackages();
			// The proxy registers itself in its constructor, so the listener is in place before
			// updateProductDetails triggers the update.
			proxy = new FindVirtualGoodsCallbackProxy(getVirtualGoods(builder), findVirtualGoodsCallback, callbackContext, alsoInvokeCallbackCenter);
			String iapPluginName = getIapPluginName();
			IapPlugin iapPlugin = getIapPluginByPluginName(iapPluginName);
			iapPlugin.updateProductDetails();
		} catch (Exception e) {
			log.d(e);
			// The proxy is still null when the failure came from the online check, the reload or
			// the filtering.
			if (proxy != null) {
				proxy.removeCallback();
			}
			GalnofenException exception = ExceptionManager.newException(VirtualGoodsException.class, e);
			getIapPackageFinderCallback(findVirtualGoodsCallback, alsoInvokeCallbackCenter).onFindVirtualGoods(new ArrayList<VirtualGood>(), callbackContext, exception);
		}
	}

	/**
	 * Each key under "packages" is a virtualGoodId. A package's items come either from a "bundle"
	 * object, whose keys are product ids each holding a "qty", or from a single "productId" with a
	 * "qty". Items missing from products are skipped. A package is dropped when no item resolves
	 * or when its items are of mixed types. Each package is parsed in its own try, so one bad
	 * entry is only logged and the others still load.
	 */
	private void reloadPackages() {
		JSONObject json = services.getEnvars().getJson("virtualstore");
		JSONObject packagesJson = json.optJSONObject("packages");

		VirtualItemModule virtualItemModule = services.getModuleManager().getModule(VirtualItemModule.class);
		// With no VirtualItemModule the empty map resolves no item, so no package is added.
		ConcurrentHashMap<String, VirtualItem> products = null;
		if (virtualItemModule != null) {
			products = virtualItemModule.getProducts();
		} else {
			products = new ConcurrentHashMap<String, VirtualItem>();
		}

		// The catalog is cleared only when a packages object exists; otherwise the previous goods
		// stay in place.
		if (json.has("packages") && packagesJson != null) {
			Iterator<String> it = packagesJson.keys();

			virtualGoods.clear();
			while (it.hasNext()) {
				try {
					String virtualGoodId = it.next();
					JSONObject packageJson = packagesJson.optJSONObject(virtualGoodId);
					if (packageJson != null) {
						ArrayList<VirtualItemAndQuantity> virtualItemBundleArray = new ArrayList<VirtualItemAndQuantity>();
						JSONObject bundleJson = JsonHelper.traverse(packageJson, "bundle").asJSONObject();

						if (bundleJson != null) {
							Iterator<String> keys = bundleJson.keys();
							while (keys.hasNext()) {
								String key = keys.next();

								VirtualItem virtualItem = products.get(key);
								if (virtualItem != null && bundleJson.optJSONObject(key) != null) {
									// When isVirtualQty is true, each known bundle item is added
									// with quantity 0, even without "qty". When it is false, an
									// entry without "qty" is skipped. Example:
									// {"coin":{"qty":100}} with isVirtualQty false yields coin
									// x100.
									if (!JsonHelper.traverse(packageJson, "isVirtualQty").asBoolean(false)) {
										if (bundleJson.optJSONObject(key).has("qty")) {
											virtualItemBundleArray.add(new VirtualItemAndQuantity(virtualItem, JsonHelper.traverse(bundleJson, key, "qty").asInt(0)));
										}
									} else {
										// variable quantity packages carry no fixed quantity
										virtualItemBundleArray.add(new VirtualItemAndQuantity(virtualItem, 0));
									}
								}
							}
						} else {
							// With no bundle object, the package maps to one product; a missing or
							// unknown productId leaves the list empty, and the package is dropped.
							String key = JsonHelper.traverse(packageJson, "productId").asString();
							if (key != null) {
								VirtualItem virtualItem = products.get(key);
								if (virtualItem != null) {
									virtualItemBundleArray.add(new VirtualItemAndQuantity(virtualItem, JsonHelper.traverse(packageJson, "qty").asInt(0)));
								}
							}
						}

						if (virtualItemBundleArray.size() > 0) {
							// check that all VirtualItems are of the same type
							boolean validBundle = true;
							// Every item must match the first item's type; one mismatch rejects
							// the whole package.
							VirtualItemType type = virtualItemBundleArray.get(0).getVirtualItem().getType();
							for (VirtualItemAndQuantity itemAndQuantity: virtualItemBundleArray) {
								if (!type.equals(itemAndQuantity.getVirtualItem().getType())) {
									validBundle = false;
								}
							}

							if (validBundle) {
								JSONObject priceJson = JsonHelper.traverse(packageJson, "price").asJSONObject(null);
								String value;
								String currency;
								// Price comes either as an object with "value" and "ccy", where
								// ccy defaults to "USD", or as a formatted string that two regexes
								// split. Digits, dots and commas form the value; letters form the
								// currency. Example: "USD 4.99" gives value "4.99" and currency
								// "USD", while "$4.99" gives currency "", because '$' is not a
								// letter.
								if (priceJson != null) {
									value = JsonHelper.traverse(priceJson, "value").asString("");
									currency = JsonHelper.traverse(priceJson, "ccy").asString("USD");
								} else {
									String formattedPrice = JsonHelper.traverse(packageJson, "price").asString();
									value = formattedPrice.replaceAll("[^\\d.,]+", "");
									currency = formattedPrice.replaceAll("[^A-Za-z]+", "");
								}

								ArrayList<String> sections = new ArrayList<String> ();
								// Defaults to an empty array when "section" is absent; each
								// element's toString becomes a category, which getVirtualGoods
								// matches against the builder's categories.
								JSONArray sectionsJson =  JsonHelper.traverse(packageJson, "section").asJSONArray(new JSONArray());

								if (sectionsJson != null) {
									for (int i = 0; i < sectionsJson.length(); i++) {
										sections.add(sectionsJson.get(i).toString());
									}
								}

								PriceAndCurrency priceObject = new PriceAndCurrency(value, currency, priceHelper.parse(value).doubleValue(), true);

								// The sku stays null when the plugin is unavailable; the failure
								// is only logged and the good is still added.
								String sku = null;
								try {
									IapPlugin iapPlugin = getIapPlugin();
									if (iapPlugin != null) {
										sku = iapPlugin.getSku(virtualGoodId);
									}
								} catch (GalnofenException e) {
									log.d("Iap Plugin not available", e);
								}

								String imgUri = JsonHelper.traverse(packageJson, "img").asString();
								ImageValue imageValue = new ImageValue(imgUri);
								// Defaults: visible true, order 0, and empty JSON objects for
								// cargo and flags. The order becomes seqNo, which sorts find
								// results.
								VirtualGood virtualGood = new VirtualGoodImpl(virtualGoodId,
										new VirtualItemBundle(virtualItemBundleArray),
										JsonHelper.traverse(packageJson, "name").asString(),
										JsonHelper.traverse(packageJson, "desc").asString(),
										priceObject,
										imageValue,
										sections,
										JsonHelper.traverse(packageJson, "cargo").asJSONObject(new JSONObject()),
										JsonHelper.traverse(packageJson, "visible").asBoolean(true),
										JsonHelper.traverse(packageJson, "order").asInt(0),
										JsonHelper.traverse(packageJson, "flags").asJSONObject(new JSONObject()),
										JsonHelper.traverse(packageJson, "isVirtualQty").asBoolean(false),
										sku);

								// Keys come from the JSON object's own keys, so each id is stored
								// once per reload.
								virtualGoods.put(virtualGood.getVirtualGoodId(), virtualGood);
							}
						}
					}
				} catch (Exception e) {
					log.d(e);
				}
			}
		}
	}

	/**
	 * Asserts the SDK is online, emits the restore-request tracking event and hands the plugin an
	 * IapRestore carrying an IapRestoreListener and the caller's callback settings; results come
	 * back through that listener. An exception on the way becomes a VirtualGoodsException passed
	 * to restoreFail.
	 */
	public void restore(RestoreVirtualGoodsCallback iapPackagesRestoreCallback, CallbackContext callbackContext, boolean alsoInvokeCallbackCenter) {
		try {
			GalnofenUtil.assertGalnofenOnline();

			getAppEventIapInfoCallback().onRestoreEventRequest();

			IapPlugin iapPlugin = getIapPlugin();
			iapPlugin.restorePurchase(new IapRestore(new IapRestoreListener(callbackCenter, services, this), this, null, getIapPluginName(), iapPackagesRestoreCallback, callbackContext, alsoInvokeCallbackCenter));
		} catch (Exception e) {
			GalnofenException exception = ExceptionManager.newException(VirtualGoodsException.class, e);
			restoreFail(iapPackagesRestoreCallback, callbackContext, alsoInvokeCallbackCenter, exception);
		}
	}

	/**
	 * An unknown id gives a null good, which the overload rejects. A GalnofenException that
	 * escapes the overload goes straight to the caller's callback with a null good; any other
	 * Throwable is only logged.
	 */
	public void purchase(String virtualGoodId, Activity activity, final PurchaseVirtualGoodCallback callback, CallbackContext callbackContext, boolean alsoInvokeCallbackCenter) {
		VirtualGood virtualGood = getVirtualGood(virtualGoodId);
		try {
			purchase(virtualGood, activity, callback, callbackContext, alsoInvokeCallbackCenter);
		} catch (GalnofenException e) {
			log.d("Unable to purchase with virtualStoreId: " + virtualGoodId);
			callback.onPurchaseVirtualGood(null, callbackContext, e);
		} catch (Throwable e) {
			log.e(e);
		}
	}

	/**
	 * Preconditions: the SDK is online, a callback is given unless alsoInvokeCallbackCenter is
	 * set, and the good is non-null. The transaction starts in Init with empty ids, which
	 * onIapBeginTxSuccess fills from the server response. Any exception is reported through
	 * purchaseFail with a Failed transaction that keeps the caller's callback and context.
	 */
	public void purchase(VirtualGood virtualGood, Activity activity, PurchaseVirtualGoodCallback callback, CallbackContext callbackContext, boolean alsoInvokeCallbackCenter) throws GalnofenException {
		try {
			GalnofenUtil.assertGalnofenOnline();
			if (!alsoInvokeCallbackCenter && null == callback) {
				throw ExceptionManager.newException(VirtualGoodCallbackNotSetException.class);
			}
			if (virtualGood == null) {
				throw ExceptionManager.newException(VirtualGoodNotFoundException.class);
			}

			TrackIapInfo trackIapInfo = new TrackIapInfo();
			trackIapInfo.setVirtualGoodId(virtualGood.getVirtualGoodId());
			getAppEventIapInfoCallback().onPurchaseEventRequest(trackIapInfo);

			String appStoreId = services.getAppStore().getIapPluginName();
			IapPurchase iapPurchase = new IapPurchase(
					new IapTransaction("", "", virtualGood.getVirtualGoodId(), "", IapTransaction.TransactionState.Init, appStoreId, "", IapTransaction.SDK_ERROR.NO_ERROR, null, callback, callbackContext, alsoInvokeCallbackCenter)
					, new IapPurchaseListener(), this, activity);

			// Stored before the API call, because the begin-transaction response finds the
			// purchase by this id.
			iapPurchaseRequests.put(iapPurchase.getIapPurchaseId(), iapPurchase);

			JSONObject iapBeginTxParams = new JSONObject()
					.put("appSku", virtualGood.getVirtualGoodId())
					.put("iapPurchaseId", iapPurchase.getIapPurchaseId())
					.put("plugin", iapPurchase.getIapTransaction().getIapPlugin());

			services.getApiManager().execute("iapBeginTx", iapBeginTxParams);
		} catch (Exception e) {
			GalnofenException exception = ExceptionManager.newException(VirtualGoodsException.class, e);
			// An empty appSku is used when the good was not found.
			String appSku = virtualGood != null ? virtualGood.getVirtualGoodId() : "";
			purchaseFail(exception, new IapTransaction("", "", appSku, "", IapTransaction.TransactionState.Failed, "", "", null, null, callback, callbackContext, alsoInvokeCallbackCenter));
		}
	}

	/**
	 * Tracking callback for purchase and restore events, resolved on the system and default
	 * channels.
	 */
	private TrackIapCallback getAppEventIapInfoCallback() {
		return callbackCenter.getCallback(TrackIapCallback.class, callbackCenter.getChannelManager().getSystemChannel(), callbackCenter.getChannelManager().getDefaultChannel());
	}

	/**
	 * Resolves the callback for this type from the caller's own callback and the
	 * alsoInvokeCallbackCenter flag; the same holds for the two lookups below.
	 */
	private PurchaseVirtualGoodCallback getPurchaseStatusCallback(PurchaseVirtualGoodCallback extraCallback, boolean alsoInvokeCallbackCenter) {
		return callbackCenter.getCallback(PurchaseVirtualGoodCallback.class, extraCallback, alsoInvokeCallbackCenter);
	}

	private RestoreVirtualGoodsCallback getProductPackagesRestoreCallback(RestoreVirtualGoodsCallback extraCallback, boolean alsoInvokeCallbackCenter) {
		return callbackCenter.getCallback(RestoreVirtualGoodsCallback.class, extraCallback, alsoInvokeCallbackCenter);
	}

	private FindVirtualGoodsCallback getIapPackageFinderCallback(FindVirtualGoodsCallback extraCallback, boolean alsoInvokeCallbackCenter) {
		return callbackCenter.getCallback(FindVirtualGoodsCallback.class, extraCallback, alsoInvokeCallbackCenter);
	}

	@Override
	public void onCallbackAdd(Callback callback) {
		// When a purchase or restore callback is added, the status proxy is created if it does not
		// exist yet.
		if (callback instanceof PurchaseVirtualGoodCallback
				|| callback instanceof RestoreVirtualGoodsCallback) {
			getIapPackagePurchaseStatusCallbackProxy();
		}
	}

	@Override
	public void onCallbackRemove(Callback callback) {

	}

	@Override
	public void onIapBeginTxSuccess(Api api, ApiPayload apiPayload) {
		// The iapPurchaseId sent in purchase() comes back in the API params and selects the
		// pending purchase.
		String iapPurchaseId = apiPayload.getApiParams().getParamTraverse("iapPurchaseId").asString();
		final IapPurchase iapPurchase = iapPurchaseRequests.get(iapPurchaseId);
		if (iapPurchase != null) {
			try {
				final JSONObject params = apiPayload.getApiParams().getParams();
				// optString with a null default leaves txId, appStoreSku or appSku null when the
				// response omits them.
				String transactionId = params.optString("txId", null);
				String appStoreSku = params.optString("appStoreSku", null);
				String appSku = params.optString("appSku", null);
				IapTransaction iapTransaction = iapPurchase.getIapTransaction();
				iapTransaction.setTransactionId(transactionId);
				iapTransaction.setAppStoreSku(appStoreSku);
				iapTransaction.setAppSku(appSku);

				// The transaction is saved with its server ids before the plugin is asked to start
				// the purchase.
				this.saveIapTransaction(iapTransaction);
				checkoutIapPlugin(iapPurchase);
			} catch (final GalnofenException e) {
				log.d(e);
				// A failure in checkout is reported through the purchase listener, which marks the
				// transaction PendingFail, saves it, notifies the caller and queues it for
				// post-purchase processing.
				iapPurchase.getIapPurchaseListener().onIapFailed(iapPurchase, e);
			}
		} else {
			log.w("iapBeginTx response found no record corresponding to: %s", iapPurchaseId);
		}
	}

	@Override
	public void onIapBeginFail(Api api, ApiPayload apiPayload) {
		String iapPurchaseId = apiPayload.getApiParams().getParamTraverse("iapPurchaseId").asString();
		final IapPurchase iapPurchase = iapPurchaseRequests.get(iapPurchaseId);
		if (iapPurchase != null) {
			// The API's exceptions are only logged; the caller receives a generic "Server Error"
			// exception instead.
			for (GalnofenException exception : api.getExceptions()) {
				log.d(exception);
			}
			if (api != null && iapPurchase.getIapTransaction()!=null) {
				// A fresh Failed transaction carries the original appSku, callback, context and
				// flag, so the caller is notified through purchaseFail.
				purchaseFail(ExceptionManager.newException(GalnofenException.class, "Server Error"), new IapTransaction("", "", iapPurchase.getIapTransaction().getAppSku(), "", IapTransaction.TransactionState.Failed, "", "", null,null,
						iapPurchase.getIapTransaction().getPurchaseStatusCallback(), iapPurchase.getIapTransaction().getCallbackContext(), iapPurchase.getIapTransaction().isAlsoInvokeCallbackCenter()));
			}
		} else {
			log.w("iapBeginTx response found no record corresponding to: %s", iapPurchaseId);
		}
	}

	@Override
	public void onIapEndTxSuccess(Api api, ApiPayload apiPayload) {
	}

	@Override
	public void onIapAckTxSuccess(Api api, ApiPayload apiPayload) {
	}

	@Override
	public void onIapEndTxFail(Api api, ApiPayload apiPayload) {
	}

	@Override
	public void onIapAckTxFail(Api api, ApiPayload apiPayload) {
	}

	@Override
	public void onIapReportRestoreSuccess(final Api api, final ApiPayload apiPayload) {
		final List<String> appSkus = new ArrayList<String> ();

		// Collects the appSku of each restore response; a response with no appSku is skipped, and
		// an entry that is not an object throws inside the loop and is only logged.
		final JSONArray restoreResponses = apiPayload.getApiParams().getParamTraverse("restoreResponses").asJSONArray();
		for (int i = 0 ; i < restoreResponses.length(); i++) {
			try {
				String appSku = restoreResponses.optJSONObject(i).optString( "appSku", null);
				if (appSku != null) {
					appSkus.add(appSku);
				}
			} catch (Exception e) {
				log.d(e);
			}
		}

		services.getHandler().post(new Runnable() {

			@Override
			public void run() {
				try {
					final CallbackContext cbctx = apiPayload.getApiParams().getCallbackContext();
					// The flag defaults to true when the cargo lacks it.
					final boolean alsoInvokeCallbackCenter = apiPayload.getApiParams().getCargo().optBoolean("galnofen:alsoInvokeCallbackCenter", true);
					// The key is rebuilt from the cargo that restoreSuccess bound, so it finds the
					// callback stored there.
					Key key = new Key(apiPayload.getApiParams().getCargo(), callbackCenter.getStorageName());
					RestoreVirtualGoodsCallback callback = callbackCenter.getCallback(RestoreVirtualGoodsCallback.class, key);

					IapPackagePurchaseStatusCallbackProxy iapPackagePurchaseStatusCallbackProxy = getIapPackagePurchaseStatusCallbackProxy();
					iapPackagePurchaseStatusCallbackProxy.onProductRestoreComplete(appSkus, callback, cbctx, alsoInvokeCallbackCenter);
				} catch (Exception e) {
					log.e(e);
				}
			}
		});

		// ArrayList.toString formats the ids, for example "[gem_pack, coin_pack]". This event
		// fires on the calling thread, without waiting for the posted callback delivery.
		getAppEventIapInfoCallback().onRestoreEventComplete(new HashMap<String, String>(){{put("skus", appSkus.toString());}});
	}

	@Override
	public void onIapReportRestoreFail(Api api, ApiPayload apiPayload) {
		// Recovers the context, flag and stored callback from the cargo in the same way as the
		// success path, then reports a generic "Server Error".
		try {
			CallbackContext cbctx = apiPayload.getApiParams().getCallbackContext();
			boolean alsoInvokeCallbackCenter = apiPayload.getApiParams().getCargo().optBoolean("galnofen:alsoInvokeCallbackCenter", true);
			Key key = new Key(apiPayload.getApiParams().getCargo(), callbackCenter.getStorageName());
			RestoreVirtualGoodsCallback callback = callbackCenter.getCallback(RestoreVirtualGoodsCallback.class, key);
			restoreFail(callback, cbctx, alsoInvokeCallbackCenter, ExceptionManager.newException(GalnofenException.class, "Server Error"));
		} catch (Exception e) {
			log.e(e);
		}
	}
	@Override
	public void onIapReportRedeemSuccess(Api api, ApiPayload apiPayload) {
		// Builds an IapRedeem for the plugin named in the params. Each response adds its
		// packageId, appStoreSku and parsed purchaseResponse; an entry whose purchaseResponse
		// cannot be parsed as JSON throws and is skipped. The named plugin then confirms the
		// redeem, and a failed plugin lookup is only logged.
		String pluginName = apiPayload.getApiParams().getParamTraverse("plugin").asString(null);
		IapRedeem iapRedeem = new IapRedeem(pluginName);
		final JSONArray redeemResponses = apiPayload.getApiParams().getParamTraverse("redeemResponses").asJSONArray();
		for (int i = 0 ; i < redeemResponses.length(); i++) {
			try {
				String packageId = redeemResponses.optJSONObject(i).optString( "packageId", null);
				String purchaseResponse = redeemResponses.optJSONObject(i).optString( "purchaseResponse", null);
				String appStoreSku = redeemResponses.optJSONObject(i).optString( "appStoreSku", null);

				IapRedeem.Sku sku = new IapRedeem.Sku(packageId, appStoreSku, new JSONObject(purchaseResponse));
				iapRedeem.addSku(sku);
			} catch (Exception e) {
				log.d(e);
			}
		}

		try {
			IapPlugin plugin = getIapPluginByPluginName(pluginName);
			plugin.confirmRedeem(iapRedeem);
		} catch (GalnofenException e) {
			log.d(e);
		}
	}

	@Override
	public void onIapReportRedeemFail(Api api, ApiPayload apiPayload) {
	}

	@Override
	public void onPluginManagerUpdate() {
	}

	private void updateProductDetails() throws VirtualGoodsException {
	}

	/**
	 * The plugin comes from the transaction's own plugin name. Product details are refreshed and
	 * then the purchase is requested. Each step stamps its own SDK_ERROR on the transaction before
	 * rethrowing as VirtualGoodsException, so the transaction records which step failed.
	 */
	private void checkoutIapPlugin(IapPurchase iapPurchase) throws GalnofenException {
		IapPlugin iapPlugin = getIapPlugin(iapPurchase.getIapTransaction());

		try {
			iapPlugin.updateProductDetails();
		} catch (Exception e) {
			iapPurchase.getIapTransaction().setSdkError(IapTransaction.SDK_ERROR.UPDATE_PRODUCT_ERROR);
			throw ExceptionManager.newException(VirtualGoodsException.class, e);
		}
		try {
			iapPlugin.requestPurchase(iapPurchase);
		} catch (Exception e) {
			iapPurchase.getIapTransaction().setSdkError(IapTransaction.SDK_ERROR.REQUEST_PURCHASE_ERROR);
			throw ExceptionManager.newException(VirtualGoodsException.class, e);
		}
	}

	public void confirmIapPurchase(IapTransaction iapTransaction) throws GalnofenException {
		// Uses the plugin named on the transaction rather than the default plugin.
		IapPlugin iapPlugin = getIapPlugin(iapTransaction);
		iapPlugin.confirmPurchase(iapTransaction);
	}

	public void saveIapTransaction(IapTransaction iapTransaction) {
		getIapStore().save(iapTransaction);
		log.i(iapTransaction.toString());
	}

	/**
	 * The callback delivery is posted to the services handler, while the tracking event runs right
	 * away on the calling thread, so tracking can happen before the caller's callback.
	 */
	public void purchaseSuccess(final IapTransaction iapTransaction) {
		final String appSku = iapTransaction.getAppSku();
		final String transactionId = iapTransaction.getTransactionId();
		log.d("iapSuccess sku:%s", appSku);
		services.getHandler().post(new Runnable() {

			@Override
			public void run() {
				try {
					IapPackagePurchaseStatusCallbackProxy iapPackagePurchaseStatusProxyCallback = getIapPackagePurchaseStatusCallbackProxy();
					iapPackagePurchaseStatusProxyCallback.onProductPurchaseComplete(iapTransaction);
				} catch (Exception e) {
					log.e(e);
				}
			}
		});
		TrackIapInfo trackIapInfo = getAppEventIapInfo(iapTransaction);
		getAppEventIapInfoCallback().onPurchaseEventComplete(trackIapInfo);
	}
	/**
	 * Quantity defaults to 1. Localized data comes first from the transaction's receipt info and
	 * otherwise from the good; when present, it supplies title, price and currency, plus quantity
	 * for variable-quantity goods. Any failure, such as an unknown package with no receipt info,
	 * is logged and the fields set so far are returned.
	 */
	private TrackIapInfo getAppEventIapInfo(IapTransaction iapTransaction) {
		TrackIapInfo trackIapInfo = new TrackIapInfo();
		trackIapInfo.setQuantity(1);
		trackIapInfo.setVirtualGoodId(iapTransaction.getAppSku());
		trackIapInfo.setPurchaseResponse(iapTransaction.getPurchaseResponse());
		trackIapInfo.setAppStoreSku(iapTransaction.getAppStoreSku());
		trackIapInfo.setTransactionId(iapTransaction.getTransactionId());
		trackIapInfo.setOrderId(iapTransaction.getOrderId());
		trackIapInfo.setAppStore(iapTransaction.getAppStore());
		try {
			// getPackage also refreshes the localized data on the cached good as a side effect.
			VirtualGood virtualGood = getPackage(iapTransaction.getIapPlugin(), iapTransaction.getAppSku());
			IapAppStoreLocalizedData iapAppStoreInfo = iapTransaction.getIapAppStoreReceiptInfo();
			if (iapAppStoreInfo == null) {
				iapAppStoreInfo = (IapAppStoreLocalizedData) virtualGood.getAppStoreLocalizedData();
			}
			if (iapAppStoreInfo != null) {
				if (virtualGood.isVariableQuantity()) {
					trackIapInfo.setQuantity(iapAppStoreInfo.getVirtualQuantity());
				}
				trackIapInfo.setAppStoreProductTitle(iapAppStoreInfo.getProductTitle());
				trackIapInfo.setPrice(iapAppStoreInfo.getPriceAmount());
				trackIapInfo.setCurrency(iapAppStoreInfo.getPriceCurrency());
			}
		} catch (Exception e) {
			log.v(e.toString());
		}
		return trackIapInfo;
	}

	/**
	 * Posts the failure to the status proxy and sends a tracking event with packageId, the
	 * exception text and, when it can be built, the exception's top three stack frames.
	 */
	public void purchaseFail(final GalnofenException e, final IapTransaction iapTransaction) {
		final String appSku = iapTransaction.getAppSku();
		log.d("iapFailed sku:%s exception:%s", appSku, e);
		services.getHandler().post(new Runnable() {

			@Override
			public void run() {
				try {
					IapPackagePurchaseStatusCallbackProxy iapPackagePurchaseStatusProxyCallback = getIapPackagePurchaseStatusCallbackProxy();
					iapPackagePurchaseStatusProxyCallback.onProductPurchaseFail(iapTransaction, e);
				} catch (Exception e) {
					log.e(e);
				}
			}
		});
		TrackIapInfo trackIapInfo = getAppEventIapInfo(iapTransaction);
		getAppEventIapInfoCallback().onPurchaseEventFail(trackIapInfo, new HashMap<String, String>(){{put("packageId",appSku);
																			put("reason", e.toString());
																				String stackTrace=extractStackTrace(e.getStackTrace(), 3);
																				if (stackTrace!=null) {
																					put("stackTrace", stackTrace);
																				}
																			}});
	}

	/**
	 * Clamps size to the array length and writes each frame followed by a newline. Example: size 3
	 * with two frames gives two lines. Returns null only when building fails, for instance on a
	 * null array.
	 */
	private static String extractStackTrace(StackTraceElement[] stackTraceElements, int size) {
		String s = null;
		try {
			if (size > stackTraceElements.length) {
				size = stackTraceElements.length;
			}
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < size; i++) {
				stringBuilder.append(stackTraceElements[i]).append("\n");
			}
			s = stringBuilder.toString();
		} catch (Exception e) {
			log.d(e);
		}
		return s;
	}

	/**
	 * Posts the cancellation to the status proxy, which reports it as PurchaseCancelledException,
	 * then sends the cancel tracking event on the calling thread.
	 */
	public void purchaseCancel(final IapTransaction iapTransaction) {
		final String appSku = iapTransaction.getAppSku();
		log.d("iapCanceled sku:%s", appSku);
		services.getHandler().post(new Runnable() {

			@Override
			public void run() {
				try {
					IapPackagePurchaseStatusCallbackProxy iapPackagePurchaseStatusProxyCallback = getIapPackagePurchaseStatusCallbackProxy();
					iapPackagePurchaseStatusProxyCallback.onProductPurchaseCancel(iapTransaction);
				} catch (Exception e) {
					log.e(e);
				}
			}
		});

		TrackIapInfo trackIapInfo = getAppEventIapInfo(iapTransaction);
		getAppEventIapInfoCallback().onPurchaseEventCancel(trackIapInfo);
	}

	/**
	 * Stores the restore callback in the callback center and binds its key, the callback context
	 * and the alsoInvokeCallbackCenter flag into the cargo. The cargo is sent with
	 * "iapReportRestore" and read back from the API params in onIapReportRestoreSuccess and
	 * onIapReportRestoreFail. If building or sending fails, the caller is notified through
	 * restoreFail.
	 */
	private void restoreSuccess(IapRestore iapRestore) {
		try {
			JSONObject cargo = new JSONObject();
			cargo.put("galnofen:alsoInvokeCallbackCenter", iapRestore.isAlsoInvokeCallbackCenter());
			CallbackContext.bindToCargo(cargo, iapRestore.getCallbackContext());
			Key key = callbackCenter.storeCallback(iapRestore.getIapPackagesRestoreCallback());
			key.bindKeyToCargo(cargo);

			JSONObject params = new JSONObject();
			params.put("plugin", iapRestore.getIapPluginName());
			params.put("restoreResponses", iapRestore.getSkuJSONArray());
			params.put("restoreStatus", IapRestore.RestoreStatus.COMPLETED.toString());
			params.put("cargo", cargo);
			services.getApiManager().execute("iapReportRestore", params);
		} catch (Exception e) {
			GalnofenException exception = ExceptionManager.newException(VirtualGoodsException.class, e);
			restoreFail(iapRestore.getIapPackagesRestoreCallback(), iapRestore.getCallbackContext(), iapRestore.isAlsoInvokeCallbackCenter(), exception);
		}

	}

	/**
	 * The caller's callback receives an empty list with the exception on the handler thread; the
	 * fail tracking event carries the exception text.
	 */
	private void restoreFail(final RestoreVirtualGoodsCallback iapPackagesRestoreCallback, final CallbackContext callbackContext, final boolean alsoInvokeCallbackCenter, final GalnofenException e) {
		log.d("restoreFailed  exception:%s", e.toString());
		services.getHandler().post(new Runnable() {

			@Override
			public void run() {
				try {
					IapPackagePurchaseStatusCallbackProxy iapPackagePurchaseStatusCallbackProxy = getIapPackagePurchaseStatusCallbackProxy();
					iapPackagePurchaseStatusCallbackProxy.onProductRestoreFail(iapPackagesRestoreCallback, callbackContext, alsoInvokeCallbackCenter, e);
				} catch (Exception e) {
					log.e(e);
				}
			}
		});

		getAppEventIapInfoCallback().onRestoreEventFail(new HashMap<String, String>() {{put("error", e.toString());}});
	}

	/**
	 * Wraps each stored transaction of the plugin in a new IapPurchase with a fresh listener and
	 * no activity, so outcomes again go through IapPurchaseListener.
	 */
	public List<IapPurchase> getIapPurchases(String iapPluginName) {
		ArrayList<IapPurchase> iapPurchases = new ArrayList<IapPurchase>();
		List<IapTransaction> iapTransactions = getIapStore().getTransactions(iapPluginName);
		for (IapTransaction iapTransaction: iapTransactions) {
			iapPurchases.add(new IapPurchase(iapTransaction, new IapPurchaseListener(), this, null));
		}
		return iapPurchases;
	}

	/**
	 * Returns the cached good, or null after logging when the id is unknown. When a plugin name is
	 * given, the plugin's app-store info is written onto the shared cached object, so every holder
	 * of it sees the update. A failed plugin lookup throws.
	 */
	public VirtualGood getPackage(String iapPluginName, String packageId) throws GalnofenException {
		VirtualGood virtualGood = getVirtualGood(packageId);
		if (virtualGood == null) {
			log.d("Package " + packageId + " does not exist.");
		} else if (iapPluginName != null && iapPluginName.length() > 0){
			IapPlugin iapPlugin = getIapPluginByPluginName(iapPluginName);
			virtualGood.setAppStoreLocalizedData(iapPlugin.getIapAppStoreInfo(packageId));
		}
		return virtualGood;
	}

	private PurchaseVirtualGoodCallback getProductPurchaseCallback(PurchaseVirtualGoodCallback extraCallback, boolean alsoInvokeCallbackCenter) {
		return callbackCenter.getCallback(PurchaseVirtualGoodCallback.class, extraCallback, alsoInvokeCallbackCenter);
	}

	/**
	 * Lazily creates one proxy and returns the same instance afterwards.
	 */
	public IapPackagePurchaseStatusCallbackProxy getIapPackagePurchaseStatusCallbackProxy() {
		if (iapPackagePurchaseStatusCallbackProxy == null) {
			iapPackagePurchaseStatusCallbackProxy = new IapPackagePurchaseStatusCallbackProxy();
		}
		return iapPackagePurchaseStatusCallbackProxy;
	}

	@Override
	public void onIapRedeemSuccess(IapRedeem iapRedeem) {
		try {
			JSONObject params = new JSONObject();
			params.put("plugin", iapRedeem.getIapPluginName());
			params.put("redeemResponses", iapRedeem.getSkuJSONArray());
			params.put("redeemStatus", IapRedeem.RedeemStatus.COMPLETED.toString());
			services.getApiManager().execute("iapReportRedeem", params);
		} catch (Exception e) {
			log.d(e);
		}
	}

	@Override
	public void onIapRedeemFailed(IapRedeem iapRedeem) {
	}

	@Override
	public void onEnvarsUpdate() {
		// The catalog is rebuilt on each envars update, as it is on the first load below.
		reloadPackages();
	}

	@Override
	public void onEnvarsLoad() {
		reloadPackages();
	}

	/**
	 * A null result becomes a PluginException carrying the name; that exception and any other
	 * GalnofenException from the lookup are rethrown wrapped in a GalnofenException.
	 */
	private IapPlugin getIapPluginByPluginName(String pluginName) throws GalnofenException {
		try {
			IapPlugin iapPlugin = (IapPlugin) services.getPluginManager().getPlugin(pluginName);
			if (iapPlugin == null) {
				throw ExceptionManager.newException(PluginException.class, pluginName);
			}
			return iapPlugin;
		} catch (GalnofenException e) {
			throw ExceptionManager.newException(GalnofenException.class, e);
		}
	}

	public IapPlugin getIapPlugin(IapTransaction iapTransaction) throws GalnofenException {
		String appStoreName = iapTransaction.getIapPlugin();
		// A missing plugin name is recorded on the transaction as MISSING_APPSTORE before the
		// exception is thrown.
		if (appStoreName == null || appStoreName.equals("")) {
			iapTransaction.setSdkError(IapTransaction.SDK_ERROR.MISSING_APPSTORE);
			throw ExceptionManager.newException(PluginException.class);
		}
		return getIapPluginByPluginName(appStoreName);
	}

	public IapPlugin getIapPlugin() throws GalnofenException {
		// Uses the default plugin chosen at boot.
		String iapPluginName = getIapPluginName();
		return getIapPluginByPluginName(iapPluginName);
	}

	/**
	 * Throws a GalnofenException when no plugin was discovered at boot; a Throwable that is not an
	 * Exception is only logged, and null is returned.
	 */
	public String getIapPluginName() throws GalnofenException {
		String pluginName = null;
		try {
			if (this.iapPluginClassMeta == null) {
				throw ExceptionManager.newException(PluginException.class);
			}
			pluginName = this.iapPluginClassMeta.getPluginName();
		} catch (Exception e) {
			throw ExceptionManager.newException(GalnofenException.class, e);
		} catch (Throwable e) {
			log.e(e);
		}
		return pluginName;
	}

	public IapStore getIapStore() {
		if (this.iapStore == null) {
			this.iapStore = new IapStore(services);
		}
		return this.iapStore;
	}

	public void consumePackages() throws GalnofenException {
		// Delegates to the default plugin; throws when no plugin is available.
		IapPlugin iapPlugin = getIapPlugin();
		iapPlugin.consumePackages();
	}

	/**
	 * Maps a transaction state to an API purchase status name. The pending-verify, verified and
	 * pending-success states give "COMPLETED", the fail states give "FAILED" and the cancel states
	 * give "CANCELED". Any other state, such as Init, gives null.
	 */
	private String getPurchaseStatus(IapTransaction.TransactionState transactionState) {
		String purchaseStatus = null;
		switch (transactionState) {
			case PendingVerify:
			case Verified:
			case PendingSuccessCallback:
				purchaseStatus = IapApiHelper.API_PURCHASE_STATUS.COMPLETED.name();
				break;
			case PendingFail:
			case Failed:
				purchaseStatus = IapApiHelper.API_PURCHASE_STATUS.FAILED.name();
				break;
			case PendingCancel:
			case Canceled:
				purchaseStatus = IapApiHelper.API_PURCHASE_STATUS.CANCELED.name();
				break;
			default:
				break;
		}
		return purchaseStatus;
	}

	/**
	 * Used to get this module instance from the running Galnofen instance
	 * @return VirtualGoodModule
	 * @throws ModuleNotFoundException
	 * @throws ClassCastException
	 */
	public static VirtualGoodModule getModule() throws ModuleNotFoundException, ClassCastException {
		return GalnofenInternal.getInstance().getModule(VirtualGoodModule.class);
	}

	/**
	 * Reports the event through AppEventModule; when that module is not loaded, the
	 * ModuleNotFoundException is only logged.
	 */
	private static void logEvent(String eventName, Map<String, String> params) {
		try {
			AppEventModule.getModule().report(eventName, params, null, null, null, true);
		} catch (ModuleNotFoundException e) {
			log.d(e);
		}
	}

	/**
	 * Static, so it holds the module explicitly. It sets the restore status and forwards to
	 * restoreSuccess or restoreFail. On failure, the plugin's exception, if any, becomes the cause
	 * of a RestoreFailedException.
	 */
	public static class IapRestoreListener implements galnofen.android.virtualgood.impl.plugin.interfaces.IapRestoreListener {
		private GalnofenServices galnofenServices;
		private CallbackCenter callbackCenter;
		private VirtualGoodModule virtualGoodModule;

		public IapRestoreListener(CallbackCenter callbackCenter, GalnofenServices galnofenServices, VirtualGoodModule virtualGoodModule) {
			this.galnofenServices = galnofenServices;
			this.callbackCenter = callbackCenter;
			this.virtualGoodModule = virtualGoodModule;
		}

		@Override
		public void onIapRestoreSuccess(IapRestore iapRestore) {
			try {
				iapRestore.setRestoreStatus(IapRestore.RestoreStatus.COMPLETED);
				this.virtualGoodModule.restoreSuccess(iapRestore);
			} catch (Exception e) {
				log.d(e);
			}
		}

		@Override
		public void onIapRestoreFailed(IapRestore iapRestore) {
			try {
				iapRestore.setRestoreStatus(IapRestore.RestoreStatus.FAILED);
				GalnofenException e = iapRestore.getGalnofenException();
				if (e != null) {
					this.virtualGoodModule.restoreFail(iapRestore.getIapPackagesRestoreCallback(), iapRestore.getCallbackContext(), iapRestore.isAlsoInvokeCallbackCenter(), ExceptionManager.newException(RestoreFailedException.class, e));
				} else {
					this.virtualGoodModule.restoreFail(iapRestore.getIapPackagesRestoreCallback(), iapRestore.getCallbackContext(), iapRestore.isAlsoInvokeCallbackCenter(), ExceptionManager.newException(RestoreFailedException.class));
				}
			} catch (Exception e) {
				log.d(e);
			}
		}
	}

	/**
	 * Inner class, so it uses the module's store and post-purchase processor. Each outcome sets a
	 * pending state, saves it, then queues and runs the processor. Failure and cancel notify the
	 * caller right away; success does not notify here, and the transaction goes to the processor
	 * in PendingVerify.
	 */
	public class IapPurchaseListener implements galnofen.android.virtualgood.impl.plugin.interfaces.IapPurchaseListener {
		@Override
		public void onIapSuccess(IapPurchase iapPurchase) {
			IapTransaction iapTransaction = iapPurchase.getIapTransaction();
			iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingVerify);
			// Saved before queuing, so the store already holds PendingVerify when the processor
			// runs.
			getIapStore().save(iapTransaction);
			postPurchaseProcessor.add(iapTransaction);
			postPurchaseProcessor.run();
		}

		@Override
		public void onIapFailed(IapPurchase iapPurchase, final GalnofenException e) {
			IapTransaction iapTransaction = iapPurchase.getIapTransaction();
			iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingFail);
			getIapStore().save(iapTransaction);
			purchaseFail(e, iapTransaction);
			postPurchaseProcessor.add(iapTransaction);
			postPurchaseProcessor.run();
		}

		@Override
		public void onIapCanceled(IapPurchase iapPurchase) {
			IapTransaction iapTransaction = iapPurchase.getIapTransaction();
			iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingCancel);
			getIapStore().save(iapTransaction);
			purchaseCancel(iapTransaction);
			postPurchaseProcessor.add(iapTransaction);
			postPurchaseProcessor.run();
		}
	}

	/**
	 * One-shot listener for a find request. It holds the goods snapshot and the caller's callback
	 * settings until the plugin reports that product details were updated.
	 */
	private class FindVirtualGoodsCallbackProxy implements VirtualGoodsUpdateCallback {
		private FindVirtualGoodsCallback findVirtualGoodsCallback;
		private CallbackContext callbackContext;
		private boolean alsoInvokeCallbackCenter;
		private ArrayList<VirtualGood> requestPackages;

		public FindVirtualGoodsCallbackProxy(ArrayList<VirtualGood> virtualGoods, FindVirtualGoodsCallback findVirtualGoodsCallback, CallbackContext callbackContext, boolean alsoInvokeCallbackCenter) {
			this.findVirtualGoodsCallback = findVirtualGoodsCallback;
			this.callbackContext = callbackContext;
			this.alsoInvokeCallbackCenter = alsoInvokeCallbackCenter;
			this.requestPackages = virtualGoods;
			// Registered only on the system channel, where removeCallback looks for it.
			callbackCenter.addCallback(this, callbackCenter.getChannelManager().getSystemChannel());
		}

		@Override
		public void onVirtualGoodsUpdate(GalnofenException e) {
			// Unregisters first, so each find answers once, even if more updates arrive.
			removeCallback();
			try {
				String iapPluginName = getIapPluginName();
				for (VirtualGood virtualGood: this.requestPackages) {
					try {
						// getPackage returns the current catalog object; copying its localized
						// data onto the snapshot covers goods that a reload replaced since the
						// find began.
						VirtualGood localizedVirtualGood = getPackage(iapPluginName, virtualGood.getVirtualGoodId());
						if (localizedVirtualGood != null) {
							virtualGood.setAppStoreLocalizedData(localizedVirtualGood.getAppStoreLocalizedData());
						}
					} catch (GalnofenException e1) {
						log.d(e1);
					}
				}
			} catch (GalnofenException e1) {
				log.d(e1);
			}
			// Sorts ascending by seqNo, which comes from the package "order" field. Example:
			// orders 3, 1, 2 come out as 1, 2, 3; Collections.sort is stable, so equal orders keep
			// the filter order.
			Collections.sort(this.requestPackages, new Comparator<VirtualGood>() {
				@Override public int compare(VirtualGood virtualGood, VirtualGood virtualGood2) {
					return Integer.valueOf(virtualGood.getSeqNo()).compareTo(Integer.valueOf(virtualGood2.getSeqNo()));
				}
			});
			// The update's exception, possibly null, is passed to the caller together with the
			// sorted goods.
			getIapPackageFinderCallback(this.findVirtualGoodsCallback, this.alsoInvokeCallbackCenter).onFindVirtualGoods(this.requestPackages, this.callbackContext, e);
		}

		private void removeCallback() {
			callbackCenter.removeCallback(this, callbackCenter.getChannelManager().getSystemChannel());
		}
	}

	/**
	 * Concrete subclass that passes every field unchanged to VirtualGood's constructor, for
	 * reloadPackages.
	 */
	private static final class VirtualGoodImpl extends VirtualGood {
		VirtualGoodImpl(String virtualGoodId, VirtualItemBundle virtualItemBundle, String name, String description, PriceAndCurrency amount, ImageValue imageValue, ArrayList<String> categories, JSONObject cargo, boolean visible, int seqNo, JSONObject flags, boolean variableQuantity, String sku) {
			super(virtualGoodId, virtualItemBundle, name, description, amount, imageValue, categories, cargo, visible, seqNo, flags, variableQuantity, sku);
		}
	}


	/**
	 * Turns posted transaction and restore outcomes into PurchaseVirtualGoodCallback and
	 * RestoreVirtualGoodsCallback calls, each guarded so a failure is logged rather than thrown
	 * onto the handler thread.
	 */
	private class IapPackagePurchaseStatusCallbackProxy {
		/**
		 * Snapshot of the catalog taken when the proxy is created; later reloads do not change it.
		 */
		private HashMap<String, VirtualGood> storeProductPackages = new HashMap<String, VirtualGood>();

		private IapPackagePurchaseStatusCallbackProxy() {
			try {
				// An empty builder applies no filter, so the snapshot holds every good; any error
				// while taking it is printed and the map stays partly filled.
				ArrayList<VirtualGood> virtualGoodArrayList = getVirtualGoods(new VirtualGoodIdsAndCategoriesBuilder());
				for (VirtualGood virtualGood : virtualGoodArrayList) {
					storeProductPackages.put(virtualGood.getVirtualGoodId(), virtualGood);
				}
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}

		public void onProductPurchaseComplete(IapTransaction iapTransaction) {
			try {
				// getPackage returns null for an unknown id without throwing, so success can be
				// reported with a null good. Only a thrown lookup error turns into a
				// VirtualGoodsException with a null good.
				VirtualGood virtualGood = getPackage(iapTransaction.getIapPlugin(), iapTransaction.getAppSku());
				getPurchaseStatusCallback(iapTransaction.getPurchaseStatusCallback(), iapTransaction.isAlsoInvokeCallbackCenter()).onPurchaseVirtualGood(virtualGood, iapTransaction.getCallbackContext(), null);
			} catch (Exception e) {
				log.d(e);
				GalnofenException exception = ExceptionManager.newException(VirtualGoodsException.class, e);
				getPurchaseStatusCallback(iapTransaction.getPurchaseStatusCallback(), iapTransaction.isAlsoInvokeCallbackCenter()).onPurchaseVirtualGood(null, iapTransaction.getCallbackContext(), exception);
			}
		}

		public void onProductPurchaseFail(IapTransaction iapTransaction, GalnofenException exception) {
			try {
				VirtualGood virtualGood = getPackage(iapTransaction.getIapPlugin(), iapTransaction.getAppSku());
				// When the lookup succeeds, the original failure exception is passed on unchanged.
				getPurchaseStatusCallback(iapTransaction.getPurchaseStatusCallback(), iapTransaction.isAlsoInvokeCallbackCenter()).onPurchaseVirtualGood(virtualGood, iapTransaction.getCallbackContext(), exception);
			} catch (Exception e) {
				log.d(e);
				GalnofenException ce = ExceptionManager.newException(VirtualGoodsException.class, e);
				getPurchaseStatusCallback(iapTransaction.getPurchaseStatusCallback(), iapTransaction.isAlsoInvokeCallbackCenter()).onPurchaseVirtualGood(null, iapTransaction.getCallbackContext(), ce);
			}
		}

		public void onProductPurchaseCancel(IapTransaction iapTransaction) {
			try {
				VirtualGood virtualGood = getPackage(iapTransaction.getIapPlugin(), iapTransaction.getAppSku());
				// If the lookup throws, the error is only logged and the caller is not told of the
				// cancel.
				getPurchaseStatusCallback(iapTransaction.getPurchaseStatusCallback(), iapTransaction.isAlsoInvokeCallbackCenter()).onPurchaseVirtualGood(virtualGood, iapTransaction.getCallbackContext(), ExceptionManager.newException(PurchaseCancelledException.class));
			} catch (Exception e) {
				log.d(e);
			}
		}

		public void onProductRestoreComplete(List<String> restoredPackageIds, RestoreVirtualGoodsCallback iapPackagesRestoreCallback, CallbackContext callbackContext, boolean alsoInvokeCallbackCenter) {
			try {
				ArrayList<VirtualGood> list = null;
				// Handled apart because an empty id list in getVirtualGoods means no filter and
				// would return the whole catalog. Otherwise, restored ids missing from the catalog
				// are dropped.
				if (restoredPackageIds.isEmpty()) {
					list = new ArrayList<VirtualGood> ();
				} else {
					list = getVirtualGoods(new VirtualGoodIdsAndCategoriesBuilder().setVirtualGoodIds(restoredPackageIds.toArray(new String[restoredPackageIds.size()])));
				}
				getProductPackagesRestoreCallback(iapPackagesRestoreCallback, alsoInvokeCallbackCenter).onRestoreVirtualGoods(list, callbackContext, null);
			} catch (Exception e) {
				log.d(e);
			}
		}

		public void onProductRestoreFail(RestoreVirtualGoodsCallback iapPackagesRestoreCallback, CallbackContext callbackContext, boolean alsoInvokeCallbackCenter, GalnofenException exception) {
			try {
				// A failed restore always reports an empty list together with the exception.
				getProductPackagesRestoreCallback(iapPackagesRestoreCallback, alsoInvokeCallbackCenter).onRestoreVirtualGoods(new ArrayList<VirtualGood>(), callbackContext, exception);
			} catch (Exception e) {
				log.d(e);
			}
		}
	}
}
