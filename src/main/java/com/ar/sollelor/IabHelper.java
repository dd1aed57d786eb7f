/*
 * Wraps the product store behind in-app billing calls. startSetup must complete first: until then,
 * queries and purchases report IABHELPER_SETUP_NOT_DONE and consume throws. Query and purchase
 * results are posted to the main looper, so listeners always run there, after the calling method
 * has returned. A purchase flow stores its request code, SKU and listener, then feeds the store's
 * answer into handleActivityResult. That method clears the stored state, checks the returned SKU
 * and builds the Purchase. Only one flow is tracked at a time.
 */
package com.ar.sollelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Talks to the billing store (BillingStoreStandIn) for in-app products: setup, inventory queries,
 * the purchase flow and consumption. Every listener is called on the main looper.
 */
public class IabHelper {
	static final String TAG = "IabHelper";

	/** Response codes of the store. */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	/** Codes of this helper; -1011 is the one BillHelper sets when the payload check fails. */
	private static final int IABHELPER_SETUP_NOT_DONE = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1011;

	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context mContext;
	/**
	 * Bound to the main looper whatever thread creates the helper, so every listener below runs on
	 * the UI thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Set only inside the posted setup runnable, so a call made right after startSetup, before
	 * that runnable runs, still sees false.
	 */
	private boolean mSetupDone = false;

	/** The purchase flow in progress: its request code, SKU and listener. */
	private int mRequestCode;
	private String mPurchasingSku;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * @param base64PublicKey the app's key for checking the store's signatures. The stand-in store
	 *            signs nothing, so there is nothing to check it against.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept instead of the caller's, so the helper does not keep an
		// activity alive.
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Connects to the store; the listener hears the outcome on the main looper.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Nothing is checked before the flag is set, so setup always reports OK.
				mSetupDone = true;
				if (listener != null)
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/**
	 * Reads the owned purchases and the details of the given SKUs (and of the owned ones) from
	 * the store; the listener gets them as an Inventory on the main looper.
	 */
	public void queryInventoryAsync(final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Posted even when called on the main thread, so the listener never runs inside this call.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				Inventory inventory = null;
				if (!mSetupDone) {
					result = new IabResult(IABHELPER_SETUP_NOT_DONE, "Setup is not done.");
				} else {
					try {
						// queryInventory runs inside the posted runnable, on the main looper.
						inventory = queryInventory(moreSkus);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
					} catch (JSONException e) {
						// A parse error in any purchase or SKU gives a null inventory with
						// IABHELPER_BAD_RESPONSE; nothing partial is returned.
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad inventory data from the store.");
					}
				}
				if (listener != null)
					listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	private Inventory queryInventory(List<String> moreSkus) throws JSONException {
		Inventory inventory = new Inventory();
		// The LinkedHashSet drops duplicates and keeps their order, so an owned SKU that is also
		// in moreSkus gets its details only once.
		Set<String> skus = new LinkedHashSet<String>();
		for (String json : BillingStoreStandIn.ownedPurchasesJson()) {
			// Owned purchases are built with an empty signature.
			Purchase p = new Purchase(ITEM_TYPE_INAPP, json, "");
			inventory.addPurchase(p);
			skus.add(p.getSku());
		}
		if (moreSkus != null)
			skus.addAll(moreSkus);
		for (String sku : skus)
			inventory.addSkuDetails(new SkuDetails(BillingStoreStandIn.skuDetailsJson(sku)));
		logDebug("Inventory: " + inventory.getAllPurchases().size() + " purchases, " + skus.size() + " SKUs.");
		return inventory;
	}

	/**
	 * Opens the store's purchase screen for a SKU. Its answer comes back through
	 * handleActivityResult with the given request code, on the main looper, and the listener
	 * hears a Purchase when it was paid, or a failed IabResult (user canceled when unpaid).
	 */
	public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (!mSetupDone) {
			if (listener != null)
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_SETUP_NOT_DONE, "Setup is not done."), null);
			return;
		}
		logDebug("Launching purchase flow for " + sku);
		// Every launch overwrites these three fields, so a second flow started before the first
		// one's answer replaces its listener, and the first listener is never called.
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchaseListener = listener;

		// The store answers synchronously with an Intent; a missing response code defaults to
		// IABHELPER_BAD_RESPONSE, which is not OK and so becomes RESULT_CANCELED.
		final Intent data = BillingStoreStandIn.purchase(mContext, sku, extraData);
		final int resultCode = data.getIntExtra(BillingStoreStandIn.RESPONSE_CODE, IABHELPER_BAD_RESPONSE)
				== BILLING_RESPONSE_RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		// Posted so the listener is called only after launchPurchaseFlow has returned.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				handleActivityResult(requestCode, resultCode, data);
			}
		});
	}

	/**
	 * Handles the purchase screen's result. Returns false when the result is not for the purchase
	 * flow in progress.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or with no flow in progress, are left for the caller's
		// own handling.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		String sku = mPurchasingSku;
		// Cleared before the listener runs, so a listener that starts another purchase keeps its
		// new state, and a repeated result is ignored.
		mPurchaseListener = null;
		mPurchasingSku = null;

		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in the purchase result.");
		} else {
			int response = data.getIntExtra(BillingStoreStandIn.RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
			// Both must be OK for the purchase to be read; otherwise the store's code is kept,
			// except that a response of 0 becomes 1 (user canceled): e.g. RESULT_CANCELED with 0
			// gives 1, and with 7 gives 7.
			if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
				String json = data.getStringExtra(BillingStoreStandIn.INAPP_PURCHASE_DATA);
				String signature = data.getStringExtra(BillingStoreStandIn.INAPP_DATA_SIGNATURE);
				try {
					// JSON that does not parse is treated the same as missing data.
					purchase = json == null ? null : new Purchase(ITEM_TYPE_INAPP, json, signature);
				} catch (JSONException e) {
					purchase = null;
				}
				if (purchase == null) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the purchase result.");
				} else if (!purchase.getSku().equals(sku)) {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "The purchase is for another SKU.");
					purchase = null;
				} else {
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				}
			} else {
				// A screen closed without a response code of its own counts as canceled.
				result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response
						: BILLING_RESPONSE_RESULT_USER_CANCELED, "The purchase was not completed.");
			}
		}
		logDebug("Purchase finished: " + result);
		if (listener != null)
			listener.onIabPurchaseFinished(result, purchase);
		// True means the result was handled here, even when the purchase failed.
		return true;
	}

	/**
	 * Consumes a purchase at the store, so its SKU can be bought again. Blocks until the store
	 * answers; throws IllegalStateException when setup is not done or the store refuses.
	 */
	public void consume(Purchase itemInfo) {
		// Unlike the asynchronous calls, consume reports failure by throwing, so callers must
		// catch IllegalStateException.
		if (!mSetupDone)
			throw new IllegalStateException("Setup is not done.");
		// Blocks the calling thread until the store answers; nothing is posted to the main looper.
		int response = BillingStoreStandIn.consume(itemInfo.getToken());
		if (response != BILLING_RESPONSE_RESULT_OK)
			throw new IllegalStateException("Error consuming " + itemInfo.getSku() + ": " + getResponseDesc(response));
		logDebug("Consumed " + itemInfo.getSku());
	}

	/**
	 * A short description of a store response code or a code of this helper.
	 */
	public static String getResponseDesc(int code) {
		// Cases 0 to 8 are store codes; the negative ones are this helper's IABHELPER codes.
		switch (code) {
		case 0:
			return "OK";
		case 1:
			return "User canceled";
		case 2:
			return "Service unavailable";
		case 3:
			return "Billing unavailable";
		case 4:
			return "Item unavailable";
		case 5:
			return "Developer error";
		case 6:
			return "Error";
		case 7:
			return "Item already owned";
		case 8:
			return "Item not owned";
		case IABHELPER_SETUP_NOT_DONE:
			return "Setup not done";
		case IABHELPER_BAD_RESPONSE:
			return "Bad response from the store";
		case IABHELPER_VERIFICATION_FAILED:
			return "Purchase verification failed";
		default:
			// Any other code, e.g. 42, gives "42:Unknown response".
			return code + ":Unknown response";
		}
	}

	private void logDebug(String msg) {
		// Silent unless enableDebugLogging(true) was called; this switch is separate from
		// TMLogger's.
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
