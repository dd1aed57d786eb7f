/*
 * Shows one sticker package's details and drives its single action button through free download,
 * Google Play purchase and post-purchase download. onCreate looks the package up by the id extra
 * and checks the device's Google accounts and Play services. Those checks decide which hint and
 * button state are possible. It then fills the views and registers one shared download callback
 * that later moves the button through downloading, done and retry states. Purchases go through
 * BillHelper. A login result reinitializes billing, and its init and product-query callbacks
 * re-run initContent so the price and button reflect fresh product data.
 */
package com.ar.talrolor.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.ar.AppConfig;
import com.ar.ImageUtility;
import com.ar.MainApplication;
import com.ar.Util;
import com.ar.talrolor.util.StickerDownloadManager;
import com.ar.talrolor.util.StickerManager;
import com.ar.sollelor.BillHelper;
import com.ar.sollelor.IabResult;
import com.ar.sollelor.Purchase;
import com.ar.sollelor.SkuDetails;
import com.ar.db.TMPush;
import com.ar.db.TMService;
import com.ar.db.TMSticker;
import com.ar.db.TMStickerPackage;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.galrono.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerDetailActivity extends BaseActivity implements BillHelper.OnInitializationListener, BillHelper.OnProductQueryListener {

	final String TAG = StickerDetailActivity.class.getSimpleName();
	/**
	 * Extra key written by getStartIntent and read back in onCreate.
	 */
	private static final String PARAM_PACKAGE_ID = "sticker_package_id";

	/**
	 * Null when the extra is missing or matches no package, so most paths check it before use.
	 */
	private TMStickerPackage mStickerPackage;

	/**
	 * Created once in registerDownloadCallback and reused, so the instance
	 * unregisterDownloadCallback removes is the same one that was registered.
	 */
	private TMService.ITmCallback<Boolean> mDownloadCallback = null;

	boolean mHasGoogleAccount = false;
	/**
	 * Forced to true by initAccount for free or already sendable packages, so only paid, not yet
	 * sendable packages depend on the Play services check.
	 */
	boolean mHasGooglePlayService = false;
	boolean mLaunchPurchased;
	/**
	 * Set when a billing flow starts and cleared only in onPurchaseFinished, so taps while a
	 * purchase is pending are ignored.
	 */
	boolean mLaunchPlayPurchased;

	/**
	 * Filled once by prepareTrackParams and passed to every analytics event this screen logs.
	 */
	Map<String, String> mLogParams = new HashMap<String, String>();

	/**
	 * Callers build the intent here so the package id lands under the key onCreate reads.
	 */
	public static Intent getStartIntent(Context context, String StickerPackageId) {
		Intent i = new Intent(context, StickerDetailActivity.class);
		i.putExtra(PARAM_PACKAGE_ID, StickerPackageId);
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Theme and action bar are set before super.onCreate and setContentView so the inflated
		// layout picks them up.
		setTheme(R.style.Theme_Styled);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(R.string.page_name_sticker_description);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sticker_detail);

		String stickerPackageId = getIntent().getStringExtra(PARAM_PACKAGE_ID);
		// May be null. initAccount must run before initContent because the hint text and the
		// button state read the two flags it sets.
		mStickerPackage = StickerManager.getStickerPackageFromAll(stickerPackageId);
		// initialize Account here
		initAccount();
		// initialize Content Here
		initContent();
		// Registration is skipped without a package, matching the guarded unregister in onDestroy.
		if (mStickerPackage != null)
			registerDownloadCallback(mStickerPackage);

		// Runs after the package lookup so the analytics map can include its id.
		prepareTrackParams();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mStickerPackage != null) {
			// Runs every time the screen leaves the foreground, not only on first view.
			mStickerPackage.updateViewStatusAsSeen();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the package from calling back into this activity's views after destruction.
		// Clearing the field afterwards sends late callbacks down their no-package branches.
		if (mStickerPackage != null)
			unregisterDownloadCallback(mStickerPackage);

		mStickerPackage = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}
		}
		// Returns true for every item, so any other menu item is consumed without action.
		return true;
	}

	private boolean deviceHasGoogleAccount() {
		AccountManager accountManager = AccountManager.get(this);
		Account[] accArray = accountManager.getAccountsByType("com.google");
		// True when at least one account of type "com.google" is registered on the device.
		return accArray.length >= 1 ? true : false;
	}

	private void initAccount() {
		mHasGoogleAccount = deviceHasGoogleAccount();
		// Only a paid package that is not yet sendable needs billing, so only then are Play
		// services actually checked.
		if (mStickerPackage != null && !mStickerPackage.isFree() && !mStickerPackage.isSendable())
			mHasGooglePlayService = TMPush.GCMPushManager.checkPlayServices(StickerDetailActivity.this);
		else
			mHasGooglePlayService = true;
	}

	/**
	 * Called from onCreate and again from onProductQueryFinished, so it must tolerate re-running:
	 * texts, visibilities, button mode and click listener are all overwritten each time.
	 */
	private void initContent() {
		if (mStickerPackage != null) {
			((TextView) findViewById(R.id.sticker_brand_name)).setText(mStickerPackage.getAuthor(this));
			((TextView) findViewById(R.id.sticker_name)).setText(mStickerPackage.getName(this));
			((TextView) findViewById(R.id.sticker_price)).setText(mStickerPackage.getPriceInfo(this));
			((TextView) findViewById(R.id.sticker_description)).setText(mStickerPackage.getDescription(this));
			((TextView) findViewById(R.id.sticker_brandbar_name)).setText(mStickerPackage.getAuthor(this));

			// Hint priority is missing Play services, then missing account, then the package's own
			// price hint when no price is known.
			if (!mHasGooglePlayService)
				((TextView) findViewById(R.id.sticker_hint)).setText(getString(R.string.sticker_shop_price_get_failure_play_service_hit));
			else if (!mHasGoogleAccount)
				((TextView) findViewById(R.id.sticker_hint)).setText(getString(R.string.sticker_shop_price_get_failure_account_hit));
			else if (!mStickerPackage.hasPrice())
				((TextView) findViewById(R.id.sticker_hint)).setText(mStickerPackage.getPriceHint(this));
			// Shown unless the package is sendable or both a price and Play services are present.
			// Example: paid, hasPrice true, Play services false, not sendable gives !(true &&
			// false) && true, which is true, so the hint is visible.
			findViewById(R.id.sticker_hint).setVisibility(!(mStickerPackage.hasPrice() && mHasGooglePlayService) && !mStickerPackage.isSendable() ? View.VISIBLE : View.GONE);

			String authorDesc = mStickerPackage.getAuthorDescription(this);
			// The brand section appears only for a non-empty author description.
			if (authorDesc != null && authorDesc.length() > 0) {
				findViewById(R.id.scrollView_brand_section).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.sticker_brandbar_desc)).setText(authorDesc);
			} else
				findViewById(R.id.scrollView_brand_section).setVisibility(View.GONE);

			String authorUrl = mStickerPackage.getDetailUrl();
			TextView moreAuthor = ((TextView) findViewById(R.id.sticker_brandbar_more));
			// A whitespace-only URL counts as absent. Otherwise the anchor is rendered through
			// Html.fromHtml, and LinkMovementMethod makes the link clickable.
			if (authorUrl != null && authorUrl.trim().length() > 0) {
				String htmlLink = "<a href=\"" + mStickerPackage.getDetailUrl() + "\">" + getString(R.string.sticker_shop_more_about_author) + "</a> ";
				moreAuthor.setText(Html.fromHtml(htmlLink));
				moreAuthor.setMovementMethod(LinkMovementMethod.getInstance());
				moreAuthor.setVisibility(View.VISIBLE);
			} else {
				moreAuthor.setVisibility(View.GONE);
			}

			// Runs after the flags are set, because its decision chain reads
			// mHasGooglePlayService.
			initDownloadBtn();

			final TMSticker main = mStickerPackage.getMain();
			if (main != null) {
				// The main sticker is the thumbnail. It is fetched first if missing, then shown
				// from its local path wrapped as a file URI for the image loader. On failure only
				// a warning is logged and the thumbnail stays empty.
				if (!main.isDownloaded()) {
					TMSticker.downloadSticker(main, new TMService.ITmCallback<Boolean>() {
						@Override
						public void onPreExecute() {
						}

						@Override
						public void onProgress(Long value) {
						}

						@Override
						public void onComplete(Boolean isSuccess, String message) {
							if (isSuccess) {
								MainApplication.getApplication(StickerDetailActivity.this).displayImage(ImageDownloader.Scheme.FILE.wrap(main.getPath()), (ImageView) findViewById(R.id.sticker_thumbnail), true);
							} else {
								Util.TMLogger.LogW(TAG, message);
							}
						}
					});
				} else
					MainApplication.getApplication(this).displayImage(ImageDownloader.Scheme.FILE.wrap(main.getPath()), (ImageView) findViewById(R.id.sticker_thumbnail), true);

				// The preview uses StickerDownloadManager and shows a loading bar for the duration
				// of the download.
				final TMSticker preview = mStickerPackage.getPreview();
				if (preview != null)
					if (!preview.isDownloaded()) {
						final ProgressBar previewLoading = (ProgressBar) findViewById(R.id.sticker_preview_loading_bar);
						StickerDownloadManager.downloadSticker(preview, new TMService.ITmCallback<Boolean>() {
							@Override
							public void onPreExecute() {
								previewLoading.setVisibility(View.VISIBLE);
							}

							@Override
							public void onProgress(Long value) {
							}

							@Override
							public void onComplete(Boolean isSuccess, String message) {
								previewLoading.setVisibility(View.GONE);
								// isSuccess is a Boolean object, so null is checked before
								// unboxing. Null counts as failure and shows the failed view.
								if (isSuccess == null || !isSuccess) {
									findViewById(R.id.sticker_preview_failed).setVisibility(View.VISIBLE);
									findViewById(R.id.sticker_preview).setVisibility(View.GONE);
								} else {
									findViewById(R.id.sticker_preview_failed).setVisibility(View.GONE);
									findViewById(R.id.sticker_preview).setVisibility(View.VISIBLE);
									ImageUtility.setImageViewScaledImageByPath((ImageView) findViewById(R.id.sticker_preview), preview.getPath());
								}
							}
						});
					} else {
						ImageUtility.setImageViewScaledImageByPath((ImageView) findViewById(R.id.sticker_preview), preview.getPath());
					}
			}
		}

	}

	/**
	 * Gives BillHelper.purchaseProduct the activity typed as Activity.
	 */
	private Activity thisContext() {
		return this;
	}

	private Map<String, String> prepareTrackParams() {
		if (mLogParams == null) {
			mLogParams = new HashMap<String, String>();
		}
		// Filled only while empty and only with a package, so repeated calls return the same map.
		// Without a package it stays empty and events are logged without these parameters.
		if (mLogParams.isEmpty() && mStickerPackage != null) {
			mLogParams.put(AppConfig.ANALYTIC.PARAMETERS_STICKER_PACKAGE_ID, mStickerPackage.getPackageId());
			mLogParams.put(AppConfig.ANALYTIC.PARAMETERS_GENDER, AppConfig.ANALYTIC.formatUserGender());
		}
		return mLogParams;
	}

	/**
	 * Status codes interpreted only by the switch in setDownloadBtnMode.
	 */
	final int DOWNLOAD_BTN_STATUS_DOWNLOAD = 0;
	final int DOWNLOAD_BTN_STATUS_DOWNLOADING = 1;
	final int DOWNLOAD_BTN_STATUS_DOWNLOADED = 2;
	final int DOWNLOAD_BTN_STATUS_PURCHASE = 3;
	final int DOWNLOAD_BTN_STATUS_PURCHASED = 4;
	final int DOWNLOAD_BTN_STATUS_PURCHASED_BUT_NOT_DOWNLOAD = 5;
	final int DOWNLOAD_BTN_STATUS_PURCHASED_UNKNOWN_STATUS = 6;
	final int DOWNLOAD_BTN_STATUS_PURCHASED_UNKNOWN_PRICE_WO_ACCOUNT = 7;
	final int DOWNLOAD_BTN_STATUS_PURCHASED_WAITING_PROCCEED = 8;

	/**
	 * An active download takes priority. Otherwise the checks run in order: downloaded, free,
	 * sendable, no Play services, no price, no purchase. Example: paid, not downloaded, not
	 * sendable, Play services present, price known and no purchase leads to PURCHASE.
	 */
	private void initDownloadBtn() {
		if (mStickerPackage != null) {
			if (mStickerPackage.isDownloading()) {
				setDownloadBtnMode(DOWNLOAD_BTN_STATUS_DOWNLOADING, mStickerPackage.getDownloadingProgress());
			} else {
				// download status 1 means the package is already downloaded
				if (mStickerPackage.getDownloadStatus() == 1) {
					setDownloadBtnMode(mStickerPackage.isFree() ? DOWNLOAD_BTN_STATUS_DOWNLOADED : DOWNLOAD_BTN_STATUS_PURCHASED, 100);
				} else if (mStickerPackage.isFree()) {
					setDownloadBtnMode(DOWNLOAD_BTN_STATUS_DOWNLOAD, 0);
				} else if (mStickerPackage.isSendable()) {
					setDownloadBtnMode(DOWNLOAD_BTN_STATUS_PURCHASED_BUT_NOT_DOWNLOAD, 0);
				} else if (!mHasGooglePlayService) {
					setDownloadBtnMode(DOWNLOAD_BTN_STATUS_PURCHASED_UNKNOWN_STATUS, 0);
				} else if (!mStickerPackage.hasPrice()) {
					setDownloadBtnMode(DOWNLOAD_BTN_STATUS_PURCHASED_UNKNOWN_STATUS, 0);
				} else if (mStickerPackage.getPurchase() == null) {
					setDownloadBtnMode(DOWNLOAD_BTN_STATUS_PURCHASE, 0);
				} else {
					if (mStickerPackage.getPurchase() != null) {
						// A recorded purchase marks the package sendable before download is
						// offered, so later checks treat it as owned.
						mStickerPackage.updateAsSendable();
					}
					setDownloadBtnMode(DOWNLOAD_BTN_STATUS_PURCHASED_BUT_NOT_DOWNLOAD, 0);
				}
			}

			Button btn = (Button) findViewById(R.id.sticker_actionbtn);
			// Re-attached on every initContent. Free packages download directly, and everything
			// else goes through launchPurchaseProcess, which chooses between buying and
			// downloading.
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mStickerPackage != null) {
						if (mStickerPackage.isFree()) {
							AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_STICKER_DOWNLOAD_ATTEMPT, mLogParams, false);
							mStickerPackage.download();
						} else {
							launchPurchaseProcess();
						}
					}
				}
			});
		}
	}

	/**
	 * Assumes a package is present; its only caller checks that first. Buying happens only with no
	 * purchase and not sendable. Any other case marks the package sendable and downloads.
	 */
	private void launchPurchaseProcess() {
		Purchase purchase = mStickerPackage.getPurchase();
		if (purchase == null && !mStickerPackage.isSendable()) {
			// if user has never purchased the sticker yet, launch the
			// purchase process
			launchGooglePlayPurchase();
		} else {
			// if user always has been purchased this sticker; maybe the
			// sticker not yet downloaded; try download or update
			// database ended sendable
			AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_STICKER_PURCHASED_ALSO_DOWNLOAD_ATTEMPT, mLogParams, false);
			mStickerPackage.updateAsSendable();
			mStickerPackage.download();
		}
	}

	private void launchGooglePlayPurchase() {
		if (!mLaunchPlayPurchased) {
			// The flag is set before calling BillHelper so repeated taps during the billing UI
			// start only one flow.
			mLaunchPlayPurchased = true;
			// launch billing flow
			AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_STICKER_PURCHASE_ATTEMPT, mLogParams, false);
			BillHelper.getInstance().purchaseProduct(thisContext(), mStickerPackage.getProductId(), mPurchaseFinishedListener);
		}
	}

	private BillHelper.OnPurchaseFinishedListener mPurchaseFinishedListener = new BillHelper.OnPurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase) {
			// Clearing the flag first lets the user retry after a failure or cancellation.
			mLaunchPlayPurchased = false;
			if (result.isSuccess() && mStickerPackage != null) {
				AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_STICKER_PURCHASE_DONE, mLogParams, false);
				// On success the purchase is uploaded, the package is marked sendable and the
				// download starts. The registered download callback then updates the button.
				purchase.uploadPurchase();
				mStickerPackage.updateAsSendable();
				mStickerPackage.download();
			} else {
				AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_STICKER_PURCHASE_ATTEMPT_CANCEL, mLogParams, false);
				// Failure and cancellation share this branch. The user sees the billing result's
				// message.
				Util.displayInformationAlert(StickerDetailActivity.this, getString(R.string.sticker_shop_purchase_error), result.getMessage());
			}
		}
	};

	/**
	 * Request code handleLogin matches to detect a completed login.
	 */
	static final int LOGIN_REQUEST = 1100;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.TMLogger.LogD(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
		boolean handled = false;

		// Login handling goes first, then BillHelper. super runs only when BillHelper does not
		// claim the result, and nothing runs when getInstance returns null.
		handled = handleLogin(requestCode, resultCode, data);
		if (!handled) {
			BillHelper bHelper = BillHelper.getInstance();
			if (bHelper != null) {
				if (!bHelper.handleActivityResult(requestCode, resultCode, data)) {
					super.onActivityResult(requestCode, resultCode, data);
				} else {
					Log.d(TAG, "onActivityResult handled by IABUtil.");
				}
			}
		}
	}

	@Override
	public void onProductQueryFinished(List<SkuDetails> skus) {
		// Re-runs the whole content setup so the price, hint and button reflect the queried
		// product details.
		initContent();
	}

	@Override
	public void onInitializeDone(IabResult result) {
		if (!result.isFailure()) {
			// Shows a disabled download state until the product query finishes and initContent
			// sets the real mode.
			setDownloadBtnMode(DOWNLOAD_BTN_STATUS_PURCHASED_WAITING_PROCCEED, 0);
			BillHelper.getInstance().queryProductDetails(getSku(), null, StickerDetailActivity.this);
		}
	}

	/**
	 * Holds the package's product id, or is empty when there is no package.
	 */
	List<String> getSku() {
		List<String> skus = new ArrayList<String>();
		if (mStickerPackage != null) {
			skus.add(mStickerPackage.getProductId());
		}
		return skus;
	}

	private void reinitialize() {
		// Re-checks accounts after login and restarts billing; this activity receives both the
		// init and the query callbacks.
		initAccount();
		BillHelper.initialize(this, this);
	}

	private boolean handleLogin(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		// Only a successful login counts as handled. A cancelled login falls through to
		// BillHelper.
		if (requestCode == LOGIN_REQUEST && resultCode == RESULT_OK) {
			reinitialize();
			handled = true;
		}
		return handled;
	}

	/**
	 * Each status sets the button text, colour, background, enabled state and progress bar
	 * visibility. DOWNLOADING hides the button and shows the bar instead.
	 */
	private void setDownloadBtnMode(int downloadBtnStatus, int progress) {
		Button btn = (Button) findViewById(R.id.sticker_actionbtn);
		ProgressBar progressbar = (ProgressBar) findViewById(R.id.sticker_progressBar);
		switch (downloadBtnStatus) {
		case DOWNLOAD_BTN_STATUS_DOWNLOAD:
		// Free-download and owned-but-not-downloaded states share the same enabled download look.
		case DOWNLOAD_BTN_STATUS_PURCHASED_BUT_NOT_DOWNLOAD:
			btn.setText(getString(R.string.sticker_shop_download));
			btn.setTextColor(getResources().getColor(R.color.download_btn_text));
			btn.setBackgroundResource(R.drawable.download_btn);
			btn.setVisibility(View.VISIBLE);
			btn.setEnabled(true);
			progressbar.setVisibility(View.GONE);
			break;
		case DOWNLOAD_BTN_STATUS_DOWNLOADED:
		case DOWNLOAD_BTN_STATUS_PURCHASED:
			btn.setText(getString(R.string.sticker_shop_downloaded));
			btn.setTextColor(getResources().getColor(R.color.btn_disabled_text));
			btn.setBackgroundResource(R.drawable.download_btn_disabled);
			btn.setVisibility(View.VISIBLE);
			btn.setEnabled(false);
			progressbar.setVisibility(View.GONE);
			break;
		case DOWNLOAD_BTN_STATUS_DOWNLOADING:
			btn.setVisibility(View.GONE);
			progressbar.setVisibility(View.VISIBLE);
			break;
		case DOWNLOAD_BTN_STATUS_PURCHASE:
			btn.setText(getString(R.string.sticker_shop_purchase));
			btn.setTextColor(getResources().getColor(R.color.download_btn_text));
			btn.setBackgroundResource(R.drawable.download_btn);
			btn.setVisibility(View.VISIBLE);
			btn.setEnabled(true);
			progressbar.setVisibility(View.GONE);
			break;
		// Shows the purchase label but disabled, for cases where no price or Play services make
		// buying impossible.
		case DOWNLOAD_BTN_STATUS_PURCHASED_UNKNOWN_STATUS:
			btn.setText(getString(R.string.sticker_shop_purchase));
			btn.setTextColor(getResources().getColor(R.color.btn_disabled_text));
			btn.setBackgroundResource(R.drawable.download_btn_disabled);
			btn.setVisibility(View.VISIBLE);
			btn.setEnabled(false);
			progressbar.setVisibility(View.GONE);
			break;
		case DOWNLOAD_BTN_STATUS_PURCHASED_UNKNOWN_PRICE_WO_ACCOUNT:
			btn.setText(getString(R.string.sticker_shop_action_launch_account_login));
			btn.setTextColor(getResources().getColor(R.color.download_btn_text));
			btn.setBackgroundResource(R.drawable.download_btn);
			btn.setVisibility(View.VISIBLE);
			btn.setEnabled(true);
			progressbar.setVisibility(View.GONE);
			break;
		case DOWNLOAD_BTN_STATUS_PURCHASED_WAITING_PROCCEED:
			btn.setText(getString(R.string.sticker_shop_download));
			btn.setTextColor(getResources().getColor(R.color.btn_disabled_text));
			btn.setBackgroundResource(R.drawable.download_btn_disabled);
			btn.setVisibility(View.VISIBLE);
			btn.setEnabled(false);
			progressbar.setVisibility(View.GONE);
			break;
		}
		// Applied for every status, so terminal states pass 100 or 0 to leave the bar consistent.
		progressbar.setProgress(progress);
	}

	/**
	 * The callback is built once but registered with the package on every call. It turns package
	 * download events into button modes.
	 */
	private void registerDownloadCallback(final TMStickerPackage stickerPackage) {
		if (mDownloadCallback == null) {
			mDownloadCallback = new TMService.ITmCallback<Boolean>() {

				@Override
				public void onPreExecute() {
					setDownloadBtnMode(DOWNLOAD_BTN_STATUS_DOWNLOADING, stickerPackage.getDownloadingProgress());
				}

				@Override
				public void onProgress(Long value) {
					// Progress arrives as a Long and is narrowed with intValue for the progress
					// bar.
					setDownloadBtnMode(DOWNLOAD_BTN_STATUS_DOWNLOADING, value.intValue());
				}

				@Override
				public void onComplete(Boolean result, String message) {
					// result is unboxed directly. Failure shows an alert and returns to the
					// enabled download mode so the user can retry.
					if (result) {
						setDownloadBtnMode(stickerPackage.isFree() ? DOWNLOAD_BTN_STATUS_DOWNLOADED : DOWNLOAD_BTN_STATUS_PURCHASED, 100);
						AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_STICKER_DOWNLOADED, mLogParams, false);
					} else {
						Util.displayErrorAlert(StickerDetailActivity.this, getString(R.string.error_download_sticker), message);
						setDownloadBtnMode(DOWNLOAD_BTN_STATUS_DOWNLOAD, 0);
					}
				}
			};
		}
		stickerPackage.registerDownloadingProgress(mDownloadCallback);
	}

	private void unregisterDownloadCallback(final TMStickerPackage stickerPackage) {
		// Nothing to remove when registerDownloadCallback never ran.
		if (mDownloadCallback != null) {
			stickerPackage.unregisterDownloadingProgressListener(mDownloadCallback);
		}
	}
}
