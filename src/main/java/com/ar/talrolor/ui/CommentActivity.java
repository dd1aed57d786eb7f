/*
 * Dialog-style screen that lists and posts comments for one note, whose id arrives in the eventid
 * extra. onCreate looks the note up in the application data and sends the user to loading or the
 * timeline if it is not found. Otherwise query fills the list from local comments sorted by
 * creation time, and pull-to-refresh runs sync, whose callback calls query again. Text and sticker
 * replies go through submitComment to TMComment.insert, and the add callback appends each new
 * comment and updates the note's counts. Stickers that are not on disk yet are downloaded while
 * rows are drawn, and the list redraws once every pending download has finished.
 */
package com.ar.talrolor.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.ar.AppConfig;
import com.ar.ImageCache;
import com.ar.ImageUtility;
import com.ar.MainApplication;
import com.ar.Util;
import com.ar.talrolor.data.Note;
import com.ar.talrolor.util.StickerDownloadManager;
import com.ar.talrolor.util.StickerManager;
import com.ar.talrolor.widget.AdvancedKeyboardView;
import com.ar.db.TMComment;
import com.ar.db.TMDataManager;
import com.ar.db.TMDataSchema;
import com.ar.db.TMService;
import com.ar.db.TMService.ITmCallback;
import com.ar.db.TMSticker;
import com.ar.db.TMUser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.galrono.R;

import java.util.ArrayList;
import java.util.List;

public class CommentActivity extends BaseFragmentActivity {

	/**
	 * Loaded by the first row that needs it, then reused for every row by the current user;
	 * partnerProfile does the same for all other users.
	 */
	private Bitmap selfProfile;
	private Bitmap partnerProfile;

	public MainApplication getDataCenter() {
		return ((MainApplication) getApplicationContext());
	}

	/**
	 * Shows a non-cancelable progress dialog with the given message before a TMService call and
	 * dismisses it when the call completes; a null or empty message means no dialog is created.
	 */
	static class MyTmCallback<T> implements TMService.ITmCallback<T> {
		ProgressDialog dialog = null;
		Context mContext;
		String mDialogMessage;

		MyTmCallback(Context context, String dialogMessage) {
			mContext = context;
			mDialogMessage = dialogMessage;
		}

		public boolean hasProgressDialog() {
			return true;
		}

		@Override
		public void onPreExecute() {
			if (mDialogMessage == null || mDialogMessage.equals(""))
				return;

			dialog = new ProgressDialog(mContext);
			dialog.setMessage(mDialogMessage);
			dialog.setCancelable(false);
			if (hasProgressDialog())
				dialog.show();
		}

		@Override
		public void onProgress(Long progress) {
		}

		@Override
		public void onComplete(T ret, String errorMessage) {
			if (dialog != null) {
				// Any exception from dismiss is ignored, and in that case the dialog reference is
				// left set.
				try {
					if (hasProgressDialog())
						dialog.dismiss();
					dialog = null;
				} catch (Exception e) {
				}
			}
		}
	}

	private class CommentAdapter extends BaseAdapter {
		ArrayList<TMComment> mComments = new ArrayList<TMComment>();

		public CommentAdapter() {
		}

		public void add(TMComment c) {
			mComments.add(c);
		}

		public void clear() {
			mComments.clear();
		}

		@Override
		public long getItemId(int position) {
			// Returns the comment type rather than the position, so ids repeat across rows.
			return mComments.get(position).getType();
		}

		@Override
		public TMComment getItem(int position) {
			return mComments.get(position);
		}

		@Override
		public int getCount() {
			return mComments.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder;

			// Only a newly inflated row looks up its four child views; a recycled row reuses the
			// holder stored in its tag.
			if (view == null) {
				view = LayoutInflater.from(getBaseContext()).inflate(R.layout.comment_item, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.who = (ImageView) view.findViewById(R.id.left_status_pic);
				viewHolder.sticker = (ImageView) view.findViewById(R.id.comment_image);
				viewHolder.comment = (TextView) view.findViewById(R.id.comment_text);
				viewHolder.timeAgo = (TextView) view.findViewById(R.id.time_ago_label);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			TMComment c = getItem(position);
			if (c != null) {

				setProfilePicture(c.getUser(), viewHolder.who);
				// type 2 is a sticker comment
				if (c.getType() == TMDataSchema.COMMENT_VALUE.TYPE_STICKER) {
					// Cleared first so a recycled row never shows the previous row's sticker while
					// this one loads.
					viewHolder.sticker.setImageDrawable(null);

					if (c.getStickerKey() != null) {
						viewHolder.sticker.setVisibility(View.VISIBLE);
						viewHolder.comment.setVisibility(View.GONE);
						// A sticker key that matches no known sticker leaves the image empty.
						TMSticker s = StickerManager.getSticker(c.getStickerKey());
						if (s != null) {
							if (s.isDownloaded()) {
								displayImage(s.getPath(), viewHolder.sticker);
							} else {
								// After 3 failed downloads no new requests are made until the next
								// pull-to-refresh resets the count. Each request adds to
								// downloadRef, and each completion takes one off.
								if (!isPartialDownloadRequestFailedTooMany()) {
									StickerDownloadManager.downloadSticker(s, myDownloadCallback);
									downloadRef++;
								}
							}
						}
					}
				} else {
					viewHolder.comment.setText(c.getText(), TextView.BufferType.SPANNABLE);
					viewHolder.comment.setVisibility(View.VISIBLE);
					viewHolder.sticker.setVisibility(View.GONE);
				}

				// Shown relative to now, with second resolution, for times within the last week;
				// older comments show their date instead.
				viewHolder.timeAgo.setText(DateUtils.getRelativeDateTimeString(getBaseContext(), c.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
			}
			return view;
		}

		private class ViewHolder {
			ImageView who;
			TextView timeAgo;
			TextView comment;
			ImageView sticker;
		}
	}

	/**
	 * Counts down downloadRef. When it reaches zero it redraws the list once and restores the
	 * first visible row, so the redraw does not make the list jump.
	 */
	class StickerDownloadCallback implements ITmCallback<Boolean> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onProgress(Long progress) {
		}

		@Override
		public void onComplete(Boolean ret, String errorMessage) {
			if (ret) {
				downloadRef--;
				// Clamped at zero, so extra completions cannot drive the count negative.
				if (downloadRef < 0)
					downloadRef = 0;

				if (downloadRef == 0) {
					// Captured before the redraw and reapplied 50 ms later, after the list has
					// been laid out again.
					final int index = mPullRefreshListView.getRefreshableView().getFirstVisiblePosition();

					mAdapter.notifyDataSetChanged();

					mPullRefreshListView.getRefreshableView().postDelayed(new Runnable() {
						@Override
						public void run() {
							mPullRefreshListView.getRefreshableView().setSelection(index);
						}
					}, 50);
				}
			} else {
				mPartialDownloadRequestFailedCount++;
				// A failed download no longer holds the refresh back: it counts as done.
				onComplete(true, errorMessage);
			}
		}
	}

	private PullToRefreshListView mPullRefreshListView;
	private CommentAdapter mAdapter;

	StickerDownloadCallback myDownloadCallback = new StickerDownloadCallback();

	/**
	 * Number of sticker downloads requested by getView that have not completed yet.
	 */
	volatile int downloadRef;
	/**
	 * Number of failed sticker downloads since the last pull-to-refresh; at 3 or more, getView
	 * stops requesting downloads.
	 */
	volatile int mPartialDownloadRequestFailedCount;

	public static final String PARAM_EVENTID = "eventid";
	private String mParam_EventId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_comment);

		Display d = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// Sizes the dialog window to 96% of the display in each direction; for example, a 1080 by
		// 1920 display gives 1036 by 1843 after truncation.
		p.height = (int) (d.getHeight() * 0.96);
		p.width = (int) (d.getWidth() * 0.96);

		getWindow().setAttributes(p);

		// Must run before any submit, because submitComment hands mAddCommentCallback to insert.
		setupCommentCallback();
		mParam_EventId = getIntent().getStringExtra(PARAM_EVENTID);

		mNote = getDataCenter().find(mParam_EventId);
		if (mNote == null) {
			Util.TMLogger.LogW(TAG, "Failed to find : " + mParam_EventId + " from data center");

			// With no data loaded at all the user goes to the loading screen, otherwise to the
			// timeline; either way this screen finishes, and the list, adapter and keyboard are
			// never set up.
			if (getDataCenter().isDataEmpty()) {
				startActivity(new Intent(this, LoadingActivity.class));
				finish();
			} else {
				enterTimeline();
			}

		} else {
			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
			mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					Util.TMLogger.LogD(TAG, "comment sonRefresh");

					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Resetting the failure count lets stickers that failed to download get new
					// attempts on the next redraw.
					mPartialDownloadRequestFailedCount = 0;

					sync();
				}
			});

			ListView actualListView = mPullRefreshListView.getRefreshableView();
			registerForContextMenu(actualListView);

			mAdapter = new CommentAdapter();
			actualListView.setAdapter(mAdapter);

			mComment = (EditText) findViewById(R.id.reply_comment);
			mComment.setVerticalScrollBarEnabled(true);
			
			Button replyBtn = (Button) findViewById(R.id.reply);
			replyBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passing nulls makes submitComment take its text from the edit box.
					submitComment(null, null);
				}
			});
			
			// The first fill reads stored comments only; a server sync happens only on
			// pull-to-refresh.
			query();

			// Init keyboard

			mAdvancedKeyboard = new AdvancedKeyboardView(this, (ViewGroup) findViewById(R.id.comment_layout), (EditText) findViewById(R.id.reply_comment), findViewById(R.id.emoticon_keyboard_switcher), findViewById(R.id.footer_for_emoticons));
			mAdvancedKeyboard.setSubmitableListener(new AdvancedKeyboardView.ISubmitable() {
				@Override
				public boolean onReadyForSubmit(String textForSubmit, String keyForSubmit) {
					submitComment(textForSubmit, keyForSubmit);
					return true;
				}
			});
		}
	}

	// scroll the list view to bottom
	private void scrollListViewToBottom() {
		mPullRefreshListView.getRefreshableView().post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				final ListView listView = mPullRefreshListView.getRefreshableView();
				if (listView != null) {
					// Posted so it runs after the adapter change has been laid out; selecting
					// count - 1 brings the last comment into view.
					listView.setSelection(listView.getAdapter().getCount() - 1);
				}
			}
		});
	}

	private EditText mComment;
	private Note mNote;

	/**
	 * A non-null stickerKey posts a sticker comment with the given text and needs that text to be
	 * non-empty. Otherwise the trimmed edit box text is posted as a text comment, and blank input
	 * posts nothing. The reply event is logged in both branches, even when nothing is posted.
	 */
	private void submitComment(String text, String stickerKey) {

		if (stickerKey != null) {
			AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_REPLY_COMMENT, false);
			// For stickers the edit box is cleared right away; for text it is cleared only when
			// the add callback gets a comment back.
			mComment.setText("");
			if (text != null && text.length() > 0) {
				TMComment.insert(mParam_EventId, text, stickerKey, TMComment.TYPE_STICKER, mAddCommentCallback);

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
			}
		} else {
			AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_REPLY_COMMENT, false);
			String cmt = mComment.getText().toString().trim();
			if (cmt != null && cmt.length() > 0) {
				TMComment.insert(mParam_EventId, cmt, null, TMComment.TYPE_TEXT, mAddCommentCallback);

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0);
			}
		}
	}

	private AdvancedKeyboardView mAdvancedKeyboard;

	@Override
	public void onDestroy() {
		// Null when onCreate finished early without building the keyboard.
		if (mAdvancedKeyboard != null) {
			mAdvancedKeyboard.deInit();
			mAdvancedKeyboard = null;
		}
		super.onDestroy();
	}

	public void displayImage(String path, ImageView imageView) {
		if (path == null || path.equals("")) {
			imageView.setImageBitmap(null);
		} else {
			// Local paths are wrapped with the file scheme so the image loader reads them from
			// disk.
			MainApplication.getApplication(this).displayImage(ImageDownloader.Scheme.FILE.wrap(path), imageView);
		}
	}

	private boolean isPartialDownloadRequestFailedTooMany() {
		return mPartialDownloadRequestFailedCount >= 3;
	}

	void sync() {
		TMComment.syncData(mSyncCallback);
	}

	void query() {
		// Selects the comments whose event column equals this note's id, oldest first, so the
		// newest comment ends up at the bottom.
		String selection = String.format("%s = ?", "event");
		String[] selectionArgs = { mParam_EventId };
		String sort = String.format("%s ASC", "createdAt");

		TMComment.query(null, selection, selectionArgs, sort, mGetCommentCallback);
	}

	/**
	 * The empty message means no progress dialog. On success the adapter content is replaced
	 * entirely and every fetched comment is marked read; for example, 7 comments set both the
	 * note's total count and its read count to 7.
	 */
	ITmCallback<List<TMComment>> mGetCommentCallback = new MyTmCallback<List<TMComment>>(this, "") {
		@Override
		public void onComplete(List<TMComment> ret, String errorMessage) {
			super.onComplete(ret, errorMessage);

			if (ret == null) {
				mPullRefreshListView.onRefreshComplete();
				Util.displayErrorAlert(CommentActivity.this, "Error to get invitations", errorMessage);
			} else {
				mAdapter.clear();
				for (TMComment cmt : ret) {
					mAdapter.add(cmt);
				}
				mAdapter.notifyDataSetChanged();
				TMDataManager.setReadComment(mParam_EventId, ret.size());
				mNote.mReadComments = mNote.mComments = ret.size();
				
				getDataCenter().notifyDataSetChanged();

				mPullRefreshListView.onRefreshComplete();
				
				// Scroll list view to bottom
				scrollListViewToBottom();
			}
		}
	};

	/**
	 * The dialog is built but never shown, because hasProgressDialog returns false, so the
	 * pull-to-refresh header is the only progress shown. On success query reloads the list, and
	 * its callback ends the refresh.
	 */
	ITmCallback<Boolean> mSyncCallback = new MyTmCallback<Boolean>(this, "Loading...") {
		public boolean hasProgressDialog() {
			return false;
		}

		@Override
		public void onComplete(Boolean ret, String errorMessage) {
			super.onComplete(ret, errorMessage);

			if (!ret) {
				mPullRefreshListView.onRefreshComplete();
				Util.displayErrorAlert(CommentActivity.this, "Failed to get commments.", errorMessage);
			} else {
				query();
			}
		}
	};

	ITmCallback<TMComment> mAddCommentCallback;

	void setupCommentCallback() {
		// Built once; the null check keeps a second call from replacing it.
		if (mAddCommentCallback == null) {
			mAddCommentCallback = new MyTmCallback<TMComment>(this, getString(R.string.publish_processing)) {
				@Override
				public void onComplete(TMComment cmt, String errorMessage) {
					super.onComplete(cmt, errorMessage);
					if (cmt == null) {
						Util.displayErrorAlert(CommentActivity.this, "Failed to post the comment", errorMessage);
					} else {
						mComment.setText("");
						// Raises the total and read counts together, so a comment the user posts
						// never shows as unread.
						mNote.mComments++;
						mNote.mReadComments++;
						TMDataManager.setReadComment(mParam_EventId, mNote.mReadComments);
						mAdapter.add(cmt);
						mAdapter.notifyDataSetChanged();
						getDataCenter().notifyDataSetChanged();
					}
					
					// Scroll list view to bottom
					scrollListViewToBottom();
				}
			};
		}
	}

	/**
	 * Requests an image twice the view's width in both dimensions, or 200 by 200 before the view
	 * has been measured; for example, a 48-pixel-wide view asks for 96 by 96.
	 */
	public static Bitmap getImageBitmap(String path, ImageView view) {
		int imageSize = 200;
		if (view.getWidth() > 0) {
			imageSize = view.getWidth() * 2;
		}
		return ImageCache.getImage(path, imageSize, imageSize);
	}

	public void setProfilePicture(TMUser user, ImageView view) {
		// Each side keeps the first picture it loads for the life of the activity, so every other
		// user's row shows whichever partner picture was loaded first.
		if (user.isMe()) {
			if (selfProfile == null) {
				selfProfile = getImageBitmap(user.getProfilePicture(), view);
			}
			ImageUtility.setCircleProfileImage(getBaseContext(), view, selfProfile, user.getGender());
		} else {
			if (partnerProfile == null) {
				partnerProfile = getImageBitmap(user.getProfilePicture(), view);
			}
			ImageUtility.setCircleProfileImage(getBaseContext(), view, partnerProfile, user.getGender());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every item, whether or not it was handled here.
		return true;
	}
}
