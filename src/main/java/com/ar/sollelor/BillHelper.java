/*
 * Wraps the in-app billing helper in one shared instance that tracks setup state, caches the last
 * inventory and forwards results to caller-supplied listeners. Callers run initialize first;
 * queryProductDetails refuses to query until setup reports done. Query and purchase results come
 * back through the two inner IabHelper listeners, which store the inventory or check the purchase
 * before handing it on. Restoring reads receipt rows from a Parse class on a background executor,
 * turns them into Purchase objects and merges them into the cached inventory.
 */
package com.ar.sollelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ar.Util;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.galrono.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class BillHelper {
	public interface OnProductQueryListener {
		void onProductQueryFinished(List<SkuDetails> productDetails);
	}

	public interface OnPurchaseQueryListener {
		void onPurchaseQueryFinished(List<Purchase> purchases);
	}

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnRestorePurchaseListener {
		void onRestorePurchaseFinished(boolean isSuccess,
				List<Purchase> purchases);
	}

	public interface OnInitializationListener {
		void onInitializeDone(IabResult result);
	}

	public static final String TAG = "BillHelper";

	/**
	 * NEVER is the starting state, initialize sets DOING before setup starts, and only the setup
	 * callback moves the status on to DONE or FAILED.
	 */
	static final int BILLING_INITIALIZATION_NEVER = 0x00;
	static final int BILLING_INITIALIZATION_DONE = 0x01;

	static final int BILLING_INITIALIZATION_DOING = 0x02;
	static final int BILLING_INITIALIZATION_FAILED = 0x03;

	// Receipts stored on the Parse server, read back to restore purchases.
	public static final String RECEIPT_CLASS = "sticker_receipts";
	/**
	 * Column names for receipt rows; transformAsPurchase uses the iOS pair when both are present
	 * and falls back to the Android fields otherwise.
	 */
	public static final String RECEIPT_USER_ID_FIELD = "user_id";
	public static final String RECEIPT_PACKAGE_ID_FIELD = "sticker_package_id";
	public static final String RECEIPT_IOS_PRODUCT_ID_FIELD = "ios_product_id";
	public static final String RECEIPT_IOS_RECEIPT_DATA_FIELD = "ios_receipt_data";

	public static final String RECEIPT_AND_PRODUCT_ID_FIELD = "and_product_id";
	public static final String RECEIPT_AND_ORDER_ID_FIELD = "and_order_id";
	public static final String RECEIPT_AND_PURCHASE_TOKEN_FIELD = "and_purchase_token";
	
	/**
	 * Holds the context from the most recent initialize call for as long as the shared instance
	 * lives.
	 */
	private Context mContext;

	private IabHelper mIabHelper;
	private IabResult mResult;

	private String mMessage;

	// for initialize callback
	OnInitializationListener mInitializationListener;

	/**
	 * Hex text of an XOR-scrambled key; getTemp undoes both steps before the result is given to
	 * IabHelper.
	 */
	private static final String sBase64EncodedPublicKey = "273e31737900363673570106105a592d4e0f01722b263d77712b383b7061523635787928341f7a732b263d70572e0d1b6763020f2168682b1840037125433c67732c2148545332270d726a12304c486022380c64452f0e3c1e592e0f20625c324e28616a0f4f0a085d383b2e54585810404161300d4a5c7145162c7605414e0b6b56062d1c095e301010631b1300357a5c2c130c70091b3b1656613b101e7757522432734408160149595c3c2873021e2e1b0000232620080725474e660406342e751b2b0253571b1c23377c4a0c440a555e581f4b024607471972030c473b1e720d341c52615b1f4e53732f46327863521b2c08780b270a08022732135b5d584f1f681f0810304602092315067d05062e001b081d3c7f730c193955552b2637640330410e7d67041653785610235377671d191e54410b0212645c0f130d5e521a1d36575c32242e61430435096b06520133720606112e5b5b01034f450633211504791c2d1e7465202134595f0840105248082421544339451260451c033356001d3e3c70612b35";

	private int mInitializedStatus = BILLING_INITIALIZATION_NEVER;

	/**
	 * Each listener slot holds one caller only, so a new purchase or query replaces the previous
	 * listener and only the latest caller is notified.
	 */
	private OnPurchaseFinishedListener mPurchaseListener;
	OnPurchaseQueryListener mPurchaseQueryListener;
	OnProductQueryListener mProductQueryListener;
	OnRestorePurchaseListener mRestorePurchaseListener;
	Inventory mCachedInventory;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	/**
	 * On failure only mMessage changes and neither query listener is called, so callers get no
	 * reply. On success the cache is replaced before the listeners run, so getSkuDetail and
	 * getPurchaseDetail called from inside a callback already see the new data.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Util.TMLogger.LogD(TAG, "Query inventory finished.");
			if (mIabHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				mMessage = "Failed to query inventory: " + result;
				return;
			}

			Util.TMLogger.LogD(TAG, "Query inventory was successful.");

			mCachedInventory = inventory;

			if (mPurchaseQueryListener != null) {
				mPurchaseQueryListener.onPurchaseQueryFinished(inventory
						.getAllPurchases());
			}
			if (mProductQueryListener != null) {
				mProductQueryListener.onProductQueryFinished(inventory
						.getAllSkuDetails());
			}

			Util.TMLogger
					.LogD(TAG,
							"Initial inventory query finished; enabling main UI.");
		}
	};

	/**
	 * The payload check runs even after a failed purchase. When it rejects, the response is forced
	 * to -1011 so isSuccess turns false. The caller's listener is then called in every case except
	 * a missing helper.
	 */
	IabHelper.OnIabPurchaseFinishedListener mIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Util.TMLogger.LogD(TAG, "Purchase finished: " + result
					+ ", purchase: " + purchase);

			if (mIabHelper == null) {
				mMessage = "Internal Error.";
				return;
			}

			if (result.isFailure()) {
				mMessage = "Error purchasing: " + result;
			}
			
			if (!verifyDeveloperPayload(purchase)) {
				mMessage = "Error purchasing. Authenticity verification failed.";
				result.mResponse = -1011;
			}

			if (result.isSuccess()) {
				Util.TMLogger.LogD(TAG, "Purchase successful.");
			}

			if (mPurchaseListener != null) {
				mPurchaseListener.onPurchaseFinished(result, purchase);
			}
		}
	};

	static BillHelper sBillHelper;

	/**
	 * Creates the instance on first use; every later call returns that same object, so all state
	 * below is shared app-wide.
	 */
	public static BillHelper getInstance() {
		if (sBillHelper == null)
			sBillHelper = new BillHelper();
		return sBillHelper;
	}

	/**
	 * The listener is stored on the shared instance, so a later initialize call replaces it and
	 * only that newer listener hears about setup.
	 */
	public static BillHelper initialize(Context c,
			OnInitializationListener listener) {
		BillHelper instance = BillHelper.getInstance();

		instance.mInitializationListener = listener;
		instance.initialize(c);
		return instance;
	}
	
	/**
	 * DONE and DOING both show the loading label, because prices are still to be fetched after
	 * setup. NEVER and FAILED show the failure label, and any other value falls back to loading.
	 */
	public static String getBillInitializationStatus(Context context) {
		String nRet = "";
		int status = BillHelper.getInstance().mInitializedStatus;
		switch (status) {
		case BILLING_INITIALIZATION_DONE:
		case BILLING_INITIALIZATION_DOING:
			nRet = context.getString(R.string.sticker_shop_price_loading);
			break;
		case BILLING_INITIALIZATION_NEVER:
		case BILLING_INITIALIZATION_FAILED:
			nRet = context.getString(R.string.sticker_shop_price_get_failure);
			break;
		default:
			nRet = context.getString(R.string.sticker_shop_price_loading);
			break;
		}
		return nRet;
	}

	public static boolean isInitializedSucceed() {
		return getInstance().mInitializedStatus == BILLING_INITIALIZATION_DONE;
	}

	/**
	 * XORs each character with the key, restarting the key when it runs out: a 5-character input
	 * with a 2-character key uses key positions 0,1,0,1,0. Running it twice with the same key
	 * gives back the input.
	 */
	private static String encryptString(String stringToEncode, String key) {
		StringBuffer encryptBuf = new StringBuffer(stringToEncode);
		int len_source = stringToEncode.length();
		int len_key = key.length();

		int k = 0;
		char encryptChar = 0;
		for (int i = 0; i < len_source; i++) {
			if (k >= len_key)
				k = 0;
			encryptChar = (char) (stringToEncode.charAt(i) ^ key.charAt(k++));
			encryptBuf.setCharAt(i, encryptChar);
		}
		return encryptBuf.toString();
	}

	/**
	 * Each pair of hex digits becomes one byte, and the bytes are read with the platform default
	 * charset, so "4142" gives "AB". Odd-length or non-hex input throws DecoderException.
	 */
	public static String hexToString(String txtInHex)
			throws UnsupportedEncodingException, DecoderException {
		byte[] txtInByte = Hex.decodeHex(txtInHex.toCharArray());
		String retStr = new String(txtInByte);
		
		return retStr;
	}

	/**
	 * Hex-decodes the stored key, then XORs it; if decoding throws, the empty string is returned
	 * and handed to IabHelper.
	 */
	private String getTemp() {
		String pubKey = "";
		// XOR key used to decode the stored public key
		String key = new String(new char[] { 'P', 'L', 'A', 'C', 'E',
				'H', 'O', 'L', 'D', 'E', 'R' });
		try {

			pubKey = encryptString(hexToString(sBase64EncodedPublicKey), key);
		} catch (UnsupportedEncodingException | DecoderException e) {
		}
		return pubKey;
	}

	/**
	 * When setup already succeeded and a listener exists, success (code 0) is reported at once and
	 * nothing is rebuilt. In every other case, including DONE with no listener or a setup still
	 * running, a new IabHelper is created and setup starts again.
	 */
	private void initialize(Context context) {
		mContext = context;

		if (mInitializedStatus == BILLING_INITIALIZATION_DONE
				&& mInitializationListener != null) {
			// Initialization is already done.
			mInitializationListener.onInitializeDone(new IabResult(
					0, IabHelper
							.getResponseDesc(0)));
			return;
		}

		// Initialization isn't done or there is no listener. Another try to
		// initialize..
		mInitializedStatus = BILLING_INITIALIZATION_DOING;

		/*
		 * base64EncodedPublicKey should be YOUR APPLICATION'S PUBLIC KEY (that
		 * you got from the Google Play developer console). This is not your
		 * developer public key, it's the *app-specific* public key.
		 * 
		 * Instead of just storing the entire literal string here embedded in
		 * the program, construct the key at runtime from pieces or use bit
		 * manipulation (for example, XOR with some other string) to hide the
		 * actual key. The key itself is not secret information, but we don't
		 * want to make it easy for an attacker to replace the public key with
		 * one of their own and then fake messages from the server.
		 */
		Util.TMLogger.LogD(TAG, "Creating IAB helper.");
		mIabHelper = new IabHelper(mContext, getTemp());

		// enable debug logging (for a production application, you should set
		// this to false).
		mIabHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.

		Util.TMLogger.LogD(TAG, "Starting IAB setup.");
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Util.TMLogger.LogD(TAG, "Setup IAB finished.");
				// A failed setup keeps the result and message, marks the status FAILED and still
				// notifies the listener with the original result.
				if (result.isFailure()) {
					// Oh noes, there was a problem.
					mResult = result;
					mMessage = "Problem setting up in-app billing: " + result;
					mInitializedStatus = BILLING_INITIALIZATION_FAILED;
					Util.TMLogger.LogD(TAG, mMessage);

					if (mInitializationListener != null) {
						mInitializationListener.onInitializeDone(result);
					}
					return;
				}

				// Hooray, setup successful. We have an in-app billing service
				// connection. Return this initialized result.
				IabResult gotResult = new IabResult(result.getResponse(),
						result.getMessage());
				// With no helper, response 3 is reported as a failure even though setup itself
				// succeeded.
				if (mIabHelper == null) {
					mInitializedStatus = BILLING_INITIALIZATION_FAILED;
					gotResult.mResponse = 3;
					gotResult.mMessage = IabHelper
							.getResponseDesc(3);
				} else {
					mInitializedStatus = BILLING_INITIALIZATION_DONE;
				}
				if (mInitializationListener != null)
					mInitializationListener.onInitializeDone(gotResult);
			}
		});
	}

	/**
	 * Results arrive in onComplete on the task's post-execute step. Fetched purchases are merged
	 * into the cache, which is created if absent. Success means an empty error message, and the
	 * list passed on is every cached purchase, not only the restored ones. It stays null when
	 * there is no cache and the fetch returned nothing.
	 */
	public void restorePurchase(OnRestorePurchaseListener listener) {
		mRestorePurchaseListener = listener;

		RestoreReceiptAsyncTask task = new RestoreReceiptAsyncTask(
				TMService.sServerCommandExecutor2,
				new TMService.ITmCallback<List<Purchase>>() {

					@Override
					public void onPreExecute() {
					}

					@Override
					public void onProgress(Long item) {
					}

					@Override
					public void onComplete(List<Purchase> param,
							String errorMessage) {
						if (param != null) {
							if (mCachedInventory == null) {
								mCachedInventory = new Inventory();
							}
							// Update the inventory cache.
							for (Purchase p : param) {
								mCachedInventory.addPurchase(p);
							}
						}
						List<Purchase> owned = null;
						if (mCachedInventory != null)
							owned = mCachedInventory.getAllPurchases();
						

						if (mRestorePurchaseListener != null) {
							
							mRestorePurchaseListener
									.onRestorePurchaseFinished(
											errorMessage.isEmpty(), owned);
						}
					}
				});
		task.execute();
	}

	/**
	 * Before setup is DONE, both listeners are called at once with null, so callers must handle
	 * null as "try later". Otherwise the listeners are stored and the async query reports through
	 * mGotInventoryListener.
	 */
	public void queryProductDetails(List<String> skus,
			OnPurchaseQueryListener purchaseListener, OnProductQueryListener productListener) {
		if (mInitializedStatus != BILLING_INITIALIZATION_DONE) {
			// Initialization isn't finished yet. Wait and try again later.
			Util.TMLogger.LogD(TAG, "Initialization isn't finished yet.");
			if (purchaseListener != null)
				purchaseListener.onPurchaseQueryFinished(null);
			if (productListener != null)
				productListener.onProductQueryFinished(null);
		} else {
			Util.TMLogger.LogD(TAG, "Querying inventory.");

			mPurchaseQueryListener = purchaseListener;
			mProductQueryListener = productListener;
			mIabHelper.queryInventoryAsync(skus, mGotInventoryListener);
		}
	}

	/**
	 * Reads only the cache, so it returns null until a successful inventory query or a restore has
	 * filled it.
	 */
	public SkuDetails getSkuDetail(String sku) {

		return mCachedInventory != null ? mCachedInventory.getSkuDetails(sku)
				: null;
	}

	public Purchase getPurchaseDetail(String sku) {
		return mCachedInventory != null ? mCachedInventory.getPurchase(sku)
				: null;
	}

	/**
	 * Launches the flow with an empty payload and RC_REQUEST, and always returns true. The outcome
	 * reaches the listener only after the activity's result is passed to handleActivityResult.
	 */
	public boolean purchaseProduct(Activity activity, String itemSku,
			OnPurchaseFinishedListener listener) {
		Util.TMLogger.LogD(TAG, "Launching purchase flow for gas.");

		String payload = "";
		mPurchaseListener = listener;

		mIabHelper.launchPurchaseFlow(activity, itemSku, RC_REQUEST,
				mIabPurchaseFinishedListener, payload);
		return true;
	}

	/**
	 * The hosting activity must forward its activity results here; false is returned when no
	 * helper has been created, otherwise the helper's own answer.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		Util.TMLogger.LogD(TAG, "handleActivityResult(" + requestCode + ","
				+ resultCode + "," + data + ")");

		return mIabHelper == null ? false : mIabHelper.handleActivityResult(
				requestCode, resultCode, data);
	}

	/**
	 * Verifies the developer payload of a purchase. The payload is not checked
	 * yet, so every purchase is accepted.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = null;

		if (p != null)
			payload = p.getDeveloperPayload();

		return true;
	}

	/**
	 * Any exception from consuming is logged and dropped, so the caller gets no signal of failure.
	 */
	public void consume(Purchase purchase) {
		try {
			mIabHelper.consume(purchase);
		} catch (Exception e) {
			// Ignore this fault.
			Util.TMLogger.LogD(TAG, "consume failure. " + e);
		}
	}

	/**
	 * Static, so it holds no reference to BillHelper; it reports only through the callback, on the
	 * executor given to its constructor.
	 */
	private static class RestoreReceiptAsyncTask extends
			TMService.TMServerAsyncTask<Void, Long> {

		TMService.ITmCallback<List<Purchase>> mCallback = null;
		List<Purchase> mPurchases;

		public RestoreReceiptAsyncTask(Executor executor,
				TMService.ITmCallback<List<Purchase>> callback) {
			super(executor);
			mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			if (mCallback != null)
				mCallback.onPreExecute();
		}

		@Override
		protected TMService.AsyncTaskResult doInBackgroundInner(Void... params) {
			Util.TMLogger
					.LogD(TAG, "RestoreReceiptAsyncTask:: doInBackground");
			TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();
			// One query with limit 1000 is run and no further pages are requested, so at most 1000
			// receipts are read.
			int count_per_page = 1000;

			List<ParseObject> retObjectList;

			ParseQuery<ParseObject> receipt_query = new ParseQuery<ParseObject>(
					RECEIPT_CLASS);
			receipt_query.setLimit(count_per_page);

			receipt_query.whereEqualTo(RECEIPT_USER_ID_FIELD, TMUser
					.getCurrent().getId());

			// If the query throws, mPurchases stays null and the error text is stored, so
			// onComplete gets a null list with a non-empty message.
			try {
				retObjectList = receipt_query.find();
				mPurchases = transformAsPurchase(retObjectList);
			} catch (ParseException e) {
				e.printStackTrace();

				Util.TMLogger.LogW(TAG, e.toString());
				ret.setErrorMessage(e.toString());
			}
			return ret;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			if (mCallback != null)
				mCallback.onProgress(progress[0]);
		}

		/**
		 * Hands over the list filled in the background step together with the error message from
		 * the result.
		 */
		@Override
		protected void onPostExecute(TMService.AsyncTaskResult result) {
			if (mCallback != null)
				mCallback.onComplete(mPurchases, result.getErrorMessage());
		}

		/**
		 * Rows without a package id are skipped. A row with both iOS fields uses the iOS
		 * constructor with 0L; any other row uses the Android fields, any of which may be null.
		 */
		public List<Purchase> transformAsPurchase(List<ParseObject> objs) {
			List<Purchase> purchases = new ArrayList<Purchase>();

			for (ParseObject po : objs) {
				String packageId = po.getString(RECEIPT_PACKAGE_ID_FIELD);
				String ios_product_id = po
						.getString(RECEIPT_IOS_PRODUCT_ID_FIELD);
				String ios_receipt_data = po
						.getString(RECEIPT_IOS_RECEIPT_DATA_FIELD);

				String and_order_id = po.getString(RECEIPT_AND_ORDER_ID_FIELD);
				String and_product_id = po
						.getString(RECEIPT_AND_PRODUCT_ID_FIELD);
				String and_purchase_token = po
						.getString(RECEIPT_AND_PURCHASE_TOKEN_FIELD);

				if (packageId != null) {
					Purchase p;
					if (ios_product_id != null && ios_receipt_data != null) {
						p = new Purchase(packageId, ios_product_id,
								ios_receipt_data, 0L);
					} else {
						p = new Purchase(packageId, and_order_id,
								and_product_id, and_purchase_token);
					}

					purchases.add(p);
				}

			}
			return purchases;
		}
	}
}
