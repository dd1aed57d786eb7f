/*
 * Models one store purchase and keeps the server and a local SQLite copy in step. A purchase comes
 * from billing JSON, which is not yet uploaded, or from a server record or iOS receipt data, which
 * are both marked uploaded. uploadPurchase sends its fields to the Parse cloud function
 * "upload_sticker_purchase". On success, updateAsUploaded flips the in-memory flag and updates the
 * stored row on sLocalCommandExecutor, putting the flag back if that update fails. On failure,
 * writePurchaseToDb stores a copy so that reUploadPurchase can later reload stored purchases and
 * retry them through the private async tasks that wrap sPurchaseDb.
 */
package com.ar.sollelor;

import com.ar.Util.TMLogger;
import com.ar.db.TMService.AsyncTaskResult;
import com.ar.db.TMService.ITmCallback;
import com.ar.db.TMService.TMAsyncTask;
import com.ar.db.TMUser;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

import static com.ar.db.TMService.sLocalCommandExecutor;
import static com.ar.db.TMService.sPurchaseDb;

public class Purchase {
    static final String TAG= "Purchase";

    /**
     * These values are stored both in the upload_status column and in mUploadStatus, and
     * getWhereClause compares against the first one.
     */
    static final long PURCHASE_HAS_NOT_UPLOADED_YET = 0;
    static final long PURCHASE_HAS_BEEN_UPLOADED = 1;

    /**
     * Parameter keys of the cloud function call that uploadPurchase builds.
     */
    static final String SERVER_USER_ID = "user_id";
    static final String SERVER_ORDER_ID = "and_order_id";
    static final String SERVER_PRODUCT_ID = "and_product_id";
    static final String SERVER_STICKER_PACKAGE_ID = "sticker_package_id";
    static final String SERVER_PURCHASE_TOKEN = "and_purchase_token";

    String mItemType;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;
    /**
     * Besides the constructors, updateAsUploaded sets and may restore this field, and
     * PurchaseDbHelper overwrites it with the stored column value.
     */
    long mUploadStatus = PURCHASE_HAS_NOT_UPLOADED_YET;
    /**
     * Sticker package id sent to the server; for billing JSON it is taken from the SKU and stays
     * null when the SKU is short.
     */
    String mPackageId;

    String miOSProductId;
    String miOSReceiptData;

    /**
     * optString, optLong and optInt give "" or 0 for absent keys, so only malformed JSON throws
     * JSONException. The token comes from "token" and falls back to "purchaseToken". The package
     * id is the SKU's last five characters when the SKU is longer than five, so SKU
     * "sticker_00042" gives "00042", while a five-character SKU leaves it null.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
        mUploadStatus = PURCHASE_HAS_NOT_UPLOADED_YET;
        if(mSku.length() > 5){
            mPackageId = mSku.substring(mSku.length() - 5);
        }

        miOSProductId = "";
        miOSReceiptData= "";
    }

    /**
     * Rebuilds a purchase known from the server; it is marked uploaded so uploadPurchase skips it,
     * and mOriginalJson stays null.
     */
    public Purchase(String packageId, String orderId, String andProductId,
                    String andPurchaseToken) {
        mItemType = "inapp";
        mOrderId = orderId;
        mPackageName = "";
        mSku = andProductId;
        mPurchaseTime = 0;
        mPurchaseState = 0;
        mDeveloperPayload = "";
        mToken = andPurchaseToken;
        mSignature = "";
        mUploadStatus = PURCHASE_HAS_BEEN_UPLOADED;
        mPackageId = packageId;

        miOSProductId = "";
        miOSReceiptData= "";
    }

    /**
     * The iOS product id fills both mSku and miOSProductId, and the record is marked uploaded.
     */
    public Purchase(String packageId, String iOSProductId, String iOSReceiptData, long aInvalidFlag) {
        mItemType  = "";
        mOriginalJson = "";
        mOrderId = "";
        mPackageName = "";
        mSku = iOSProductId;
        mPurchaseTime = 0;
        mPurchaseState = 0;
        mDeveloperPayload = "";
        mToken = "";
        mSignature = "";
        mUploadStatus = PURCHASE_HAS_BEEN_UPLOADED;
        mPackageId = packageId;

        miOSProductId = iOSProductId;
        miOSReceiptData= iOSReceiptData;
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() {
        return mSignature;
    }
    public long getUploadStatus(){ return  mUploadStatus;}

    /* @hidden Only for send Purchase to TMServer*/
    public String getStickerPackageId() { return mPackageId;}

    public String getiOSProductId() { return miOSProductId;}
    public String getiOSReceiptData() { return miOSReceiptData;}

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + ", packageId:" + mPackageId + ", uploadStatus: " + mUploadStatus + "):" + mOriginalJson;
    }

    /**
     * Purchases already uploaded return at once, so repeated calls, such as those from
     * reUploadPurchase, send only pending ones. The call returns before the server answers.
     */
    public void uploadPurchase() {
        if(mUploadStatus == PURCHASE_HAS_BEEN_UPLOADED)
            return;

        HashMap<String, Object> params = new HashMap<String, Object>();
        // TMUser.getCurrent() must return a user here, or getId() throws.
        params.put(SERVER_USER_ID, TMUser.getCurrent().getId());
        params.put(SERVER_PRODUCT_ID, this.getSku());
        params.put(SERVER_ORDER_ID, this.getOrderId());
        params.put(SERVER_STICKER_PACKAGE_ID, this.getStickerPackageId());
       params.put(SERVER_PURCHASE_TOKEN, this.getToken());

        ParseCloud.callFunctionInBackground("upload_sticker_purchase",  params, new FunctionCallback<Object>(){

            @Override
            public void done(Object object, ParseException e) {
                if(e == null){
                    // Runs in the Parse callback once the server has accepted the purchase.
                    updateAsUploaded();
                }else {
                    // Stores a reparsed copy with not-uploaded status and no completion callback
                    // so the retry path can find it; the insert outcome is not reported.
                    writePurchaseToDb(Purchase.this, null);// write as un-uploaded status
                    TMLogger.LogD(TAG, e.toString());
                }
           }
        });
    }

    /**
     * Starts an insert on the shared local executor without waiting; callback may be null.
     */
    private static void writePurchaseToDb(Purchase aPucr, ITmCallback<Boolean> callback ){
        new UpdateDbAsyncTask(
                sLocalCommandExecutor,
                aPucr, callback).execute();
    }

    /**
     * The flag is set before the database write so that updatePurchaseAsUploaded stores
     * PURCHASE_HAS_BEEN_UPLOADED. The previous value is kept so the flag can be restored when the
     * update reports failure, which also happens when no stored row has this order id.
     */
    public void updateAsUploaded() {
        final long oldUploadStatus = mUploadStatus;
        mUploadStatus = PURCHASE_HAS_BEEN_UPLOADED;
        new UpdatePurchaseAsUploadedAsyncTask(sLocalCommandExecutor, new ITmCallback<Boolean>(){
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onProgress(Long aProgress) {

            }

            @Override
            public void onComplete(Boolean ret, String aErrorMessage) {
                if(!ret){
                    mUploadStatus = oldUploadStatus;
                    TMLogger.LogE(TAG, "Failed to update view as sendable :" + aErrorMessage);
                }
            }
        }).execute();
    }

    /**
     * Yields "upload_status = 0", the condition for purchases still waiting to be sent.
     */
    public static String getWhereClause() {

        String where = PurchaseDbHelper.KEY_UPLOADED_STATUS  + " = " + PURCHASE_HAS_NOT_UPLOADED_YET;
        return where;
    }

    /**
     * Loads stored purchases asynchronously and calls uploadPurchase on each. Rows stored as
     * uploaded keep that status and are skipped there. The returned true says only that the query
     * was started.
     */
    public static boolean reUploadPurchase() {
        query(null, null, null, Purchase.getWhereClause(), new ITmCallback<List<Purchase>>(){

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onProgress(Long aProgress) {
            }

            @Override
            public void onComplete(List<Purchase> ret, String aErrorMessage) {
                // An empty or failed result is logged with the task's error message, which the
                // query task sets only when the list is null.
                if(ret == null || ret.size() == 0){
                    TMLogger.LogE(TAG, aErrorMessage);
                }else {
                    for (Purchase p : ret)
                        p.uploadPurchase();
                }
            }
        });

        return true;
    }

    /**
     * Arguments reach sPurchaseDb.query on sLocalCommandExecutor in this order; aCallback receives
     * the list and may be null.
     */
    public static void query(String[] aProjection, String aSelect, String[] aSelectionArgs, String aSortOrder,
                             ITmCallback<List<Purchase>> aCallback){
        new QueryAsyncTask(sLocalCommandExecutor, aCallback).execute(aProjection,
                aSelect, aSelectionArgs, aSortOrder);
    }

    /**
     * Hands consumption of this purchase to the BillHelper singleton.
     */
    public void consume(){
       BillHelper.getInstance().consume(this);
    }

    /**
     * Private class members
     */


    private static class QueryAsyncTask extends TMAsyncTask<Object, Long> {
        /**
         * Written in doInBackgroundInner and read in onPostExecute, so the result passes from the
         * background step to the completion step through this field.
         */
        ITmCallback<List<Purchase>> mCallback = null;
        List<Purchase> mRetList = null;

        QueryAsyncTask(Executor executor, ITmCallback<List<Purchase>> aCallback) {
            super(executor);
            mCallback = aCallback;
        }

        @Override
        protected void onPreExecute() {
            if (mCallback != null)
                mCallback.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected AsyncTaskResult doInBackgroundInner(Object... params) {

            // Parameters arrive by position as Purchase.query passes them: projection, selection,
            // selection args, sort order.
            String[] projection = (String[]) params[0];
            String select = (String) params[1];
            String[] selectionArgs = (String[]) params[2];
            String sortOrder = (String) params[3];

            mRetList = sPurchaseDb.query(projection, select, selectionArgs, sortOrder);

            AsyncTaskResult ret = new AsyncTaskResult();
            // Only a null list counts as failure; an empty list is a success.
            if(mRetList == null){
                ret.setErrorMessage("Failed to query stickers.");
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            if (mCallback != null)
                mCallback.onProgress(values[0]);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult result) {
            if (mCallback != null) {
                mCallback.onComplete(mRetList, result.getErrorMessage());
            }
        }
    }

    /**
     * The task is not static, so doInBackgroundInner can reach the enclosing Purchase; mCallback
     * is used without null checks, so a callback is required.
     */
    private class UpdatePurchaseAsUploadedAsyncTask extends TMAsyncTask<Object, Long> {
        ITmCallback<Boolean> mCallback;

        UpdatePurchaseAsUploadedAsyncTask(Executor executor, ITmCallback<Boolean> aCallback) {
            super(executor);
            mCallback =  aCallback;
        }

        @Override
        protected void onPreExecute() {
            mCallback.onPreExecute();
        }

        @Override
        protected AsyncTaskResult doInBackgroundInner(Object... params) {
            AsyncTaskResult ret = new AsyncTaskResult();
            // Writes the enclosing purchase's current mUploadStatus to the row with its order id.
            if(!sPurchaseDb.updatePurchaseAsUploaded(Purchase.this))
                ret.setErrorMessage("Failed to update sticker package sendable status");
            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            mCallback.onProgress(values[0]);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult result) {
            // Reports the outcome to updateAsUploaded's callback, which restores the old flag on
            // false.
            mCallback.onComplete(result.isSucceed(), result.getErrorMessage());
        }
    }

    private static class UpdateDbAsyncTask extends TMAsyncTask<Void, Long> {
        ITmCallback<Boolean> mCallback = null;
        Purchase mPurchase;
        boolean mInternalError;

        UpdateDbAsyncTask(ExecutorService executor, Purchase aPurchase, ITmCallback<Boolean> aCallback) {
            super(executor);
            mCallback = aCallback;

            try {
                // The original JSON is reparsed instead of keeping the given object, so the stored
                // copy always carries PURCHASE_HAS_NOT_UPLOADED_YET and later changes to the
                // caller's object do not reach the insert.
                mPurchase = new Purchase(aPurchase.getItemType(), aPurchase.getOriginalJson(), aPurchase.getSignature());
            } catch (JSONException e) {
                // A parse failure leaves mPurchase null; doInBackgroundInner checks this flag
                // before using it.
                mInternalError = true;
            }
        }

        @Override
        protected void onPreExecute() {
            if(mCallback != null)
                mCallback.onPreExecute();
        }

        @Override
        protected AsyncTaskResult doInBackgroundInner(Void... params) {
            TMLogger.LogD(TAG, "UpdateDbAsyncTask:: doInBackground");
            AsyncTaskResult ret = new AsyncTaskResult();
            if (mInternalError) {
                ret.setErrorMessage("Internal Error.");
                return ret;
            }

            // Insert failures become the task's error message rather than escaping as exceptions.
            insertPurchaseToDb(ret, mPurchase);
            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            if (mCallback != null)
                mCallback.onProgress(values[0]);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult result) {
            if (mCallback != null)
                mCallback.onComplete(result.isSucceed(), result.getErrorMessage());
        }

        private void insertPurchaseToDb(AsyncTaskResult ret, Purchase aPurchase){
            try{
                // Exceptions thrown by the helper, such as a null binding, are caught here, but a
                // false return from insert, for example after a repeated order id, is not turned
                // into an error.
                sPurchaseDb.insert(aPurchase);
            }catch(Exception e){
                e.printStackTrace();
                TMLogger.LogW(TAG, e.toString());
                ret.setErrorMessage(e.toString());
            }
        }
    }
}
