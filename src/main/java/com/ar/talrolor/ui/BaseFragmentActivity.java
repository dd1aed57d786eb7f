/*
 * Base activity that styles the action bar, runs a Flurry analytics session and a timed screen
 * event from onStart to onStop, links to the app error center from onResume to onPause, and guards
 * screens with a passcode lock. The lock uses a shared reference count in Passcode. onStart raises
 * the count when the user has already passed the lock or has just returned with a result. onStop
 * lowers it. onPause resets it and shows PadLockActivity when the screen is off. Subclasses can
 * return false from needCheckPasscode to keep out of the lock.
 */
package com.ar.talrolor.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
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

public class BaseFragmentActivity extends SherlockFragmentActivity{
	static final String TAG = BaseActivity.class.getSimpleName();
	/**
	 * Built lazily in onStart from the local class name and then reused, so the timed event ended
	 * in onStop has the same name it was started with.
	 */
	String ANALYTIC_ACTIVITY_EVENT_NAME = null;
	/**
	 * Passed to Flurry so that an activity starting within 10 seconds of the previous one ending
	 * continues that session instead of opening a new one.
	 */
	final int SESSION_TIMEOUT_MILLIS = 10 * 1000;
	/**
	 * Set by onActivityResult and consumed by the next onStart, so returning from an activity
	 * started for a result counts as already unlocked, once.
	 */
	boolean mHasPasscodeToken;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionbar = getSupportActionBar();
		if (actionbar !=null) {	
			actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_bg_03));
			actionbar.setIcon(R.drawable.navbar_icon_logo);
		}
	}
	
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
			TMUser user = TMUser.getCurrent();
			if (user != null) {
				FlurryAgent.setUserId(AppConfig.ANALYTIC.formatUserID(user.getId(), user.getName()));
				if (TMUser.IS_VALID_BIRTHDAY(user.getBirthday()))
					FlurryAgent.setAge(TimeManager.getAge(user.getBirthday()));
				
				// gender 0 means not set, 1 means male
				if (user.getGender() != TMUser.GENDER_UNKNOWN)
					FlurryAgent.setGender(user.getGender() == TMUser.GENDER_MALE ? (byte)1 : (byte)0);
				else
					FlurryAgent.setGender((byte) -1);
			}
			FlurryAgent.logEvent(ANALYTIC_ACTIVITY_EVENT_NAME, true);
		}
		
		// Three paths: a pending token, or a passcode that has already been verified, raises the
		// reference count; a passcode that has not been verified yet opens PadLockActivity instead
		// and does not raise the count.
		if (Passcode.hasPasscode() && needCheckPasscode() && stillHasPasscodeToken()) {
			Passcode.increment(); // increase the passcode reference count with a passcode token
			mHasPasscodeToken = false;
		} else {
			if (Passcode.hasPasscode() && needCheckPasscode()) {
				if (Passcode.notCheckedYet()) {
					Intent i = new Intent(BaseFragmentActivity.this, PadLockActivity.class);
					i.putExtra(PadLockActivity.INTENT_PAD_TYPE, PadLockActivity.INTENT_VERIFY_PASSWORD);

					startActivity(i);
				} else {
					Passcode.increment();
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		((MainApplication) getApplicationContext()).getErrorCenter().registerErrorHandler(this);
	}
	
	protected void setActionBarTitle(int id) {
		setActionBarTitle(getString(id));
	}
	
	
	protected void setActionBarTitle(String title) {
		
		ActionBar actionbar = getSupportActionBar();
		if (actionbar !=null) {
			// On Honeycomb and later the whole title, from index 0 to its length, is wrapped in a
			// span that uses the app font; older versions get the plain string.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				SpannableString s = new SpannableString(title);
		        s.setSpan(new TypefaceSpan(this, FontManager.getAppFontName()), 0, s.length(),
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        actionbar.setTitle(s);
			} else {
				actionbar.setTitle(title);
			}
		}
	}
	
	protected void checkPasscode() {
		// Runs only when the screen is already off at pause time; clearing the count makes the
		// lock screen the first thing shown when the user comes back.
		if (isScreenOff() && Passcode.hasPasscode() && needCheckPasscode()) {
			Passcode.resetRefCount(); // reset refernce count in cast of it's not 0
			Intent i = new Intent(BaseFragmentActivity.this, PadLockActivity.class);
			i.putExtra(PadLockActivity.INTENT_PAD_TYPE, PadLockActivity.INTENT_VERIFY_PASSWORD);
			startActivity(i);
		} 
	}
	
    public boolean isScreenOff() {
    	PowerManager powermanager = (PowerManager)getSystemService(POWER_SERVICE);
    	return !powermanager.isScreenOn();
    }
    
    /**
     * Defaults to true; an override returning false makes a screen neither show the lock nor
     * change the reference count.
     */
    protected boolean needCheckPasscode() {
    	return true;
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		((MainApplication) getApplicationContext()).getErrorCenter().cancelOnGoingErrorToast();
		((MainApplication) getApplicationContext()).getErrorCenter().unregisterErrorHandler(this);
		
		checkPasscode();
	}
	
	@Override
	protected void onStop() {
		// Checks the same two conditions as the increment in onStart, so the decrement pairs with
		// it.
		if (Passcode.hasPasscode() && needCheckPasscode()) {
			Passcode.decrement();
		}
			
		if (AppConfig.ANALYTIC.IS_ENABLED) {
			FlurryAgent.endTimedEvent(ANALYTIC_ACTIVITY_EVENT_NAME);
			FlurryAgent.onEndSession(this);
		}
		
		super.onStop();
	}

	public boolean stillHasPasscodeToken() {
		return mHasPasscodeToken;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mHasPasscodeToken = true;
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void enterTimeline() {
		startActivity(new Intent(this, TimelineActivity.class));
		// Finishing removes this screen from the back stack, so Back from the timeline does not
		// return here.
		finish();
	}
}
