/*
 * Acts as the entry screen: on its first start it chooses where to go from the push category in
 * its intent, or from login and pairing state, and sends the user there. needStartLoadingPage
 * checks the running tasks to decide whether to jump straight to the target or first show a splash
 * for SPLASH_DURATION ms. A background Facebook login is started, only on the splash path, for the
 * detail, pairing and timeline targets. The mHasLoadingExecuted flag ensures the dispatch happens
 * at most once per instance.
 */
package com.ar.talrolor.ui;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Toast;

import com.ar.AppConfig;
import com.ar.MainApplication;
import com.ar.Util;
import com.ar.db.TMComment;
import com.ar.db.TMPush;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.galrono.R;

import java.util.List;

public class LoadingActivity extends BaseActivity {

    static final String TAG = LoadingActivity.class.getSimpleName();

    /**
     * Splash delay in milliseconds before the target activity starts.
     */
    private static final int SPLASH_DURATION = 650;

    boolean                 mHasLoadingExecuted = false;
    /**
     * Null means not yet computed; onStart fills it once and reuses it on later starts.
     */
    Boolean                 mNeedToStartLoadingPage = null;

    /**
     * All three runnables call bglogin; they differ only in which dispatch branch picks them.
     */
    Runnable BG_RUNNABLE_TO_DETAILVIEW = new Runnable() {
        @Override
        public void run() {
            bglogin();
        }
    };

    Runnable BG_RUNNABLE_TO_PAIRINGDISPATCH = new Runnable() {
        @Override
        public void run() {
            bglogin();
        }
    };

    Runnable BG_RUNNABLE_TO_TIMELINE = new Runnable() {
        @Override
        public void run() {
            bglogin();
        }
    };

    @Override
    protected void onCreate(Bundle bdl) {
        setTheme(R.style.Theme_Sherlock_NoActionBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(bdl);

        mHasLoadingExecuted = false;
        mNeedToStartLoadingPage = null;
    }

    @Override
    protected void onStart() {
        if (null == mNeedToStartLoadingPage) {
            mNeedToStartLoadingPage = needStartLoadingPage();
        }
        super.onStart();

        // Dispatch is skipped while the base class's mIsPasscodeCheck flag is set, and after it
        // has already run in this instance.
        if (!mIsPasscodeCheck && !mHasLoadingExecuted) {

            Intent intent = getIntent();
            // Starts as an empty Intent; each handled push category replaces it.
            Intent target = new Intent();

            Runnable bgRun = null;

            int pushCategory = TMPush.parsePushCategory(intent);
            switch(pushCategory) {
            // event pushes open the detail view
            case TMPush.PUSH_CATEGORY_EVENT_ADD:
            case TMPush.PUSH_CATEGORY_EVENT_DELETE:
            case TMPush.PUSH_CATEGORY_EVENT_MODIFY:
            {
                // Event pushes carry the event's objectId, which ShowDispatchActivity receives
                // along with the push category.
                ContentValues values = TMPush.getEventPush(intent);
                target = new Intent(this, ShowDispatchActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("objectId", values.getAsString("objectId"));
                bundle.putInt("push", pushCategory);
                target.putExtras(bundle);

                bgRun = BG_RUNNABLE_TO_DETAILVIEW;
                break;
            }

            // comment push opens the detail view of its event
            case TMPush.PUSH_CATEGORY_COMMENT: {
                // A comment push opens the event the comment belongs to, using the comment's event
                // id as the objectId.
                TMComment cmt = TMPush.getCommentPush(intent);
                target = new Intent(this, ShowDispatchActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("objectId", cmt.getEventId());
                bundle.putInt("push", pushCategory);
                target.putExtras(bundle);

                bgRun = BG_RUNNABLE_TO_DETAILVIEW;
                break;
            }

            // pairing pushes
            case TMPush.PUSH_CATEGORY_PAIR_INVITE:
            case TMPush.PUSH_CATEGORY_PAIR_CANCEL:
            case TMPush.PUSH_CATEGORY_PAIR_ACCEPT:
            case TMPush.PUSH_CATEGORY_PAIR_REJECT:
            case TMPush.PUSH_CATEGORY_PAIR_UNPAIR: {
                // Pairing pushes open the pairing screen with no extras.
                target = new Intent(this, PairingDispatchActivity.class);
                bgRun = BG_RUNNABLE_TO_PAIRINGDISPATCH;
                break;
            }

            // no push: regular launch
            case TMPush.PUSH_CATEGORY_NONE: {
                boolean needLogin = TMUser.needLogin();
                TMUser user = TMUser.getCurrent();
                // A missing current user is treated like a required login. That branch leaves
                // bgRun null, so no background login is started.
                if (needLogin || null == user) {
                    target = new Intent(this, LoginActivity.class);
                } else if (null == user.getPairedUser()) {
                    target = new Intent(this, PairingDispatchActivity.class);
                    bgRun = BG_RUNNABLE_TO_PAIRINGDISPATCH;
                } else {
                    target = new Intent(this, TimelineActivity.class);
                    bgRun = BG_RUNNABLE_TO_TIMELINE;
                }
                break;
            }
            }

            // On the no-splash path, the target starts immediately and bgRun is not run.
            if (!mNeedToStartLoadingPage) {
                startActivity(target);
                finish();

            } else {
                if (bgRun != null) {
                    // run() is called directly on the current thread; it only starts
                    // TMUser.loginFb.
                    bgRun.run();
                }
                initLoadingPage(target);
            }

            mHasLoadingExecuted = true;
        }
    }

    private boolean mIsBackButtonPressed;
    @Override
    public void onBackPressed() {
        mIsBackButtonPressed = true;
        super.onBackPressed();
    }

    private boolean needStartLoadingPage() {
        boolean needLoading = true;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Inspects up to 1024 running tasks. The first task whose base activity belongs to this
        // package decides: one activity (a fresh launch) keeps the splash, more than one returns
        // false. When no such task is found, the splash is shown.
        List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(0x400);
        if ( !tasksInfo.isEmpty()) {
            String ourAppPackageName = getPackageName();
            int size = tasksInfo.size();
            for (int i = 0; i < size; ++i){
                ActivityManager.RunningTaskInfo taskInfo = tasksInfo.get(i);
                String basePackageName = taskInfo.baseActivity.getPackageName();
                if (ourAppPackageName.equals(basePackageName)){
                    if (taskInfo.numActivities == 1) {
                        break;
                    } else {
                        return false;
                    }
                }
            }
        }
        return needLoading;
    }

    /**
     * If either backend flag points to a test server, a toast names both servers. After
     * SPLASH_DURATION ms, the activity finishes and starts the target, unless the user pressed
     * back.
     */
    private void initLoadingPage(final Intent target) {
        final Handler handler = new Handler();
        setContentView(R.layout.activity_loading);

        if (TMService.IS_TEST_SERVER || AppConfig.ANALYTIC.IS_TEST_SERVER) {
            String msg = String.format("Parse Server: %s\nAnalytic Server: %s", 
                    (TMService.IS_TEST_SERVER) ? "test" : "release", 
                    (AppConfig.ANALYTIC.IS_TEST_SERVER) ? "test" : "release");
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

        handler.postDelayed(new Runnable() {
            public void run() {
                finish();
                // Set by onBackPressed, so backing out during the splash does not launch the
                // target after the delay.
                if (!mIsBackButtonPressed) {
                    startActivity(target);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        }, SPLASH_DURATION);
    }

    public final static String Pref = "TMPref";

    private boolean isFbLogin() {
        // Reads the "FbLogin" flag from the private "TMPref" preferences, defaulting to false when
        // unset.
        return getSharedPreferences(Pref, MODE_PRIVATE).getBoolean("FbLogin", false);
    }

    private void bglogin() {
        // On failure, the error is logged and handed to the application's error center with a
        // localized title and the returned message. There is no retry.
        TMUser.loginFb(this, 0, new TMService.ITmCallback<Boolean>() {
            @Override
            public void onPreExecute() {
                Util.TMLogger.LogD(TAG, "start to loggin");
            }

            public void onProgress(Long progress) {
            }

            public void onComplete(Boolean isSuccess, String strErrorMessage) {
                if ( !isSuccess) {
                    Util.TMLogger.LogD(TAG, "complete loggin: failed");
                    MainApplication app = ((MainApplication)getApplicationContext());
                    app.getErrorCenter().setError(getString(R.string.fb_login_error), strErrorMessage, false);
                } else {
                    Util.TMLogger.LogD(TAG, "complete loggin: ok");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Util.TMLogger.LogD(TAG, "loadingActivity:onActivityResult");
        // Every result, whatever its request code, is forwarded to TMUser.finishAuthentication.
        TMUser.finishAuthentication(this, requestCode, resultCode, data);
    }
}
