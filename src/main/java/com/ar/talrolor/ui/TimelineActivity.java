/*
 * Runs the main timeline screen. On creation it binds a list of notes to the display layout held
 * by the application object, then builds a left sliding menu, the action-bar buttons, a
 * notification panel and several "N" badges. It then loads notes from the local database in pages
 * of 300, and the last page starts a server sync. Every running sync is counted in isSyncing, so
 * the refresh icon and the progress spinner stay correct when several syncs overlap. A date-change
 * receiver and a midnight alarm refresh the timeline when the day rolls over. Profile photos go
 * from camera or gallery through a crop activity into a saved PNG and the user record.
 */
package com.ar.talrolor.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.ar.AppConfig;
import com.ar.ImageUtility;
import com.ar.MainApplication;
import com.ar.Util;
import com.ar.talrolor.adapter.LayoutAdapter;
import com.ar.talrolor.adapter.MessageAdapter;
import com.ar.talrolor.data.Note;
import com.ar.talrolor.receiver.DateChangeReceiver;
import com.ar.talrolor.util.CropOption;
import com.ar.talrolor.util.CropOptionAdapter;
import com.ar.talrolor.util.StickerManager;
import com.ar.talrolor.view.DisplayManager;
import com.ar.talrolor.widget.BadgeView;
import com.ar.db.TMCoupleInfo;
import com.ar.db.TMDataConfig;
import com.ar.db.TMDataManager;
import com.ar.db.TMNotification;
import com.ar.db.TMNotificationManager;
import com.ar.db.TMPicks;
import com.ar.db.TMPush;
import com.ar.db.TMService;
import com.ar.db.TMStickerPackage;
import com.ar.db.TMUser;
import com.ar.db.TMVersion;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.slidingmenu.lib.SlidingMenu;
import com.galrono.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements DateChangeListener so the receiver in myReceiver can call onDateChanged, and
 * OnClickListener for the name and avatar views wired in setupPairListener.
 */
public class TimelineActivity extends BaseActivity implements View.OnClickListener, DateChangeReceiver.DateChangeListener {
    
    static final String TAG = TimelineActivity.class.getSimpleName();
    /**
     * Integer extra read by handleNewNoteParameter: a list position to scroll to, or
     * NO_POSITION_SELECTION (-1) when the caller wants no scroll.
     */
    public static final String INTENT_PARAM_SCROLL_ELEMENT = "scroll_element";
    /**
     * Boolean extra checked in onNewIntent; when true the activity starts LoginActivity and
     * finishes itself.
     */
    static final String START_ACTIVITY_PARAM_FINISH_FOR_LOGIN = "finish_for_login";
    public static final int NO_POSITION_SELECTION = -1;
    /**
     * Static and shared by every instance; each preference helper below loads it lazily, so
     * whichever helper runs first opens the PREF_NAME file in private mode.
     */
    static SharedPreferences sAppPreference = null;
    /**
     * Item ids compared in onContextItemSelected; the camera and gallery ids belong to the group
     * added in onCreateContextMenu.
     */
    static int dateId = 2;
    static int momentId = 3;
    static int wordsId = 4;
    static int specialId = 5;
    static int sProfileGroupID = 10;
    static int sCameraID = 11;
    static int sGalleryID = 12;
    /**
     * File names for the self and partner profile images inside TMDataConfig.SD_FOLDER_PHOTO_V2,
     * used both as the camera output target and as the saved cropped PNG.
     */
    private static final String partnerImage = "partner";
    private static final String selfImage = "me";
    /**
     * Request codes for startActivityForResult. Each pick or capture code is chosen by the isSelf
     * flag and leads to doCrop in onActivityResult, and the crop result comes back under
     * CROP_FROM_CAMERA.
     */
    private static final int PICK_IMAGE = 1;
    private static final int PICK_PAIRED_IMAGE = 2;
    private static final int TAKE_PICTURE_IMAGE = 3;
    private static final int TAKE_PICTURE_PAIRED_IMAGE = 4;
    private static final int CROP_FROM_CAMERA = 5;
    /**
     * Number of notifications that queryNotification asks TMNotificationManager for in one query.
     */
    private static final int sNotificationMessageCounts = 30;
    
    DisplayManager mLayout;
    SlidingMenu mSlidingMenu;
    LayoutAdapter mAdapter;
    MessageAdapter mMessageAdapter;
    PullToRefreshListView mNotificationListView;
    ListView mMemoryList;
    private Uri mProfileUri;
    BadgeView mNewPicksBadgeOnAddBtn;
    BadgeView mNewPicksBadgeOnGalronoPicksBtn;
    BadgeView mNewStickerBadgeOnLeftTopMenu;
    BadgeView mNewStickerBadgeOnSideMenu;
    BadgeView mBgNewsBadgeOnSideMenu;
    BadgeView mPixgramBadgeOnSideMenu;
    /**
     * Set in onClick just before the avatar context menu opens. It chooses self or partner for
     * launchCamera and launchGallery, and again when the crop result arrives, so it must keep its
     * value across that whole round trip.
     */
    boolean mIsSelfImageClick;
    public static final String FIRST_LAUNCH = "FIRST_LAUNCH";
    public static final String LAUNCH_BGNEWS = "LAUNCH_BGNEWS";
    public static final String LAUNCH_PIXGRAM = "LAUNCH_PIXGRAM";
    public static final String PREF_NAME = "APP_PREFERENCE";
    private AlertDialog mCreationDialog;
    private View mCreationDialogView;
    ProgressBar mProgress;
    private ProgressDialog mProgressDlg;
    private NotificationObserver mNotificationObserver;
    BadgeView mBadgeText;
    /**
     * Kept as a field because the runnable posted by seekAndScrollToToday reads it later, after
     * the list has laid out.
     */
    int mTodayPos; 

    /**
     * Wraps the unpair request. super.onComplete runs first for the base callback's own handling;
     * a false result shows the error message, and success sends the user back to the login page
     * through BaseActivity.
     */
    TMService.ITmCallback<Boolean> mUnpairCallback = new PairingUtil.MyTmCallback<Boolean>(this, "Processing...") {
        @Override
        public void onComplete(Boolean ret, String errorMessage) {
            // Must stay the first call so the base class finishes its work before an alert or a
            // page change replaces this screen.
            super.onComplete(ret, errorMessage);
            if (!ret) {
                Util.displayErrorAlert(TimelineActivity.this, "Failed to processing the unpair...", errorMessage);
            } else {
                BaseActivity.backToLoginPage(TimelineActivity.this);
            }
        }
    };
    /**
     * Held as a field so onDestroy can unregister the same instance that syncFromServer registered
     * with TMDataManager.
     */
    MyITmDataChangeObserver mObserver = new MyITmDataChangeObserver();
    /**
     * One shared instance, registered on both the current and the paired user in syncFromServer,
     * so either user's change refreshes the header.
     */
    MyTmUserChangeObserver mTMUserObserver = new MyTmUserChangeObserver();
    private NotificationOnClickListener mNotificationOnClickListener = new NotificationOnClickListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Util.TMLogger.LogD(TAG, "onCreate");
        // Theme and window features are set before super.onCreate and setContentView, because
        // Android rejects requestWindowFeature once content has been added.
        setTheme(R.style.Timeline_Theme_Styled_Transparent);
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature((long) Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline);
        
        // Runs asynchronously; the upgrade dialogs appear whenever TMVersion reports back,
        // possibly over the other startup dialogs.
        checkVersionUpdate();
        // memory list
        mMemoryList = (ListView) findViewById(R.id.memory_list);
        // The DisplayManager lives in the application object and outlives this activity; the new
        // adapter is handed both to it and to the list, so layout changes reach the list.
        mLayout = getDataCenter().getDisplayManager();
        mAdapter = new LayoutAdapter(this, mLayout);
        mLayout.setAdapter(mAdapter);
        mMemoryList.setAdapter(mAdapter);
        // The two flags keep image loading running during a normal scroll and pause it only during
        // a fling.
        mMemoryList.setOnScrollListener(new PauseOnScrollListener(MainApplication.getImageLoader(this), false, true));
        //contextMenu
        registerForContextMenu(findViewById(R.id.self_image));
        registerForContextMenu(findViewById(R.id.paired_image));
        // sliding menu
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_left_offset);
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        mSlidingMenu.setMenu(R.layout.layout_sliding_menu);
        // Opening the side menu closes the notification panel, so the two overlays never show at
        // the same time.
        mSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			
			@Override
			public void onOpen() {
				closeNotifications();
				
			}
		});
        // Order matters here: setupActionBar sets mProgress before syncFromLocalDb refreshes the
        // spinner, and setupCreationDialog creates mCreationDialogView, which setupPicksBadge then
        // reads.
        setupMenu(mSlidingMenu.getMenu());
        setupActionBar();
        setupCreationDialog();
        setupPicksBadge();
        setupStickerBadge();
        setupPairListener();

     // sync from local db first before sync from server in background.
        syncFromLocalDb();
        
        showCoachMarkIfNeeded();
        
        // The receiver registered here is unregistered in onDestroy;
        // executeTimelineRefreshingIfNeeded unregisters and re-registers it around each day-change
        // refresh, so the calls stay paired.
        registerDateChanged(); // register at the beginning
        
        syncPicksFromServerInBackgroundIfNeeded();
        
        // for push notification
        TMPush.GCMPushManager.checkPlayServices(this);
        // Shown on every creation of this activity; nothing records that the announcement was
        // seen.
        popupAnnounce();
    }
    
    /**
     * Only syncs when TMPicks.needSync says so. A successful sync rechecks the unread picks badge,
     * and a failed one leaves the badge as it was.
     */
    void syncPicksFromServerInBackgroundIfNeeded() {
      if (TMPicks.needSync()) {
        TMPicks.sync(new TMService.ITmCallback<Boolean>() {
          @Override
          public void onPreExecute() {
            
          }

          @Override
          public void onProgress(Long progress) {
            
          }

          @Override
          public void onComplete(Boolean ret, String errorMessage) {
            if (ret) {
              updatePicksBadge();
            }
          }
        });
      }
    }
    
    /**
     * Asks TMVersion asynchronously. A null version does nothing, a forced upgrade wins over an
     * optional one, and the optional dialog needs both hasNewVersion and the show-update toggle.
     */
    void checkVersionUpdate() {
      TMVersion.checkVersion(new TMService.ITmCallback<TMVersion>() {
        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgress(Long progress) {
        }

        @Override
        public void onComplete(TMVersion version, String errorMessage) {
          if (version == null)
            return;
          if (version.isNeedForceUpgrade()) {
            showForceUpgradeDialog();
          } else if (version.hasNewVersion() && version.getShowUpdateToggle()) {
            showUpgradeDialog(version);
          }
        }
      });
    }
    
    /**
     * Not cancelable and has only a positive button, so the user can only open the store page,
     * after which this activity finishes.
     */
    void showForceUpgradeDialog() {
      new AlertDialog.Builder(TimelineActivity.this)
      .setTitle(getString(R.string.force_upgrade_available_title))
      .setMessage(getString(R.string.force_upgrade_available))
      .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galrono"));
              startActivity(intent);
              finish();
          }
      }).setCancelable(false).show();
    }
    
    /**
     * Like the forced dialog, but "No" clears the show-update toggle on the version object, the
     * same flag checkVersionUpdate tests before offering this dialog.
     */
    void showUpgradeDialog(final TMVersion version) {
      new AlertDialog.Builder(TimelineActivity.this)
      .setTitle(getString(R.string.upgrade_available_title))
      .setMessage(getString(R.string.upgrade_available))
      .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galrono"));
              startActivity(intent);
              finish();
          }
      })
      .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Touches only the TMVersion instance received in the callback; whether the choice
            // lasts beyond it depends on that class.
            version.setShowUpdateToggle(false);
          }
      }).setCancelable(false).show();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered, so this relies on onCreate
        // having called registerDateChanged and on every refresh re-registering it.
        unregisterDateChanged();
        unregisterNotificationObserver();
        TMDataManager.unregisterObserver(mObserver);
    }
    
    /**
     * An empty FIRST_LAUNCH value means first launch. "FALSE" is committed before the coach-mark
     * screen starts, so the coach marks appear once per installation even if that screen is left
     * early.
     */
    public void showCoachMarkIfNeeded() {
        if (sAppPreference == null) {
            sAppPreference = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sAppPreference.edit();
        String firstLaunch = sAppPreference.getString(FIRST_LAUNCH, "");
        if (firstLaunch.equals("")) {
            editor.putString(FIRST_LAUNCH, "FALSE");
            // commit writes synchronously, so the flag is on disk before the next activity starts.
            editor.commit();
            startActivity(new Intent(this, CoachMarkActivity.class));
        }
    }
    
    /**
     * Any non-empty stored value counts as clicked; markBgNewsClicked only ever stores "TRUE".
     */
    public boolean checkBgNewsClicked() {
        if (sAppPreference == null) {
            sAppPreference = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        }
        String bgNewsFlag = sAppPreference.getString(LAUNCH_BGNEWS, "");
        return bgNewsFlag.equalsIgnoreCase("") ? false : true;
    }
    
    /**
     * Writes the flag only the first time; later calls find the non-empty value and skip the
     * commit.
     */
    public void markBgNewsClicked() {
        if (sAppPreference == null) {
            sAppPreference = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sAppPreference.edit();
        String bgNewsFlag = sAppPreference.getString(LAUNCH_BGNEWS, "");
        if (bgNewsFlag.equals("")) {
            editor.putString(LAUNCH_BGNEWS, "TRUE");
            editor.commit();
        }
    }
    
    /**
     * Same rule as checkBgNewsClicked, using the LAUNCH_PIXGRAM key.
     */
    public boolean checkPixgramClicked() {
      if (sAppPreference == null) {
          sAppPreference = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
      }
      String pixgramFlag = sAppPreference.getString(LAUNCH_PIXGRAM, "");
      return pixgramFlag.equalsIgnoreCase("") ? false : true;
  }
  
  /**
   * Same one-time write as markBgNewsClicked, using the LAUNCH_PIXGRAM key.
   */
  public void markPixgramClicked() {
      if (sAppPreference == null) {
          sAppPreference = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
      }
      SharedPreferences.Editor editor = sAppPreference.edit();
      String pixgramFlag = sAppPreference.getString(LAUNCH_PIXGRAM, "");
      if (pixgramFlag.equals("")) {
          editor.putString(LAUNCH_PIXGRAM, "TRUE");
          editor.commit();
      }
  }

    /**
     * Called from queryFromLocalDb only after the last local page, so the empty view does not
     * flash while notes are still loading in batches.
     */
    public void setupEmptyView() {
        View memory = findViewById(R.id.memory_empty_view);
        mMemoryList.setEmptyView(memory);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Util.TMLogger.LogD(TAG, "onStart");
        // The unread picks check runs on every start, so the badge catches up after the user
        // returns from another screen.
        updatePicksBadge();
    }
    
    /**
     * A missing extra yields NO_POSITION_SELECTION and skips the scroll; any other value is
     * treated as a list position.
     */
    public void handleNewNoteParameter(Intent intent) {
        int pos = intent.getIntExtra(INTENT_PARAM_SCROLL_ELEMENT, TimelineActivity.NO_POSITION_SELECTION);
        if (pos != TimelineActivity.NO_POSITION_SELECTION) {
            scrollTo(pos);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        Util.TMLogger.LogD(TAG, "onNewIntent");
        // The login flag is checked first; the scroll extra on the same intent is still handled
        // afterwards either way.
        boolean finish = intent.getBooleanExtra(START_ACTIVITY_PARAM_FINISH_FOR_LOGIN, false);
        if ( finish ) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        handleNewNoteParameter(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.TMLogger.LogD(TAG, "onResume");
        

        // Each update recomputes one side-menu badge from sticker packages or preference flags,
        // then recalculates the top-left menu badge.
        updateStickerBadge();
        updateBgNewsBadge();
        updatePixgramBadge();
        
        // Checks 200 ms later whether the day changed while the activity was in the background.
        scheduleTimelineRefreshing();
        
        
    }
    
    /**
     * Recomputes the days-together value, then the layout's notion of today, then redraws; it runs
     * on the UI thread and blocks it while it works.
     */
    private void refreshTimeline() {
      MainApplication.daysSinceTogether(false);
      mLayout.refreshTime();
      mLayout.invalidate();
      
    }
    
    /**
     * Every side-menu item shares mListener and is made visible here. Items this method is never
     * called for keep the visibility set in the layout.
     */
    public void setupMenuItem(View menu, int vResId, int titleResId, int iconResId) {
        View v = menu.findViewById(vResId);
        v.setOnClickListener(mListener);
        v.setVisibility(View.VISIBLE);
        ImageView icon = (ImageView) v.findViewById(R.id.menu_icon);
        icon.setImageResource(iconResId);
        TextView text = (TextView) v.findViewById(R.id.menu_name);
        text.setText(getString(titleResId));
    }
    
    /**
     * The two optional app entries appear only when Util reports support. Their badges are bound
     * only then, so those badge fields can stay null and updateLeftTopMenuBadge treats null as not
     * new.
     */
    public void setupMenu(View menu) {
        // relationship item
        setupMenuItem(menu, R.id.left_menu_anniversary, R.string.menu_anniversary, R.drawable.sidebar_icon_relationship);
        // bgnews item
        if(Util.supportBgNews(this)) {
            setupMenuItem(menu, R.id.left_menu_more_app, R.string.menu_more_app, R.drawable.sidebar_more_app);
            View bgnewsMenu = menu.findViewById(R.id.left_menu_more_app);
            View menuIcon = bgnewsMenu.findViewById(R.id.menu_icon);
            bindBgNewsBadgeOnSideMenu(menuIcon);
        }
        if(Util.supportPixgram(this)){
          setupMenuItem(menu, R.id.left_menu_pixgram_app, R.string.menu_pixgram_app, R.drawable.sidebar_pixgram);
          View pixgramMenu = menu.findViewById(R.id.left_menu_pixgram_app);
          View menuIcon = pixgramMenu.findViewById(R.id.menu_icon);
          bindPixgramBadgeOnSideMenu(menuIcon);
        }
        setupMenuItem(menu, R.id.left_menu_sticker_shop, R.string.menu_sticker_store, R.drawable.sticker);
        setupMenuItem(menu, R.id.left_menu_setting, R.string.menu_setting, R.drawable.sidebar_icon_setting);
        setupMenuItem(menu, R.id.left_menu_export, R.string.menu_export, R.drawable.sidebar_export);
        setupMenuItem(menu, R.id.left_menu_rate_us, R.string.menu_rating, R.drawable.sidebar_icon_rate);
        setupMenuItem(menu, R.id.left_menu_tell_friend, R.string.menu_suggestion, R.drawable.sidebar_icon_share);
        setupMenuItem(menu, R.id.left_menu_feedback, R.string.menu_feedback, R.drawable.sidebar_icon_feedback);
        
        // The sticker badge is bound after its item is set up, because the badge attaches to the
        // item's icon view.
        View stickerShopMenu = menu.findViewById(R.id.left_menu_sticker_shop);
        View stickerMenuIcon = stickerShopMenu.findViewById(R.id.menu_icon);
        bindNewStickerBadgeOnSideMenu(stickerMenuIcon);
    }
    
    /**
     * Dispatches side-menu clicks by view id.
     */
    View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch ( id ) {
            case R.id.left_menu_anniversary: {
                Intent i = new Intent(TimelineActivity.this, AnniversaryActivity.class);
                startActivity(i);
                break;
            }
            case R.id.left_menu_more_app:{
                try {
                    // getLaunchIntentForPackage returns null when the package is not installed.
                    // Starting that fails, and the catch opens the store listing instead.
                    Intent LaunchIntent = getPackageManager()
                            .getLaunchIntentForPackage("com.galrono.bgnews");
                    startActivity(LaunchIntent);
                } catch(Exception e) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galrono.bgnews"));
                    startActivity(i);
                }
                // Marked as clicked whichever path ran, so the side badge disappears at the next
                // updateBgNewsBadge (each onResume).
                markBgNewsClicked();
                break;
            }
            case R.id.left_menu_pixgram_app:{
              try {
                  Intent LaunchIntent = getPackageManager()
                          .getLaunchIntentForPackage("com.galrono.pixgram");
                  startActivity(LaunchIntent);
              } catch(Exception e) {
                  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galrono.pixgram"));
                  startActivity(i);
              }
              // Same launch-or-store fallback and one-time click flag as the entry above, for the
              // second app.
              markPixgramClicked();
              break;
          }
            case R.id.left_menu_sticker_shop:{
                Intent i = new Intent(TimelineActivity.this, StickersActivity.class);
                startActivity(i);
                break;
            }            
            case R.id.left_menu_setting: {
                Intent i = new Intent(TimelineActivity.this, SettingActivity.class);
                startActivity(i);
                break;
            }
            case R.id.left_menu_export: {
                Intent i = new Intent(TimelineActivity.this, ExportActivity.class);
                startActivity(i);
                break;
            }
            case R.id.left_menu_rate_us: {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galrono"));
                startActivity(i);
                break;
            }
            case R.id.left_menu_tell_friend: {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                String text = getString(R.string.suggest_content);
                i.putExtra(Intent.EXTRA_TEXT, text);
                AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_TELL_FRIENDS, false);
                // Request code 0 has no branch in onActivityResult, so the chooser's result only
                // reaches the superclass.
                startActivityForResult(Intent.createChooser(i, getString(R.string.menu_suggestion_title)), 0);
                break;
            }
            case R.id.left_menu_feedback:
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_feedback_title));
                // The format string receives OS version, app version, device model and the current
                // user's getFbId value, in that order. The placeholders in
                // R.string.email_feedback_content must match that order.
                i.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.email_feedback_content),
                                                Util.getOSVersion(), Util.getAppVersion(getApplicationContext()),
                                                Util.getDeviceModel(), TMUser.getCurrent().getFbId()));
                // The catch shows a toast when no activity can handle the send intent.
                try {
                    AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_SEND_FEEDBACK, false);
                    startActivityForResult(Intent.createChooser(i, getString(R.string.menu_feedback_title)), 0);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(TimelineActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The same two items serve both avatars. The view they act on is not read here;
        // mIsSelfImageClick, set before openContextMenu, decides it.
        menu.add(sProfileGroupID, sCameraID, 4, getString(R.string.take_profile_image_from_camera));
        menu.add(sProfileGroupID, sGalleryID, 5, getString(R.string.choose_profile_image_from_gallery));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true for every item, consuming the selection even when no id matches.
        if ( item.getItemId() == dateId ) {
            startActivity(new Intent(this, AddNewDateActivity2.class));
        } else if ( item.getItemId() == momentId ) {
            startActivity(new Intent(this, AddNewMomentActivity.class));
        } else if ( item.getItemId() == wordsId ) {
            startActivity(new Intent(this, AddNewNoteActivity.class));
        } else if ( item.getItemId() == specialId ) {
            startActivity(new Intent(this, DateSuggestionActivity.class));
        } else if ( item.getItemId() == sCameraID ) {
            launchCamera(mIsSelfImageClick);
        } else if ( item.getItemId() == sGalleryID ) {
            launchGallery(mIsSelfImageClick);
        }
        return true;
    }
    
    /**
     * While isSyncing is above zero, the refresh item is hidden and the indeterminate progress is
     * shown. enableMenuSyncingInfo calls invalidateOptionsMenu so this runs again on each change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuItem refreshItem = menu.findItem(R.id.ID_MENU_REFRESH);
        if ( refreshItem != null ) {
        	if(isSyncing>0) {
        		refreshItem.setVisible(false);
        		setSupportProgressBarIndeterminateVisibility(true);
            } else {
            	refreshItem.setVisible(true);
            	setSupportProgressBarIndeterminateVisibility(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch ( item.getItemId() ) {
            // Home toggles the notification panel; the mShowNotifications flag has to be updated
            // together with the view, as in NotificationOnClickListener.
            case android.R.id.home: {
                if(mShowNotifications) {
                    hideNotifications();
                    mShowNotifications = false;
                } else {
                    showNotifications();
                    mShowNotifications = true;
                }
                break;
            }
            case R.id.ID_MENU_ADD_MEMORY:
                showCreationDialog();
                break;
            // A manual refresh forces both server syncs and then checks whether the day has
            // passed.
            case R.id.ID_MENU_REFRESH:
              postQuery(true);
              scheduleTimelineRefreshing();
                break;
            case R.id.ID_MENU_TODAY:
                seekAndScrollToToday(true);
                break;
            default:
                break;
        }
        return true;
    }
    
    /**
     * Finds the activities that handle the crop action for images. With none it shows a toast and
     * stops. Otherwise it asks for a 200x200 square with return-data, so the cropped bitmap comes
     * back in the "data" extra that onActivityResult reads.
     */
    private void doCrop() {
        final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 0 );

        int size = list.size();

        if (size == 0) {

            Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();

            return;
        } else {
            // mProfileUri must already hold the gallery URI or the camera output URI set before
            // this call.
            intent.setData(mProfileUri);

            intent.putExtra("outputX", 200);
            intent.putExtra("outputY", 200);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);

            // A single handler is launched directly. With several, the user picks one from a
            // dialog built from CropOption entries, each with its own copy of the intent and an
            // explicit component.
            if (size == 1) {
                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);

                i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                startActivityForResult(i, CROP_FROM_CAMERA);
            } else {
                for (ResolveInfo res : list) {
                    final CropOption co = new CropOption();

                    co.title = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    co.icon = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    co.appIntent = new Intent(intent);

                    co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                    cropOptions.add(co);
                }

                CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle( "Choose Crop App" );
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int item ) {
                        // item is the adapter position, which matches the order in which
                        // cropOptions was filled.
                        startActivityForResult( cropOptions.get(item).appIntent, CROP_FROM_CAMERA);
                    }
                });

                AlertDialog alert = builder.create();

                alert.show();
            }
        }
    }
    
    /**
     * Maps gender to a placeholder drawable; any value other than female or male gets the
     * undecided placeholder.
     */
    public int getGenderId(int gender) {
        if (gender == TMUser.GENDER_FEMALE) {
            return R.drawable.avatarplaceholder_female;
        } else if (gender == TMUser.GENDER_MALE) {
            return R.drawable.avatarplaceholder_male;
        }
        else {
            return R.drawable.avatarplaceholder_undecided;
        }
    }
    
    /**
     * The path is the photo folder constant plus "me" or "partner", joined as plain strings. PNG
     * is lossless, so the quality argument 90 has no effect. Any exception prints a stack trace
     * and returns null.
     */
    public String saveProfileBitmap(Bitmap bmp, boolean isSelf) {
        String s = null;
        try {
            if (isSelf) {
                s = TMDataConfig.SD_FOLDER_PHOTO_V2 + selfImage;
                
            } else {
                s = TMDataConfig.SD_FOLDER_PHOTO_V2 + partnerImage;
            }
            FileOutputStream out = new FileOutputStream(s);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            return s;
            } catch (Exception e) {
                e.printStackTrace();
            }
        return null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Gallery results need a non-null data URI. The camera branches do not read data, because
        // the image was written to the EXTRA_OUTPUT URI already stored in mProfileUri by
        // launchCamera.
        if (requestCode == PICK_IMAGE && data != null && data.getData() != null && resultCode == Activity.RESULT_OK) {

            mProfileUri = data.getData();
            doCrop();
            
        } else if(requestCode == PICK_PAIRED_IMAGE && data != null && data.getData() != null && resultCode == Activity.RESULT_OK){
            
            mProfileUri = data.getData();
            doCrop();
            
        } else if(requestCode == TAKE_PICTURE_IMAGE && resultCode == Activity.RESULT_OK){

            // Tells content observers that the file behind mProfileUri changed before it is
            // cropped.
            getContentResolver().notifyChange(mProfileUri, null);
            doCrop();
        } else if(requestCode == TAKE_PICTURE_PAIRED_IMAGE && resultCode == Activity.RESULT_OK){
            
            getContentResolver().notifyChange(mProfileUri, null);
            doCrop();
            
        } else if (requestCode ==CROP_FROM_CAMERA && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                
                Bitmap photo = extras.getParcelable("data");
                ImageView image = (ImageView) findViewById(mIsSelfImageClick ? R.id.self_image : R.id.paired_image);
                if(image != null) {
                    AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_CHANGE_PROFILE_IMAGE,
                            false);
                    
                    // Written to disk first so setProfilePicture receives a file path; the
                    // in-memory bitmap is drawn into the circle avatar straight away.
                    String imagePath = saveProfileBitmap(photo, mIsSelfImageClick);
                    TMUser user = mIsSelfImageClick ?  TMUser.getCurrent() : TMUser.getCurrent().getPairedUser();
                    ImageUtility.setCircleProfileImage(getBaseContext(), image, photo, user.getGender());

                    user.setProfilePicture(imagePath);
                    save(user);
                }
            }
        }
         // Called for every request code, including those handled above.
         super.onActivityResult(requestCode, resultCode, data);
     }
     
     /**
      * The progress dialog comes from MyTmCallback with the user's nickname in its message; only a
      * false result shows an error alert.
      */
     private void save(final TMUser user) {
         user.save(new MyTmCallback<Boolean>(TimelineActivity.this, "Saving "+user.getNickName()+" information") {
             
             @Override
             public void onComplete(Boolean ret, String errorMessage) {
                 super.onComplete(ret, errorMessage);
                 if (!ret) {
                     Util.displayErrorAlert(TimelineActivity.this, "Failed to save information : ", errorMessage);
                 }
             }
         });
     }

    /**
     * Avatar clicks record which side was tapped before opening the context menu whose handler
     * reads that choice.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.self_name) {
            popupNickNameDialog(true);
        } else if (view.getId() == R.id.paired_name) {
            popupNickNameDialog(false);
        } else if ( view.getId() == R.id.self_image) {
            mIsSelfImageClick = true;
            openContextMenu(view);
        } else if ( view.getId() == R.id.paired_image) {
            mIsSelfImageClick = false;
            openContextMenu(view);
        } else if(view.getId() == R.id.ID_MENU_REFRESH) {
            // This branch only triggers the server sync and does not schedule the day-change check
            // that the action-bar refresh does.
            postQuery(true);
        }
    }
    
    /**
     * Builds the add-memory dialog once and reuses it. Each option starts its screen and then
     * dismisses the dialog, and setupPicksBadge later attaches a badge inside the same inflated
     * view.
     */
    private void setupCreationDialog() {
        mCreationDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_event, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        mCreationDialog = builder.setView(mCreationDialogView).create();
        View add_photo = mCreationDialogView.findViewById(R.id.add_camera);

        add_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(TimelineActivity.this, AddNewMomentActivity.class));
                mCreationDialog.dismiss();
            }
        });

        View add_note = mCreationDialogView.findViewById(R.id.add_note);
        add_note.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(TimelineActivity.this, AddNewNoteActivity.class));
                mCreationDialog.dismiss();

            }
        });

        View add_date = mCreationDialogView.findViewById(R.id.add_dating_plan);
        add_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(TimelineActivity.this, AddNewDateActivity2.class));
                mCreationDialog.dismiss();

            }
        });
        
        View add_recommend = mCreationDialogView.findViewById(R.id.add_recommend);
        add_recommend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(TimelineActivity.this, DateSuggestionActivity.class));
                mCreationDialog.dismiss();

            }
        });
    }

    /**
     * Shows the dialog, then copies its current window attributes and changes only the width to
     * full width.
     */
    public void showCreationDialog() {
        mCreationDialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(mCreationDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        mCreationDialog.getWindow().setAttributes(lp);
    }

    /**
     * EXTRA_OUTPUT asks the camera app to write the full image to that file. mProfileUri keeps the
     * URI, because the capture result may come back without data.
     */
    public void launchCamera(boolean isSelf) {
        File oFile = new File(TMDataConfig.SD_FOLDER_PHOTO_V2, isSelf ? selfImage : partnerImage);
          mProfileUri = Uri.fromFile(oFile);
          Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          intent.putExtra(MediaStore.EXTRA_OUTPUT, mProfileUri);
          startActivityForResult(intent, isSelf ? TAKE_PICTURE_IMAGE : TAKE_PICTURE_PAIRED_IMAGE);
    }
    
    /**
     * The picked image's URI comes back in the result data and becomes mProfileUri in
     * onActivityResult.
     */
    public void launchGallery(boolean isSelf) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, isSelf ? PICK_IMAGE : PICK_PAIRED_IMAGE);
    }
    
    
    /**
     * Prefills the field with the current nickname. On confirm, the header label gets the raw
     * text, while the stored nickname is trimmed before save; for example " Amy " is displayed as
     * typed but saved as "Amy".
     */
    public void popupNickNameDialog(final boolean isSelf) {
        final View profileDialog = LayoutInflater.from(this).inflate(R.layout.dialog_profile_input, null);
        final TMUser myself = TMUser.getCurrent();
        final TMUser partner = myself.getPairedUser();
        
        String nickname = null;
        if(isSelf) {
            nickname = myself.getNickName();
        }else {
            nickname = partner.getNickName();
        }
        
        EditText text = (EditText) profileDialog.findViewById(R.id.dialog_profile_input);
        text.setText(nickname);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(isSelf ? R.string.prompt_self_nickname_setup : R.string.prompt_partner_nickname_setup));
        builder.setView(profileDialog);
        builder.setPositiveButton(getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_CHANGE_NICKNAME,
                        false);
                // Reads the text again from the dialog view at confirm time, so edits made in the
                // dialog are picked up.
                String srt = ((EditText) profileDialog.findViewById(R.id.dialog_profile_input)).getEditableText().toString();
                if (isSelf) {
                    ((TextView) findViewById(R.id.self_name)).setText(srt);
                    myself.setNickName(srt.trim());
	                    save(myself);
                } else {
                    ((TextView) findViewById(R.id.paired_name)).setText(srt);
                    partner.setNickName(srt.trim());
	                    save(partner);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }
    
    /**
     * Not cancelable; the only button opens PairingStatusActivity2 with the "unpair" extra set to
     * true.
     */
    private void handleUnpair() {
        new AlertDialog.Builder(this)
        .setMessage(R.string.notify_unpair)
        .setPositiveButton(R.string.notify_unpair_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(TimelineActivity.this, PairingStatusActivity2.class);
                i.putExtra("unpair", true);
                startActivity(i);
            }
        })
        .setCancelable(false)
        .show();
    }

    /**
     * Does nothing without a current user. Partner views change only when a paired user exists, so
     * they keep their placeholders until pairing data arrives.
     */
    public void updatePairInfo() {
        TMUser me = TMUser.getCurrent();
        if ( me != null ) {
            TextView self = (TextView) findViewById(R.id.self_name);
            self.setText(me.getNickName());
            ImageView image = (ImageView) findViewById(R.id.self_image);
            ImageUtility.setCircleProfileImage(getBaseContext(), image, me.getProfilePicture(), me.getGender());
            
            TMUser pair = me.getPairedUser();
            if (pair != null) {
                TextView paired = (TextView) findViewById(R.id.paired_name);
                paired.setText(pair.getNickName());
                ImageView pairedImage = (ImageView) findViewById(R.id.paired_image);
                ImageUtility.setCircleProfileImage(getBaseContext(), pairedImage, pair.getProfilePicture(), pair.getGender());
            }
        }
    }
    
    /**
     * All four header views share this activity's onClick, which tells them apart by id.
     */
    public void setupPairListener() {
        View name = findViewById(R.id.self_name);
        name.setOnClickListener(this);
        View self = findViewById(R.id.self_image);
        self.setOnClickListener(this);
        
        View paired = findViewById(R.id.paired_name);
        paired.setOnClickListener(this);
        View paired_image = findViewById(R.id.paired_image);
        paired_image.setOnClickListener(this);
        
        setupPairBackgroundImage();
    }
    
    /**
     * Puts gender placeholders on the avatars right away; updatePairInfo later draws the real
     * profile images.
     */
    public void setupPairBackgroundImage() {
        TMUser me = TMUser.getCurrent();
        if ( me != null ) {
            ImageView image = (ImageView) findViewById(R.id.self_image);
            image.setImageResource(getGenderId(me.getGender()));
            TMUser pair = me.getPairedUser();
            if (pair != null) {
                ImageView pairedImage = (ImageView) findViewById(R.id.paired_image);
                pairedImage.setImageResource(getGenderId(pair.getGender()));
            }
        }   
    }
    
    /**
     * Shows a non-cancelable progress dialog in onPreExecute and dismisses it in onComplete. Any
     * exception from the dismiss is swallowed, including the null dialog case when onPreExecute
     * never ran.
     */
    static class MyTmCallback<T>  implements TMService.ITmCallback<T> {
      Context mContext;
      String mDialogMessage;
      MyTmCallback(Context context, String dialogMessage) {
          mContext = context;
          mDialogMessage = dialogMessage;
      }
      ProgressDialog dialog = null;
      @Override
      public void onPreExecute() {
        dialog = new ProgressDialog(mContext);
        dialog.setMessage(mDialogMessage);
        dialog.setCancelable(false);
        dialog.show();
      }

      @Override
      public void onProgress(Long progress) {
        
      }

      @Override
      public void onComplete(T ret, String errorMessage) {
        try {
          dialog.dismiss();
          dialog = null;
        } catch (Exception e){}
      }
    }

    /**
     * Counts running syncs: every true call increments it and every false call decrements it, so
     * start and end calls must come in pairs or the spinner stays on or never appears.
     */
    int isSyncing = 0;
    private void enableMenuSyncingInfo(boolean enable) {
    	if(enable) {
    		isSyncing++;
    	} else {
    		isSyncing--;
    	}
    	// Rebuilds the options menu so onPrepareOptionsMenu reads the new count, then updates the
    	// custom action-bar views.
    	invalidateOptionsMenu();
    	refreshProgressBarVisibility();
    }
    
    /**
     * mProgress is null until setupActionBar runs, and in that case nothing changes. Otherwise the
     * spinner and the refresh icon swap, so exactly one of them is visible.
     */
    private void refreshProgressBarVisibility() {
    	if(mProgress != null) {
	        mProgress.setVisibility(isSyncing > 0 ? View.VISIBLE : View.GONE);
	        View progressIcon = findViewById(R.id.actionbar_refresh);
	        progressIcon.setVisibility(isSyncing > 0 ? View.GONE : View.VISIBLE);
    	}
    }
    
    /**
     * Any change reported for an observed user redraws both names and avatars.
     */
    private class MyTmUserChangeObserver implements TMService.ITmDataChangeObserver<String, TMUser> {
        @Override
        public void onChange(String type, TMUser data) {
            updatePairInfo();
        }
    }

    /**
     * Registers the user observers on every call, then runs user sync and note sync independently.
     * force skips each needAutoSync check, and each sync adds its own start/end pair to isSyncing.
     */
    private void syncFromServer(boolean force) {
        TMUser.getCurrent().registerObserver(mTMUserObserver);
        TMUser paired = TMUser.getCurrent().getPairedUser();
        if (paired != null) {
            paired.registerObserver(mTMUserObserver);
        }
        
        if (force || TMUser.needAutoSync()) {
           Util.TMLogger.LogD(TAG, "Timeline sync user");
            TMUser.sync(new TMService.ITmCallback<Boolean>() {
              
                @Override
                public void onPreExecute() {
                	enableMenuSyncingInfo(true);
                }

                @Override
                public void onProgress(Long progress) { }

                @Override
                public void onComplete(Boolean ret, String errorMessage) {

                	enableMenuSyncingInfo(false);
                    
                    TMCoupleInfo coupleInfo = TMUser.getCurrent().getCoupleInfo();
                    // A broken-up couple gets the unpair dialog instead of a header refresh.
                    if (coupleInfo != null && coupleInfo.isBrokenUp()) {
                        handleUnpair();
                    } else {
                        updatePairInfo();
                    }
                }
            });
        }

        // Registered on every call and unregistered once in onDestroy; how repeated registration
        // behaves is up to TMDataManager.
        TMDataManager.registerObserver(mObserver);
        if (force || TMDataManager.needAutoSync()) {
            Util.TMLogger.LogD(TAG, "Timeline sync data");
        	new TMDataManager().syncData(new TMService.ITmCallback<Boolean>() {

                @Override
                public void onPreExecute() {
                	enableMenuSyncingInfo(true);
                }

                @Override
                public void onProgress(Long progress) { }

                @Override
                public void onComplete(Boolean ret, String error) {
                	// The sync counter is lowered before any error alert, so the spinner stops
                	// even when the sync fails.
                	enableMenuSyncingInfo(false);
                    if (!ret) {
                    	Util.displayErrorAlert(TimelineActivity.this, getString(R.string.error_sync),error);
                    }
                }
            });
        
        }
    }
    
    /**
     * Posts through mHandler with a 200 ms delay, so the check runs after the current UI work
     * instead of inside onResume or a click.
     */
    public void scheduleTimelineRefreshing() {
      mHandler.postDelayed(new Runnable() {

        @Override
        public void run() {
          executeTimelineRefreshingIfNeeded();
        }
      }, 200);
    }
    
    /**
     * Only when the layout reports that today has passed: the receiver and alarm are removed, the
     * timeline is refreshed synchronously between loading dialog calls, the day number is updated,
     * and registerDateChanged schedules the next midnight alarm.
     */
    public void executeTimelineRefreshingIfNeeded() {
      // Refresh the timeline once the day has passed
      if (mLayout.hasPassedToday()) {
        unregisterDateChanged();
        enableLoadingDlg(true);
        refreshTimeline();
        enableLoadingDlg(false);
        updateTodayNumberOnActionBar();
        registerDateChanged();
      }
    }
    
    /**
     * Shows only the day of the month; for example the 7th shows "7". Locale.US keeps Western
     * digits.
     */
    public void updateTodayNumberOnActionBar() {
      TextView today = (TextView) findViewById(R.id.actionbar_text_today);
      SimpleDateFormat dateFormat = new SimpleDateFormat("d", Locale.US);
      today.setText(dateFormat.format(mLayout.getToday()));
    }
    
    /**
     * Opens the sync count and the loading dialog; both are closed in queryFromLocalDb when the
     * final page arrives.
     */
    private void syncFromLocalDb() {
      enableMenuSyncingInfo(true);
      updatePairInfo();
      enableLoadingDlg(true);
      queryFromLocalDb();
    }
    
    /**
     * Maps TMDataManager change events onto the application's note store. Add inserts, modify and
     * new comment both replace the note via modifyAs, delete removes by object id, and other types
     * are ignored.
     */
    private class MyITmDataChangeObserver implements TMService.ITmDataChangeObserver<Integer, ContentValues> {
        @Override
        public void onChange(Integer type, ContentValues data) {
            switch (type) {
                case TMDataManager.DATA_CHANGE_TYPE_ADD: {
                    getDataCenter().add(new Note().parse(data));
                    break;
                }
                case TMDataManager.DATA_CHANGE_TYPE_MODIFY:
                case TMDataManager.DATA_CHANGE_TYPE_COMMENT_NEW: {
                    getDataCenter().modifyAs(new Note().parse(data));
                    break;
                }
                case TMDataManager.DATA_CHANGE_TYPE_DELETE: {
                    getDataCenter().remove(Note.parseObjectId(data));
                    break;
                }
                default:
            }
        }
    }

    
    /**
     * The selection is posted so the list applies it after laying out pending adapter changes;
     * mTodayPos is read when the runnable runs.
     */
    public void seekAndScrollToToday(boolean bShowToast) {
        if( mLayout != null && mMemoryList!= null) {
          mTodayPos = mLayout.getTodayPos();
          mMemoryList.post(new Runnable() {
            @Override
            public void run() {
                mMemoryList.setSelection(mTodayPos);
            }
          });
          if ( bShowToast )
              Toast.makeText(this, R.string.back_to_today, 200).show();
        }
    }

    /**
     * Posted like seekAndScrollToToday, so a position given before the list is filled still
     * applies after layout.
     */
    public void scrollTo(final int pos) {
        if( mLayout != null && mMemoryList!= null) {
            mMemoryList.post(new Runnable() {
                @Override
                public void run() {
                    mMemoryList.setSelection(pos);
                }
            });
        }
    }
    
    /**
     * manually becomes syncFromServer's force flag. The local redraw happens right away, before
     * either server sync completes.
     */
    public void postQuery(boolean manually) {
        syncFromServer(manually);
        MainApplication.daysSinceTogether(false);
        mLayout.invalidate();
    }

    /**
     * Running offset into the local query: it grows by each page's size. Only the UI thread
     * callbacks shown here touch it.
     */
    private volatile int mSyncedValue = 0;
    /**
     * Local page size; a full page of exactly this many rows means more may follow.
     */
    private static int sSyncBatchCount = 300; 
    private Handler mHandler = new Handler();
    /**
     * The application context is the shared MainApplication that holds the DisplayManager and the
     * notes.
     */
    public MainApplication getDataCenter() {
        return (MainApplication) getApplicationContext();
    }

    /**
     * Created lazily. Dismissing also drops the instance, so the next show builds a fresh dialog.
     * Exceptions from dismiss are swallowed.
     */
    public void enableLoadingDlg(boolean show) {
        if (mProgressDlg == null) {
            mProgressDlg = new ProgressDialog(this);
            mProgressDlg.setMessage(getString(R.string.progress_loading));
            mProgressDlg.setCancelable(false);
        }
        if (show) {
            mProgressDlg.show();
        } else {
            try {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            } catch (Exception e) {
            }
        }
    }
    
    // query the local db in batches of sSyncBatchCount notes
    private void queryFromLocalDb() {
      // The ORDER BY text carries LIMIT and OFFSET. After two full pages mSyncedValue is 600, so
      // the clause ends "LIMIT 300 OFFSET 600", giving newest notes first, page by page.
      new TMDataManager().query(null, null, null, "date DESC, createdAt DESC LIMIT "+sSyncBatchCount+" OFFSET "+mSyncedValue,
          new TMService.ITmCallback<List<ContentValues>>() {

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onProgress(Long progress) {
            }

            @Override
            public void onComplete(List<ContentValues> ret, String error) {
              // A failed query (null) ends the local load as an empty last page would.
              if (ret == null) {
                // Treating null as an empty list sends a failed query down the final-page branch,
                // so the spinner and the loading dialog still close.
                ret = new ArrayList<ContentValues>();
              }
              ArrayList<Note> thisNotes = new ArrayList<Note>();
              for (ContentValues values : ret) {
                Note note = new Note().parse(values);
                thisNotes.add(note);
              }
              // Counts the rows received so the next page's OFFSET starts right after them.
              mSyncedValue += ret.size();
              getDataCenter().add(thisNotes);
              // Only a full page asks for more, 300 ms later. When the total is an exact multiple
              // of 300, one extra query returns empty and ends the load.
              if (ret.size() == sSyncBatchCount) {
                // query the next batch after a short delay
                mHandler.postDelayed(new Runnable() {

                  @Override
                  public void run() {
                    queryFromLocalDb();
                  }
                }, 300);
              } else {
                // all sync'ed
            	enableMenuSyncingInfo(false);
                // Final page: closes the sync count and the loading dialog, redraws, jumps to
                // today without a toast, then starts an automatic server sync.
                setupEmptyView();
                enableLoadingDlg(false);
                mLayout.invalidate();
                seekAndScrollToToday(false);
                postQuery(false);
              }
            }
          });
    }
    
    @Override
    public boolean onDateChanged() {
      // Both the midnight alarm and the receiver end up here; the actual check is deferred to
      // scheduleTimelineRefreshing.
      scheduleTimelineRefreshing();
      return true;
    }
    
    /**
     * Registers the receiver for DATE_CHANGE_INTENT, then sets an RTC_WAKEUP alarm at the next
     * local midnight. For example, at 22:15 on the 7th, the hour, minute and second are zeroed to
     * 00:00:00 on the 7th, and adding one day gives 00:00:00 on the 8th.
     */
    public void registerDateChanged() {
      myReceiver.setDateChangeListener(this);
      registerReceiver(myReceiver, new IntentFilter(DateChangeReceiver.DATE_CHANGE_INTENT));
      
      // Request code 1 and the same intent let unregisterDateChanged rebuild a matching
      // PendingIntent; FLAG_ONE_SHOT means it fires once.
      PendingIntent pi = PendingIntent.getBroadcast(this, 1, new Intent(DateChangeReceiver.DATE_CHANGE_INTENT), PendingIntent.FLAG_ONE_SHOT);
      
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.add(Calendar.DAY_OF_MONTH, 1);
    
      AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
      am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }
    
    /**
     * Rebuilds the PendingIntent with the same request code and intent, so AlarmManager.cancel
     * matches the alarm scheduled in registerDateChanged.
     */
    public void unregisterDateChanged() {
      myReceiver.setDateChangeListener(null);
      // Throws if the receiver is not currently registered, which is why every call is paired with
      // a prior registerDateChanged.
      unregisterReceiver(myReceiver);
      PendingIntent pi = PendingIntent.getBroadcast(this, 1, new Intent(DateChangeReceiver.DATE_CHANGE_INTENT), PendingIntent.FLAG_ONE_SHOT);
      AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
      am.cancel(pi);
    }

    /**
     * One receiver instance for this activity's lifetime; its listener is set and cleared with
     * each register and unregister.
     */
    DateChangeReceiver myReceiver = new DateChangeReceiver();

  @Override
  public void onBackPressed() {
    // Back closes the notification panel first and leaves the activity only when the panel is
    // closed.
    if (mShowNotifications) {
      closeNotifications();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * The top-left badge sits on the menu button and summarises the side-menu badges.
   */
  void setupStickerBadge() {
    View menuBtn = findViewById(R.id.actionbar_menu);
    bindNewStickerBadgeOnLeftTopMenu(menuBtn);
  }

  void bindBgNewsBadgeOnSideMenu(View parentView) {
    // Rebinding removes the old badge from its parent before creating a new one on the given view,
    // so one badge at most stays attached. The styling that follows matches the other side badges.
    if (mBgNewsBadgeOnSideMenu == null) {
      mBgNewsBadgeOnSideMenu = new BadgeView(this, parentView);
    } else {
      ((ViewGroup)mBgNewsBadgeOnSideMenu.getParent()).removeView(mBgNewsBadgeOnSideMenu);
      mBgNewsBadgeOnSideMenu = new BadgeView(this, parentView);
    }
    
    mBgNewsBadgeOnSideMenu.setBadgePosition(2);
    mBgNewsBadgeOnSideMenu.setTextSize(12);
    mBgNewsBadgeOnSideMenu.setBadgeBackgroundColor(getResources().getColor(R.color.badge_background));
    updateBgNewsBadge();
  }
  
  /**
   * Hides the badge after the entry has been clicked once, shows "N" before that, then
   * recalculates the top-left badge. Does nothing to a badge that was never bound.
   */
  public void updateBgNewsBadge(){
    if(checkBgNewsClicked()){
      if(mBgNewsBadgeOnSideMenu != null){
        mBgNewsBadgeOnSideMenu.hide();  
      }
    } else {
      if (mBgNewsBadgeOnSideMenu != null) {
        mBgNewsBadgeOnSideMenu.setText("N");
        mBgNewsBadgeOnSideMenu.show();
      }
    }
    updateLeftTopMenuBadge();
  }
  
  
  void bindPixgramBadgeOnSideMenu(View parentView) {
    // Same rebind-and-style steps as the other side-menu badges.
    if (mPixgramBadgeOnSideMenu == null) {
        mPixgramBadgeOnSideMenu = new BadgeView(this, parentView);
    } else {
        ((ViewGroup)mPixgramBadgeOnSideMenu.getParent()).removeView(mPixgramBadgeOnSideMenu);
        mPixgramBadgeOnSideMenu = new BadgeView(this, parentView);
    }
    
    mPixgramBadgeOnSideMenu.setBadgePosition(2);
    mPixgramBadgeOnSideMenu.setTextSize(12);
    mPixgramBadgeOnSideMenu.setBadgeBackgroundColor(getResources().getColor(R.color.badge_background));
    updatePixgramBadge();
  }
  
  /**
   * Same show-until-clicked rule as updateBgNewsBadge, using the Pixgram flag.
   */
  public void updatePixgramBadge(){
      if(checkPixgramClicked()){
        if(mPixgramBadgeOnSideMenu != null){
              mPixgramBadgeOnSideMenu.hide();  
          }
      } else {
          if (mPixgramBadgeOnSideMenu != null) {
              mPixgramBadgeOnSideMenu.setText("N");
              mPixgramBadgeOnSideMenu.show();
          }
      }
      updateLeftTopMenuBadge();
  }
  
  void bindNewStickerBadgeOnSideMenu(View parentView) {
    // Same rebind-and-style steps, for the sticker store item.
    if (mNewStickerBadgeOnSideMenu == null) {
      mNewStickerBadgeOnSideMenu = new BadgeView(this, parentView);
    } else {
      ((ViewGroup)mNewStickerBadgeOnSideMenu.getParent()).removeView(mNewStickerBadgeOnSideMenu);
      mNewStickerBadgeOnSideMenu = new BadgeView(this, parentView);
    }
    
    mNewStickerBadgeOnSideMenu.setBadgePosition(2);
    mNewStickerBadgeOnSideMenu.setTextSize(12);
    mNewStickerBadgeOnSideMenu.setBadgeBackgroundColor(getResources().getColor(R.color.badge_background));
    updateStickerBadge();
    
  }
  
  void bindNewStickerBadgeOnLeftTopMenu(View parentView) {
    // Same rebind-and-style steps, for the top-left menu button.
    if (mNewStickerBadgeOnLeftTopMenu == null) {
      mNewStickerBadgeOnLeftTopMenu = new BadgeView(this, parentView);
    } else {
      ((ViewGroup)mNewStickerBadgeOnLeftTopMenu.getParent()).removeView(mNewStickerBadgeOnLeftTopMenu);
      mNewStickerBadgeOnLeftTopMenu = new BadgeView(this, parentView);
    }
    
    mNewStickerBadgeOnLeftTopMenu.setBadgePosition(2);
    mNewStickerBadgeOnLeftTopMenu.setTextSize(12);
    mNewStickerBadgeOnLeftTopMenu.setBadgeBackgroundColor(getResources().getColor(R.color.badge_background));
    updateStickerBadge();
  }
  
  /**
   * Shows "N" when at least one sticker package reports isNewPackage; the loop stops at the first
   * one found.
   */
  public void updateStickerBadge() {
    List<TMStickerPackage> stickerPackages = StickerManager.getAllStickerPackages();
    boolean hasNew = false;
    for (TMStickerPackage sp : stickerPackages) {
      if (sp.isNewPackage()) {
        hasNew = true;
        break;
      }
    }
    if (hasNew) {
      if (mNewStickerBadgeOnSideMenu != null) {
        mNewStickerBadgeOnSideMenu.setText("N");
        mNewStickerBadgeOnSideMenu.show();
      }
    } else {
      if (mNewStickerBadgeOnSideMenu != null) {
        mNewStickerBadgeOnSideMenu.hide();
      }
    }
    updateLeftTopMenuBadge();
  }
  
  /**
   * Works only once both sticker badges exist. The top-left badge is shown when any side-menu
   * badge is shown, and unbound optional badges count as not shown.
   */
  public void updateLeftTopMenuBadge() {
    if (mNewStickerBadgeOnLeftTopMenu != null && mNewStickerBadgeOnSideMenu != null) {
      boolean isMoreAppNew = mBgNewsBadgeOnSideMenu!= null && mBgNewsBadgeOnSideMenu.isShown();
      boolean isPixgramAppNew = mPixgramBadgeOnSideMenu!= null && mPixgramBadgeOnSideMenu.isShown();
      if (mNewStickerBadgeOnSideMenu.isShown() || isMoreAppNew || isPixgramAppNew) {
        mNewStickerBadgeOnLeftTopMenu.setText("N");
        mNewStickerBadgeOnLeftTopMenu.show();
      } else {
        mNewStickerBadgeOnLeftTopMenu.hide();
      }
    }
  }
  
  /**
   * The add button's badge and the badge on the picks icon inside the creation dialog are created
   * once; the second uses the dialog's context. Both start with "N" text, and updatePicksBadge
   * decides their visibility.
   */
  private void setupPicksBadge() {
    View addBtn = findViewById(R.id.actionbar_add);
    if (mNewPicksBadgeOnAddBtn == null) {
      mNewPicksBadgeOnAddBtn = new BadgeView(this, addBtn);
      mNewPicksBadgeOnAddBtn.setBadgePosition(2);
    }
    mNewPicksBadgeOnAddBtn.setBadgeBackgroundColor(getResources().getColor(R.color.badge_background));
    mNewPicksBadgeOnAddBtn.setTextSize(14);
    mNewPicksBadgeOnAddBtn.setText("N");
    
    View galronoPickBtn = mCreationDialogView.findViewById(R.id.icon_recommend);
    if (mNewPicksBadgeOnGalronoPicksBtn == null) {
      mNewPicksBadgeOnGalronoPicksBtn = new BadgeView(mCreationDialog.getContext(), galronoPickBtn);
      mNewPicksBadgeOnGalronoPicksBtn.setBadgePosition(2);
    }
    mNewPicksBadgeOnGalronoPicksBtn.setBadgeBackgroundColor(getResources().getColor(R.color.badge_background));
    mNewPicksBadgeOnGalronoPicksBtn.setTextSize(14);
    mNewPicksBadgeOnGalronoPicksBtn.setText("N");
  }
  
  /**
   * Asks TMPicks asynchronously whether unread picks exist, then shows or hides both picks badges
   * together.
   */
  private void updatePicksBadge() {
    TMPicks.checkUnreadPicksAsyncTask(new TMService.ITmCallback<Boolean>() {

      @Override
      public void onPreExecute() {
      }

      @Override
      public void onProgress(Long progress) {
      }

      @Override
      public void onComplete(Boolean ret, String errorMessage) {
        if (ret) {
          mNewPicksBadgeOnAddBtn.show();
          mNewPicksBadgeOnGalronoPicksBtn.show();
        } else {
          mNewPicksBadgeOnAddBtn.hide();
          mNewPicksBadgeOnGalronoPicksBtn.hide();
        }
      }
    });
  }

    /**
     * Pull-to-refresh stamps the last-updated label and re-runs both notification queries. The
     * post shows the refreshing state once the list view is ready.
     */
    public void setupMessageCenter() {
        mNotificationListView = (PullToRefreshListView) findViewById(R.id.message_center_list);
        mMessageAdapter = new MessageAdapter(this, mLayout);
        mNotificationListView.setAdapter(mMessageAdapter);
        mNotificationListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                Util.TMLogger.LogD(TAG, "Notification Refreshing ... ");
                // Update the LastUpdatedLabel
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // The label carries the current date and time, abbreviated as DateUtils formats it
                // for the device locale.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                queryUnReadNotifications();
                queryNotification();
            }
        });

        mNotificationListView.post(new Runnable() {
            @Override
            public void run() {
                Util.TMLogger.LogD(TAG, "onRefreshViewReady");
                mNotificationListView.setRefreshing(true);
            }
        });
    }
    
    /**
     * A null list shows an error alert. An empty list attaches the empty view, and any list
     * replaces the adapter source. onRefreshComplete runs in every case, so the pull indicator
     * always stops.
     */
    private void queryNotification(){
        TMNotificationManager.query(sNotificationMessageCounts, new TMService.ITmCallback<List<TMNotification>>() {

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onProgress(Long progress) {
            }

            @Override
            public void onComplete(List<TMNotification> ret, String errorMessage) {
                if (ret == null) {
                    Util.displayErrorAlert(TimelineActivity.this, "Failed to post the comment", errorMessage);
                } else {
                    if (mMessageAdapter != null) {
                        if (ret.size() == 0) {
                            View empty = findViewById(R.id.notification_empty_view);
                            mNotificationListView.setEmptyView(empty);
                        }
                        mMessageAdapter.setSource(ret);
                        mMessageAdapter.notifyDataSetChanged();
                    }
                }
                mNotificationListView.onRefreshComplete();
            }

        });
    }
    
    /**
     * The unread-count badge sits on the action-bar title, which also toggles the notification
     * panel.
     */
    public void setupNotificationBadge() {
        View title = findViewById(R.id.abs__action_bar_title);
        if (mBadgeText == null) {
            mBadgeText = new BadgeView(this, title);
            mBadgeText.setBadgePosition(2);
        }
        int badgeBackgroundColor = getResources().getColor(R.color.badge_background);
        mBadgeText.setBadgeBackgroundColor(badgeBackgroundColor);
    }
 
    /**
     * Caps the displayed count at 30, so 45 shows "30", 12 shows "12", and 0 hides the badge.
     */
    private void queryUnReadNotifications() {
        TMNotificationManager.getUnReadCount(new TMService.ITmCallback<Integer>() {

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onProgress(Long progress) {
            }

            @Override
            public void onComplete(Integer count, String errorMessage) {
                if (mBadgeText != null) {
                    int maxUnreadValue = 30;
                    if (count <= maxUnreadValue) {
                        maxUnreadValue = count;
                    }

                    mBadgeText.setText("" + maxUnreadValue);
                    if (maxUnreadValue != 0) {
                        mBadgeText.show();
                    } else {
                        mBadgeText.hide();
                    }
                }
            }
            
        });
    }
    
    /**
     * Wires the custom action bar. Refresh, today and add each close the notification panel first.
     * The notification badge is set up before the first unread query, so mBadgeText exists when
     * that query reports back.
     */
    public void setupActionBar() {
        View menu = findViewById(R.id.actionbar_menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSlidingMenu.isMenuShowing()) {
                    mSlidingMenu.showContent(true);
                } else {
                    mSlidingMenu.showMenu(true);
                }
            }
        });
        
        
        View title = findViewById(R.id.abs__action_bar_title);
        title.setOnClickListener(mNotificationOnClickListener);
        
        mProgress = (ProgressBar) findViewById(R.id.actionbar_progress_bar);
        
        View refresh = findViewById(R.id.actionbar_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              closeNotifications();
              // Besides the forced server sync, this also checks for a day change and syncs picks
              // when TMPicks needs it.
              postQuery(true);
              scheduleTimelineRefreshing();
              syncPicksFromServerInBackgroundIfNeeded();
            }
        });
        
        View today = findViewById(R.id.actionbar_today);
        today.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            closeNotifications();
            seekAndScrollToToday(true);
          }
        });
        updateTodayNumberOnActionBar();
        
        View add = findViewById(R.id.actionbar_add);
        add.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            closeNotifications();
            showCreationDialog();
          }
        });
        
        setupNotificationBadge();
        setupMessageCenter();
        // The observer is created before it is registered, and unregisterNotificationObserver
        // skips null, so onDestroy is safe to call before this point.
        mNotificationObserver = new NotificationObserver();
        registerNotificationObserver();
        queryUnReadNotifications();
    }
    
    public void registerNotificationObserver() {
        if (mNotificationObserver != null) {
            TMNotificationManager.registerObserver(mNotificationObserver);
        }
    }

    public void unregisterNotificationObserver() {
        if (mNotificationObserver != null) {
            TMNotificationManager.unregisterObserver(mNotificationObserver);
        }
    }
    
    /**
     * Any notification change re-counts unread items; the list itself refreshes only on pull or
     * when the panel opens.
     */
    class NotificationObserver implements TMService.ITmDataChangeObserver<Integer, List<TMNotification>> {
        @Override
        public void onChange(Integer type, List<TMNotification> data) {
            queryUnReadNotifications();
        }
    }
    
    /**
     * Tracks whether the panel is open; every toggle path updates it together with
     * showNotifications or hideNotifications.
     */
    boolean mShowNotifications = false;
    private class NotificationOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if ( mShowNotifications ) {
                hideNotifications();
                mShowNotifications = false;
            } else {
                showNotifications();
                mShowNotifications = true;
            }
        }
    };
    
    /**
     * Does nothing when the panel is already hidden, so callers can use it unconditionally.
     */
    public void closeNotifications() {
    	if (mShowNotifications) {
            hideNotifications();
            mShowNotifications = false;
        }
    }
    
    /**
     * Shows the panel with its enter animation, starts both asynchronous queries, then marks every
     * notification read in TMNotificationManager.
     */
    public void showNotifications() {
        View notification = findViewById(R.id.notification);
        notification.setVisibility(View.VISIBLE);
        
        final Animation inAnim = AnimationUtils.loadAnimation(this, R.anim.message_center_enter);
        notification.startAnimation(inAnim);
        
        queryUnReadNotifications();
        queryNotification();
        
        TMNotificationManager.setAllRead();
    }

    /**
     * Hides the panel and plays the exit animation on it, then marks every notification read
     * again.
     */
    public void hideNotifications() {
        final View notification = findViewById(R.id.notification);
        notification.setVisibility(View.GONE);
        
        Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.message_center_exit);
        notification.startAnimation(outAnim);
        
        TMNotificationManager.setAllRead();
    }
    
    /**
     * Cancelable announcement; the positive button opens ExportActivity and the negative button
     * only closes the dialog.
     */
    private void popupAnnounce() {
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.export_announce_title))
                .setMessage(getString(R.string.export_announce))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.export_announce_go), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(TimelineActivity.this, ExportActivity.class);
                        startActivity(i);
                    }
                })
                .setNegativeButton(getString(R.string.export_announce_next), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        dialog.show();
    }
    
    
}
