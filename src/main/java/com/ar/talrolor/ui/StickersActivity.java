/*
 * Shows sticker packages as a store list and connects it to in-app billing. On start it sets up
 * the billing helper and loads packages from local storage; it syncs from the server in the
 * background only when no packages are stored locally. Once billing initializes successfully, it
 * asks for price details of the on-sale packages and redraws the list. The restore menu item shows
 * a blocking dialog, asks billing to restore purchases, uploads each restored purchase and marks
 * the matching packages sendable. The adapter holds the package list that onStop marks as seen,
 * and tapping a row opens a detail screen for the package that row currently shows.
 */
package com.ar.talrolor.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ar.AppConfig;
import com.ar.MainApplication;
import com.ar.Util;
import com.ar.talrolor.util.StickerManager;
import com.ar.talrolor.widget.BadgeView;
import com.ar.sollelor.BillHelper;
import com.ar.sollelor.IabResult;
import com.ar.sollelor.Purchase;
import com.ar.sollelor.SkuDetails;
import com.ar.db.TMService;
import com.ar.db.TMSticker;
import com.ar.db.TMStickerPackage;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.galrono.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickersActivity extends BaseActivity
        implements BillHelper.OnInitializationListener,
                   BillHelper.OnPurchaseQueryListener,
                   BillHelper.OnProductQueryListener,
                   BillHelper.OnRestorePurchaseListener {

    /**
     * Shared by every instance of this activity. It is opened lazily by the first showRestoreTip
     * call and reused afterwards.
     */
    static SharedPreferences sAppPreference = null;
    public static final String PREF_NAME = "APP_PREFERENCE";
    /**
     * The stored value under this key stays empty until the restore tip has been shown once.
     */
    public static final String FIRST_ENTER_STICKER = "FIRST_ENTER_STICKER";

    /**
     * Built on demand by enableLoadingDlg and set back to null after a successful dismiss.
     */
    private ProgressDialog mProgressDlg;
    ProgressBar mProgressBar;
    ListView mStickerListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before the content view is inflated so the layout is built with it.
        setTheme(R.style.Theme_Styled);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setActionBarTitle(R.string.page_name_sticker_store);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stickers);

        mStickerListView = (ListView)findViewById(R.id.list_view_stickers);
        // The adapter starts with no source, so getCount returns zero until updateListView
        // supplies packages.
        mStickerListView.setAdapter(new StickerAdapter());

        mProgressBar = (ProgressBar)findViewById(R.id.sticker_loading_bar);

        // This runs on every creation, but the preference check limits the alert to the first time
        // the key is found empty.
        showRestoreTip();
    }

    @Override
    public void onStart() {
        super.onStart();
        Util.TMLogger.LogD(TAG, "onStart");
        // This activity is passed as the listener, and its onInitializeDone is where the price
        // query starts.
        BillHelper.initialize(this, this);
        // This runs on every start, so returning to the screen reloads the list from local
        // storage.
        queryStickerPackages();
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.TMLogger.LogD(TAG, "onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        Util.TMLogger.LogD(TAG, "onStop");

        // mark all the packages as viewed
        List<TMStickerPackage> stickerPackages = ((StickerAdapter)mStickerListView.getAdapter()).getSource();
        // The source is still null if no list was ever set, for example when the server sync
        // failed or has not finished.
        if (null != stickerPackages) {
            for (TMStickerPackage sp : stickerPackages) {
                sp.updateViewStatusAsSeen();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Util.TMLogger.LogD(TAG, "onDestroy");

    }

    public void showRestoreTip() {
        if(null== sAppPreference){
            sAppPreference = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        }
        SharedPreferences.Editor edit = sAppPreference.edit();
        // An empty default means the key was never written. Any stored value counts as already
        // shown.
        String first_enter_sticker = sAppPreference.getString(FIRST_ENTER_STICKER, "");
        if(first_enter_sticker.equals("")){
            // The flag is committed before the alert appears, so the tip is not repeated on later
            // visits.
            edit.putString(FIRST_ENTER_STICKER, "FALSE");
            edit.commit();

            Util.displayInformationAlert(this, getString(R.string.sticker_shop_restore_notification_title),
                    getString(R.string.sticker_shop_restore_notification));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.sticker_shop_restore_menu, menu);
        return true;
    }

    /**
     * Shows or dismisses the restore progress dialog. A dialog is created only when the field is
     * null, so after a dismiss the next call builds a fresh one. If dismiss throws, the exception
     * is swallowed and the field keeps its old dialog.
     */
    public void enableLoadingDlg(boolean enable)
    {
        if (null == mProgressDlg) {
            mProgressDlg = new ProgressDialog(this);
            mProgressDlg.setMessage(getString(R.string.sticker_shop_restore_progress));
            mProgressDlg.setCancelable(false); // block the user out of this dlg
        }

        if (enable) {
            mProgressDlg.show();
        }
        else {
            try {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }
            catch (Exception e) {

            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every path returns true below, so any selected item, listed or not, is reported as
        // handled.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_sticker_shop_restore:
                // The dialog is shown before the restore request and closed in
                // onRestorePurchaseFinished, which handles both success and failure.
                enableLoadingDlg(true);
                BillHelper.getInstance().restorePurchase(this);
                AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_STICKER_PURCHASE_RESTORE, false);
                break;
        }

        return true;
    }

    @Override
    public void onInitializeDone(IabResult result) {
        // Prices are requested only after a successful initialization. The list is redrawn in
        // either case.
        if (result.isSuccess()) {
            getOnSaleSkuDetails();
        }

        invalidateListView();
    }

    @Override
    public void onRestorePurchaseFinished(boolean ret, List<Purchase> purchases) {
        enableLoadingDlg(false);

        // ret alone decides which alert is shown. On success with a null purchase list, only the
        // alert appears and no package changes.
        if (ret) {
            AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_STICKER_PURCHASE_RESTORE_DONE, false);
            Util.displayInformationAlert(this, null, getString(R.string.sticker_shop_restore_success_message));

            // update the new sendable status after restore
            if (null != purchases) {
                for (Purchase p : purchases) {
                    // Every restored purchase is uploaded before the local packages are marked
                    // sendable.
                    p.uploadPurchase();
                }
                updatePurchasedStickerPackageAsSendable(purchases);
                invalidateListView();
            }
        }
        else {
            Util.displayInformationAlert(this, null, getString(R.string.sticker_shop_restore_failure_message));
        }
    }

    @Override
    public void onPurchaseQueryFinished(List<Purchase> purchases) {

    }

    @Override
    public void onProductQueryFinished(List<SkuDetails> skus) {
        // A null or empty result leaves the rows as they are. Otherwise the redraw makes each row
        // read its price info again.
        if (null != skus && !skus.isEmpty()) {
            invalidateListView();
        }
    }

    /**
     * A purchase whose package id is not found among all packages is skipped. Packages that are
     * already sendable are not updated a second time.
     */
    private void updatePurchasedStickerPackageAsSendable(List<Purchase> purchases) {
        if (null != purchases) {
            for (Purchase p : purchases) {
                TMStickerPackage tmp = StickerManager.getStickerPackageFromAll(p.getStickerPackageId());
                if (null != tmp && !tmp.isSendable()) {
                    tmp.updateAsSendable();
                }
            }
        }
    }

    /**
     * Builds the product ids in the order of the on-sale packages, so three on-sale packages give
     * three ids. It returns an empty list when there are none.
     */
    List<String> getSkus() {
        List<String> skus = new ArrayList<String>();

        List<TMStickerPackage> s = StickerManager.getShopOnSaleStickerPackages();
        if (null != s) {
            for (TMStickerPackage p : s) {
                skus.add(p.getProductId());
            }
        }

        return skus;
    }

    private void getOnSaleSkuDetails() {
        // The results come back through onProductQueryFinished, because this activity is passed as
        // the listener.
        BillHelper.getInstance().queryProductDetails(getSkus(), null, this);
    }

    private void queryStickerPackages() {

        List<TMStickerPackage> sps = StickerManager.getAllStickerPackages();

        // A non-empty local list is shown at once with no server call. Only a null or empty list
        // starts the background sync.
        if (sps != null && !sps.isEmpty()) {
            updateListView(sps);
            mProgressBar.setVisibility(View.GONE);
            mStickerListView.setVisibility(View.VISIBLE);
        }
        else {
            StickerManager.syncFromServerInBackground(new TMService.ITmCallback<Boolean>(){

                @Override
                public void onPreExecute() {
                    // The spinner is shown only while the sync runs. The local-list path above
                    // hides it right away.
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onProgress(Long progress) {

                }

                @Override
                public void onComplete(Boolean ret, String errorMessage) {
                    // A false result is a failure. Otherwise the list is reloaded from local
                    // storage and prices are asked for.
                    if (!ret) {
                        Util.TMLogger.LogE(TAG, errorMessage);
                        // On failure the data view is swapped for the empty view, but the
                        // visibility steps below still run.
                        showEmptyView();
                    }
                    else {
                        updateListView(StickerManager.getAllStickerPackages());
                        getOnSaleSkuDetails();
                    }
                    // Both branches end by hiding the spinner and showing the list view.
                    mProgressBar.setVisibility(View.GONE);
                    mStickerListView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void showEmptyView() {
        findViewById(R.id.stickers_empty_view).setVisibility(View.VISIBLE);
        findViewById(R.id.stickers_data_view).setVisibility(View.GONE);
    }

    /**
     * Puts the given list into the adapter and redraws. An empty list also switches to the empty
     * view; for example, a sync that stored zero packages ends here showing the empty view.
     */
    private void updateListView(List<TMStickerPackage> stickerPackages) {
        ((StickerAdapter)mStickerListView.getAdapter()).setSource(stickerPackages);
        ((StickerAdapter)mStickerListView.getAdapter()).notifyDataSetChanged();

        if (stickerPackages.size() == 0) {
            showEmptyView();
        }
    }

    private void invalidateListView() {
        ((StickerAdapter)mStickerListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Serves the package rows. One click listener instance is shared by all rows, and each row
     * finds its package through the holder kept in the row's tag.
     */
    public class StickerAdapter extends BaseAdapter {
        private List<TMStickerPackage> mStickerPackages;
        private LayoutInflater mInflater;
        private MyOnClickListener mListener;

        public StickerAdapter() {
            super();
            mInflater = LayoutInflater.from(StickersActivity.this);
            mListener = new MyOnClickListener();
        }

        public void setSource(List<TMStickerPackage> stickerPackages) {
            mStickerPackages = stickerPackages;
        }

        public List<TMStickerPackage> getSource() {
            return mStickerPackages;
        }

        @Override
        public int getCount() {
            // A null source counts as zero rows, so the list stays blank until a source is set.
            return (mStickerPackages != null)? mStickerPackages.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public TMStickerPackage getItem(int position) {
            // Returns null only while no source is set. Otherwise position must fall within the
            // list.
            return (mStickerPackages != null) ? mStickerPackages.get(position) : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;

            // A new row is inflated, given the shared listener and tagged with a fresh holder. A
            // recycled row reuses the holder stored in its tag.
            if (view == null) {
                view = mInflater.inflate(R.layout.stickers_item, parent, false);
                view.setOnClickListener(mListener);

                holder = new ViewHolder();
                holder.thumb = (ImageView)view.findViewById(R.id.sticker_thumbnail);
                holder.brand = (TextView)view.findViewById(R.id.sticker_brand_name);
                holder.name = (TextView)view.findViewById(R.id.sticker_name);
                holder.price = (TextView)view.findViewById(R.id.sticker_price);
                holder.hint = (TextView)view.findViewById(R.id.sticker_hint);
                // The badge is created only when the row first shows a new package.
                holder.badgeView = null;

                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            TMStickerPackage sp = getItem(position);
            // The holder records the package on every bind, so a recycled row opens the package it
            // shows now rather than the first one it held.
            holder.mStickerPackage = sp;
            if (null != sp) {
                loadStickerImage(holder.thumb, sp);
                holder.brand.setText(sp.getAuthor(StickersActivity.this));
                holder.name.setText(sp.getName(StickersActivity.this));
                holder.price.setText(sp.getPriceInfo(StickersActivity.this));

                // Hint text is set only when there is no price. Below, the hint is hidden when the
                // package has a price or is sendable. For example, no price and not sendable shows
                // the hint, while no price but sendable hides it.
                if (!sp.hasPrice()) {
                    holder.hint.setText(sp.getPriceHint(StickersActivity.this));
                }

                holder.hint.setVisibility((sp.hasPrice() || sp.isSendable()) ? View.GONE : View.VISIBLE);

                // A badge built once stays with the row's holder. When a recycled row shows a
                // package that is not new, the badge is hidden instead of removed.
                if (sp.isNewPackage()) {
                    if (null == holder.badgeView) {
                        holder.badgeView = new BadgeView(StickersActivity.this, view.findViewById(R.id.sticker_item_container));
                        holder.badgeView.setBadgeBackgroundColor(getResources().getColor(R.color.badge_background));
                        holder.badgeView.setBadgePosition(2);
                        holder.badgeView.setTextSize(16f);
                        holder.badgeView . setText("N");
                    }

                    holder.badgeView.show();
                }
                else if (null != holder.badgeView) {
                    holder.badgeView.hide();
                }
            }

            return view;
        }

        private void loadStickerImage(final ImageView imageView, TMStickerPackage sp) {
            final TMSticker main = sp.getMain();
            if (null != main) {
                // The image view is tagged with this sticker's key so a late download can tell
                // whether the row was recycled meanwhile.
                imageView.setTag(R.id.ID_STICKER_UNIQUE_KEY, main.getUniqueKey());

                if (!main.isDownloaded()) {
                    // Only the main sticker is fetched. Its image is displayed from the file path
                    // once the download reports success.
                    TMSticker.downloadSticker(main, new TMService.ITmCallback<Boolean>() {
                        @Override
                        public void onPreExecute() {

                        }

                        @Override
                        public void onProgress(Long progress) {

                        }

                        @Override
                        public void onComplete(Boolean ret, String errorMessage) {
                            if (ret) {
                                String currentStickerOnThisView = (String) imageView.getTag(R.id.ID_STICKER_UNIQUE_KEY);
                                // If the row now shows another package, the keys differ and the
                                // finished download is not drawn into it.
                                if (main.getUniqueKey().compareTo(currentStickerOnThisView) == 0) {
                                    MainApplication.getApplication(StickersActivity.this).displayImage(ImageDownloader.Scheme.FILE.wrap(main.getPath()), imageView, true);
                                }
                            }
                            else {
                                Util.TMLogger.LogW(TAG, errorMessage);
                            }
                        }
                    });
                }
                else {
                    // An already downloaded sticker is displayed straight from its local file
                    // path.
                    MainApplication.getApplication(StickersActivity.this).displayImage(ImageDownloader.Scheme.FILE.wrap(main.getPath()), imageView, true);
                }
            }
        }

        private class MyOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // The tag is the ViewHolder set in getView, carrying the package bound most
                // recently to this row.
                ViewHolder holder = (ViewHolder)v.getTag();

                if (null != holder) {
                    TMStickerPackage sp = holder.mStickerPackage;
                    Intent i = StickerDetailActivity.getStartIntent(StickersActivity.this, holder.mStickerPackage.getPackageId());
                    startActivity(i);

                    // analytic log
                    Map<String, String> params = new HashMap<String, String>();
                    params.put(AppConfig.ANALYTIC.PARAMETERS_STICKER_PACKAGE_ID, sp.getPackageId());
                    AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_STICKER_VIEW_DETAIL, params, false);
                }
            }
        }

        /**
         * Caches a row's child views and its current package, so rebinding skips the view lookups
         * and click handling knows which package to open.
         */
        class ViewHolder {
            TMStickerPackage mStickerPackage;
            ImageView thumb;
            TextView brand;
            TextView name;
            TextView price;
            TextView hint;
            BadgeView badgeView;
        }
    }
}
