/*
 * Shared base for the app's action-bar screens: it styles the action bar, runs a Flurry session
 * from onStart to onStop, and registers with the application's error center between onResume and
 * onPause. It also guards the app with a passcode through counts kept on Passcode. onStart
 * increments the count, or opens PadLockActivity when Passcode.notCheckedYet(), and onStop
 * decrements it. Returning with an activity result sets a token that lets the next onStart skip
 * the check, and pausing with the screen off resets the count and opens the lock. Subclasses opt
 * out through needCheckPasscode and showErrorFromErrorCenter.
 */
package com.ar.talrolor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.ar.AppConfig;
import com.ar.MainApplication;
import com.ar.Util;
import com.ar.talrolor.util.FontManager;
import com.ar.talrolor.util.TimeManager;
import com.ar.talrolor.widget.TypefaceSpan;
import com.ar.db.Passcode;
import com.ar.db.TMUser;
import com.flurry.android.FlurryAgent;
import com.galrono.R;

public class BaseActivity extends SherlockActivity {
	static final String TAG = BaseActivity.class.getSimpleName();
	/**
	 * Built once, from the local class name, on the first onStart with analytics on; the same name
	 * ends the timed event in onStop.
	 */
	String ANALYTIC_ACTIVITY_EVENT_NAME = null;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_bg_03));
			actionbar.setIcon(R.drawable.navbar_icon_logo);
		}
	}
	
	// NOTE: session timeout is set to 10 second
	final int SESSION_TIMEOUT_MILLIS = 10 * 1000;
	

	@Override
	protected void onStart() {
		super.onStart();
		if (AppConfig.ANALYTIC.IS_ENABLED) {
			Util.TMLogger.LogD(TAG, "analytic enabled");
			if (ANALYTIC_ACTIVITY_EVENT_NAME == null) {
				ANALYTIC_ACTIVITY_EVENT_NAME = AppConfig.ANALYTIC.formatActivityEnterEvent(getLocalClassName());
			}			
			AppConfig.ANALYTIC.checkSetLog();
			FlurryAgent.setContinueSessionMillis(SESSION_TIMEOUT_MILLIS);
			FlurryAgent.onStartSession(this, AppConfig.ANALYTIC.FLURRY_API_KEY);
			TMUser me = TMUser.getCurrent();
			if (me != null) {
				// Age is sent only for a birthday IS_VALID_BIRTHDAY accepts.
				FlurryAgent.setUserId(AppConfig.ANALYTIC.formatUserID(me.getId(), me.getName()));
				if (TMUser.IS_VALID_BIRTHDAY(me.getBirthday())) {
					FlurryAgent.setAge(TimeManager.getAge(me.getBirthday()));
				}
				// gender 0 is unset, 1 is male; Flurry uses 1 male, 0 female, -1 unknown
				if (me.getGender() != TMUser.GENDER_UNKNOWN) {
					FlurryAgent.setGender(me.getGender()==TMUser.GENDER_MALE?(byte) 1:(byte) 0);
				} else {
					FlurryAgent.setGender((byte) -1);
				}
			}
			FlurryAgent.logEvent(ANALYTIC_ACTIVITY_EVENT_NAME, true);
		}
		// Reset on every start; set only when this start opens the lock screen.
		mIsPasscodeCheck = false;
		// check pass code
		if (Passcode.hasPasscode() && needCheckPasscode() && stillHasPasscodeToken()) {
			Passcode.increment();
			mHasPasscodeToken = false;
		} else if (Passcode.hasPasscode() && needCheckPasscode()) {
			if (Passcode.notCheckedYet()) {
				mIsPasscodeCheck = true;
				Intent intent = new Intent(this, PadLockActivity.class);
				intent.putExtra(PadLockActivity.INTENT_PAD_TYPE, PadLockActivity.INTENT_VERIFY_PASSWORD);
				startActivity(intent);
			} else {
				Passcode.increment();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Paired with the unregister in onPause.
		if (showErrorFromErrorCenter()) {
			((MainApplication)getApplicationContext()).getErrorCenter().registerErrorHandler(this);
		}
		
	}

	protected boolean showErrorFromErrorCenter() {
		return true;
	}

	protected void setActionBarTitle(int id) {
		setActionBarTitle(getString(id));
	}
	
	protected void setActionBarTitle(String title) {
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			// From Honeycomb on, the title gets the app font through a span; earlier versions get
			// plain text.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				SpannableString spannableTitle = new SpannableString(title);
				spannableTitle.setSpan(new TypefaceSpan(this, FontManager.getAppFontName()), 0, spannableTitle.length(),
	                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				actionbar.setTitle(spannableTitle);
			} else {
				actionbar.setTitle(title);
			}
		}
	}

	/**
	 * Runs from onPause and acts only when the screen is already off, resetting the Passcode count
	 * before opening the lock screen.
	 */
	protected void checkPasscode() {
		// check pass code
		if (isScreenOff()) {
			if (Passcode.hasPasscode() && needCheckPasscode()) {
				Passcode.resetRefCount();
				Intent intent = new Intent(this, PadLockActivity.class);
				intent.putExtra(PadLockActivity.INTENT_PAD_TYPE, PadLockActivity.INTENT_VERIFY_PASSWORD);
				startActivity(intent);
			}
		}
	}

	public boolean isScreenOff() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		return !pm.isScreenOn();
	}	
	
	protected boolean mIsPasscodeCheck;
	
	/**
	 * Subclasses return false to keep the passcode count and lock screen out of their lifecycle.
	 */
	protected boolean needCheckPasscode() {
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	
		if (showErrorFromErrorCenter()) {
			((MainApplication)getApplicationContext()).getErrorCenter().cancelOnGoingErrorToast();
			((MainApplication)getApplicationContext()).getErrorCenter().unregisterErrorHandler(this);
		}	
		
		checkPasscode();
		
	}

	@Override
	protected void onStop() {
		// check pass code
		if (Passcode.hasPasscode() && needCheckPasscode()) {
			// Matches the increments in onStart.
			Passcode.decrement();
		}
		if (AppConfig.ANALYTIC.IS_ENABLED) {
			FlurryAgent.endTimedEvent(ANALYTIC_ACTIVITY_EVENT_NAME);
			FlurryAgent.onEndSession(this);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}    

	/**
	 * CLEAR_TOP removes activities above an existing TimelineActivity in the task;
	 * START_ACTIVITY_PARAM_FINISH_FOR_LOGIN goes along as true, and the calling activity finishes
	 * too.
	 */
	public static void backToLoginPage(Activity activity) {
		final Intent intent = new Intent(activity, TimelineActivity.class);
		intent.putExtra(TimelineActivity.START_ACTIVITY_PARAM_FINISH_FOR_LOGIN, true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
	
	boolean mHasPasscodeToken;
	
	public boolean stillHasPasscodeToken() {
		return mHasPasscodeToken;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning result sets the token, before super and whatever the request or result
		// code; it stays set until an onStart with a passcode uses it.
		mHasPasscodeToken = true;
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
