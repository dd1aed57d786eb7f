/*
 * Holds one sticker package's metadata, its sorted sticker list and its download, purchase and
 * view state, and answers shop and keyboard queries from them. Localized names, authors and
 * descriptions are parsed into maps keyed by language and read back with the caller's context.
 * download() sends progress through one lazily built callback. That callback updates the package's
 * own fields, forwards each event to every registered listener, and finally refreshes
 * sticker-manager and keyboard state. The two update methods change a value in memory and then
 * write the package to the sticker database on the local command executor through the inner async
 * tasks.
 */
package com.ar.db;

import android.content.Context;
import android.graphics.Bitmap;

import com.ar.Util;
import com.ar.talrolor.util.StickerManager;
import com.ar.talrolor.widget.AdvancedKeyboardView;
import com.ar.sollelor.BillHelper;
import com.ar.sollelor.Purchase;
import com.ar.sollelor.SkuDetails;
import com.galrono.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

public class TMStickerPackage {
    public static String TAG = TMStickerPackage.class.getSimpleName();

    /**
     * Key that sameKey compares case-insensitively.
     */
    String mPackageId;
    /**
     * Each map holds one text per language key, filled by TMSticker.parseValueToMaps; only the
     * name map exists after construction, and the other three stay null until their setter runs.
     */
    HashMap<String, String> mNameMap, mAuthorDescriptionMap, mAuthorsMap, mDescriptionMap;
    Date mUpdatedAt;
    int mVersion;
    Date mCreatedTime;
    int mValidDays;
    int mIsExpired;
    List<TMSticker> mStickers;
    /**
     * A negative order makes isAvailableInShop report the package as absent from the shop.
     */
    int mOrder;
    int mIsSendable;
    /**
     * This flag and mDownloadingProgress are written by the download callback and read by
     * registerDownloadingProgress to replay state to listeners that join late.
     */
    boolean mIsDownloading = false;
    int mDownloadingProgress = 0;
    /**
     * Stored as ints: isDownloaded and isDefaultPackage require exactly 1, isFree accepts any
     * positive value, and isNewPackage compares mViewStatus to a schema constant.
     */
    int mDownloadStatus, mIsFree, mIsDefaultPackage, mViewStatus;
    String mProductId;
    /**
     * Built by the first download() call and reused by every later call.
     */
    TMService.ITmCallback<Boolean> mDownloadCallback;
    /**
     * A set, so registering the same listener twice keeps one entry.
     */
    Set<TMService.ITmCallback<Boolean>> mUserDownloadCallbacks = new HashSet<>();
    Bitmap mDisabledThumbnail, mThumbnail;
    Date mCreatedAt, mExpirationTime, mStartingTimeOfDownload;
    String mPackageServerId, mDetailUrl;

    /**
     * Data counts as usable when the package is free or has a product id to look up in billing.
     */
    public boolean checkDataValid() {
        return isFree() || getProductId() != null;
    }

    public TMStickerPackage(String Key, String name) {
        super();
        mPackageId = Key;
        mNameMap = new HashMap<String, String>();
        // The raw name string is split into per-language entries, which getName reads.
        TMSticker.parseValueToMaps(name, mNameMap);
        mStickers = new ArrayList<TMSticker>();
    }

    public void addSticker(TMSticker s) {
        mStickers.add(s);
        // The whole list is re-sorted after each add, so getPreview and getMain, which read the
        // last two positions, see the sorted order rather than insertion order.
        TMSticker.sort(mStickers);
    }

    public List<TMSticker> getAllStickers() {
        return mStickers;
    }

    public String getPackageId() {
        return mPackageId;
    }

    public int getOrder() {
        return mOrder;
    }

    public boolean isAvailableInShop() {
        return mOrder >= 0;
    }

    public boolean isSendable() {
        return mIsSendable == TMDataSchema.STICKER_PACKAGE_VALUE.VALUE_STATUS_IS_SENDABLE;
    }

    public boolean isFree() {
        return mIsFree > 0;
    }

    public String getPriceInfo(Context context) {
        String ret;
        if (isFree()) {
            ret = context.getString(R.string.sticker_shop_free);
        } else {
            // Both billing lookups are keyed by the product id, and either may return null.
            SkuDetails details = BillHelper.getInstance().getSkuDetail(getProductId());
            Purchase purchase = BillHelper.getInstance().getPurchaseDetail(getProductId());
            String purchaseStatus = " ";
            // A purchase record or a sendable package appends the purchased marker, so a price of
            // "$0.99" becomes "$0.99 " followed by that string; otherwise only a trailing space is
            // added.
            if (purchase != null || isSendable()) {
                purchaseStatus = purchaseStatus + context.getString(R.string.sticker_shop_purchase_hit);
            }
            // Without SKU details, show the billing initialization status instead of a price
            ret = details != null
                  ? details.getPrice() + purchaseStatus
                  : BillHelper.getBillInitializationStatus(context) + purchaseStatus;
        }
        return ret;
    }

    public String getPriceHint(Context context) {
        return context.getString(R.string.sticker_shop_price_get_failure_hit);
    }

    public boolean hasPrice() {
        // Any one of three conditions suffices: the package is free, billing initialized
        // successfully, or SKU details exist for the product.
        boolean ret = isFree() || BillHelper.getInstance().isInitializedSucceed()
                      || BillHelper.getInstance().getSkuDetail(getProductId()) != null;
        return ret;
    }

    public Purchase getPurchase() {
        // Free packages have no purchase to look up, so null is returned without calling billing.
        return isFree() ? null : BillHelper.getInstance().getPurchaseDetail(getProductId());
    }

    public boolean sameKey(String key) {
        return mPackageId.equalsIgnoreCase(key);
    }

    public int getSendablePackageStickerCount() {
        // Leaves out the last two list entries, which getMain and getPreview return. For example,
        // 10 stickers in a downloaded, sendable package give 8, and a package that is not both
        // downloaded and sendable gives 0.
        return isDownloaded() && isSendable() ? mStickers.size() - 2 : 0;
    }

    public int getAllPackageStickerCount() {
        return mStickers.size();
    }

    public void setAuthors(String authors) {
        mAuthorsMap = new HashMap<String, String>();
        TMSticker.parseValueToMaps(authors, mAuthorsMap);
    }

    public void setDescription(String description) {
        mDescriptionMap = new HashMap<String, String>();
        TMSticker.parseValueToMaps(description, mDescriptionMap);
    }

    public void setAuthorDescription(String authorDescription) {
        mAuthorDescriptionMap = new HashMap<String, String>();
        TMSticker.parseValueToMaps(authorDescription, mAuthorDescriptionMap);
    }

    public String getName(Context context) {
        // Returns null when the map has no entry for the current language key.
        return mNameMap.get(TMSticker.languageKey(context));
    }

    public String getDescription(Context context) {
        // mDescriptionMap is created only by setDescription, so that setter must run first; the
        // same rule holds for the author and author-description getters.
        return mDescriptionMap.get(TMSticker.languageKey(context));
    }

    public String getAuthor(Context context) {
        return mAuthorsMap.get(TMSticker.languageKey(context));
    }

    public String getAuthorDescription(Context context) {
        return mAuthorDescriptionMap.get(TMSticker.languageKey(context));
    }

    public TMSticker getSticker(int index) {
        return mStickers.get(index);
    }

    public TMSticker getPreview() {
        // The last sticker serves as the preview, and an empty list gives null.
        int previewIndex = mStickers.size() - 1;
        return previewIndex >= 0 ? mStickers.get(previewIndex) : null;
    }

    public TMSticker getMain() {
        // The second-to-last sticker is the main image, and fewer than two stickers give null.
        int headerIndex = mStickers.size() - 2;
        return headerIndex >= 0 ? mStickers.get(headerIndex) : null;
    }

    public Bitmap getThumbnail() {

        if (mThumbnail != null) {
            // The density is set on every call, so the bitmap is treated as a 240 dpi image when
            // drawn and scaled.
            mThumbnail.setDensity(240);
        }

        return mThumbnail;
    }

    public Bitmap getDisabledThumbnail() {
        return mDisabledThumbnail;
    }

    public String getDetailUrl() {
        return mDetailUrl;
    }

    public TMSticker getSticker(String key) {
        // The default comment-sticker key never matches. Any other key returns the first sticker
        // whose unique key matches case-insensitively, or null if none does. The key must be
        // non-null.
        if (!key.equalsIgnoreCase(TMDataSchema.COMMENT_STICKER_KEY_DEFAULT_VALUE)) {
            Iterator<TMSticker> iterator = mStickers.iterator();
            while (iterator.hasNext()) {
                TMSticker next = iterator.next();
                if (next.getUniqueKey().equalsIgnoreCase(key)) {
                    return next;
                }
            }
            return null;
        }
        return null;
    }

    public int getDownloadStatus() {
        return mDownloadStatus;
    }

    public int getDownloadingProgress() {
        return mDownloadingProgress;
    }

    public String getProductId() {
        return mProductId;
    }

    public boolean isDownloading() {
        return mIsDownloading;
    }

    public boolean isDownloaded() {
        return mDownloadStatus == 1;
    }

    public boolean isDefaultPackage() {
        return mIsDefaultPackage == 1;
    }

    public boolean isNewPackage() {
        return mViewStatus == TMDataSchema.STICKER_PACKAGE_VALUE.VALUE_STATUS_NEW_PACKAGE;
    }

    public void registerDownloadingProgress(TMService.ITmCallback<Boolean> progressCallback) {
        // A listener added mid-download immediately gets onPreExecute and the current progress so
        // it can catch up, then receives later events through the set.
        if (mIsDownloading) {
            progressCallback.onPreExecute();
            progressCallback.onProgress((long)mDownloadingProgress);
        }
        mUserDownloadCallbacks.add(progressCallback);
    }

    public void unregisterDownloadingProgressListener(TMService.ITmCallback<Boolean> progressCallback) {
        mUserDownloadCallbacks.remove(progressCallback);
    }

    private void notifyStickerPackageChanged() {
        // Refreshes the sticker manager's package status and flags the keyboard content as
        // changed.
        StickerManager.updateStickerPackageStatus();
        AdvancedKeyboardView.sIsContentChanged = true;
    }

    public void download() {
        // Created lazily; every later download() passes the same callback object, so package state
        // and listener fan-out are handled in one place.
        if (mDownloadCallback == null) {
            mDownloadCallback = new TMService.ITmCallback<Boolean>() {
                @Override
                public void onPreExecute() {
                    mIsDownloading = true;
                    // Progress restarts at 0 on each start, before listeners are told.
                    mDownloadingProgress = 0;
                    for (TMService.ITmCallback<Boolean> usercallback : mUserDownloadCallbacks) {
                        usercallback.onPreExecute();
                    }
                }

                @Override
                public void onProgress(Long progress) {
                    mIsDownloading = true;
                    mDownloadingProgress = progress.intValue();
                    for (TMService.ITmCallback<Boolean> usercallback : mUserDownloadCallbacks) {
                        usercallback.onProgress(progress);
                    }
                }

                @Override
                public void onComplete(Boolean ret, String errorMessage) {
                    mIsDownloading = false;
                    // Progress ends at 100 on success; on failure it returns to 0 and the error is
                    // logged, both before listeners hear the result.
                    if (ret) {
                        mDownloadingProgress = 100;
                    } else {
                        mDownloadingProgress = 0;
                        Util.TMLogger.LogE(TAG, errorMessage);
                    }
                    for (TMService.ITmCallback<Boolean> usercallback : mUserDownloadCallbacks) {
                        usercallback.onComplete(ret, errorMessage);
                    }
                    // Runs after the listeners have been told, on success and on failure alike.
                    notifyStickerPackageChanged();

                }
            };
        }
        // TMSticker.downloadStickerPackage drives the callback's onPreExecute, onProgress and
        // onComplete for this package.
        TMSticker.downloadStickerPackage(this, mDownloadCallback);
    }

    /**
     * Updates memory and notifies right away, then persists in the background. A failed write is
     * only logged and the in-memory value stays.
     */
    public void updateAsSendable() {
        int oldIsSendableValue = this.mIsSendable;
        this.mIsSendable = 11;
        notifyStickerPackageChanged();

        new UpdateViewStatusAsSendableAsyncTask(TMService.sLocalCommandExecutor,
                                                new TMService.ITmCallback<Boolean>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onProgress(Long progress) {
            }

            @Override
            public void onComplete(Boolean ret, String errorMessage) {
                if (!ret) {
                    Util.TMLogger.LogE(TAG, "Failed to update view as sendable :" + errorMessage);
                }
            }
        }).execute();
    }

    /**
     * Unlike updateAsSendable, this sends no change notification, and a failed write restores the
     * previous view status in memory.
     */
    public void updateViewStatusAsSeen() {
        int oldViewStatus = mViewStatus;
        mViewStatus = TMDataSchema.STICKER_PACKAGE_VALUE.VALUE_STATUS_PACKAGE_SEEN;

        new UpdateViewStatusAsSeenAsyncTask(TMService.sLocalCommandExecutor,
                                            new TMService.ITmCallback<Boolean>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onProgress(Long progress) {
            }

            @Override
            public void onComplete(Boolean ret, String errorMessage) {
                if (false == ret) {
                    // Restores the value captured before the write, so memory matches the database
                    // again.
                    mViewStatus = oldViewStatus;
                    Util.TMLogger.LogE(TAG, "Failed to update view status as seen:" + errorMessage);
                }
            }
        }).execute();
    }

    /**
     * Writes the enclosing package's sendable value to the sticker database off the caller's
     * thread and relays each lifecycle event to the given callback.
     */
    private class UpdateViewStatusAsSendableAsyncTask extends TMService.TMAsyncTask<Object, Long> {
        TMService.ITmCallback<Boolean> mCallback;

        UpdateViewStatusAsSendableAsyncTask(Executor executor, TMService.ITmCallback<Boolean> callback) {
            super(executor);
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            mCallback.onPreExecute();
        }

        @Override
        protected TMService.AsyncTaskResult doInBackgroundInner(Object... params) {
            TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();
            // Only a failed write sets an error message; onPostExecute then passes isSucceed() and
            // that message to the callback.
            if (false == TMService.sStickerDb.updateStickerPackageSendable(TMStickerPackage.this)) {
                ret.setErrorMessage("Failed to update sticker package sendable status");
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            mCallback.onProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TMService.AsyncTaskResult result) {
            mCallback.onComplete(result.isSucceed(), result.getErrorMessage());
        }
    }

    /**
     * Follows the same pattern as the sendable task but persists the package's view status.
     */
    private class UpdateViewStatusAsSeenAsyncTask extends TMService.TMAsyncTask<Object, Long> {
        TMService.ITmCallback<Boolean> mCallback;

        UpdateViewStatusAsSeenAsyncTask(Executor executor, TMService.ITmCallback<Boolean> callback) {
            super(executor);
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            mCallback.onPreExecute();
        }

        @Override
        protected TMService.AsyncTaskResult doInBackgroundInner(Object... params) {
            TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();
            // Only a failed write sets an error message, which onPostExecute passes on with
            // isSucceed().
            if (false == TMService.sStickerDb.updateStickerPackageViewStatus(TMStickerPackage.this)) {
                ret.setErrorMessage("Failed to update sticker package view status");
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            mCallback.onProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TMService.AsyncTaskResult result) {
            mCallback.onComplete(result.isSucceed(), result.getErrorMessage());
        }
    }
}
