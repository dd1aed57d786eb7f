/*
 * Runs a four-digit passcode pad that either checks a stored passcode or sets a new one. The
 * intent extra chooses the mode through parsePadType, and mType then drives the hint texts and
 * what process does once four digits are in. Setting a passcode takes two rounds: the first entry
 * is kept in mPrevPasscode, the second must match it before it is saved through Passcode. A
 * correct or newly saved passcode increments the Passcode counter and closes the pad, and onStop
 * may decrement it again. The digit arrays, count and mode are shared by the click listener and
 * the process methods.
 */
package com.ar.talrolor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ar.db.Passcode;
import com.ar.db.TMUser;
import com.galrono.R;

public class PadLockActivity extends BaseActivity{
	public static final String INTENT_PAD_TYPE = "pad_type";
	public static final String INTENT_SET_PASSWORD = "set_password";
	public static final String INTENT_VERIFY_PASSWORD = "verify_password"; 
	public static final String CLEAR_PASSWORD = "clear_password";
	public static int TYPE_NEW_PASSCODE = 0;
	public static int TYPE_NEW_AND_VERIFY_PASSCODE = 1;
	public static int TYPE_NEW_AND_SET_PASSCODE = 2;
	public static int TYPE_CHANGE_PASSCODE = 2;
	public static int TYPE_CHANGE_VERIFY_PASSCODE = 3;
	public static int TYPE_VERIFY_PASSCODE = 4;
	
	// Normal flow: TYPE_NEW_PASSCODE -> TYPE_NEW_AND_VERIFY_PASSCODE -> TYPE_NEW_AND_SET_PASSCODE
	// 				TYPE_VERIFY_PASSCODE -> exit
	private int[] mPwArray = new int[4];
	/**
	 * mPwArray holds the entered digits, -1 for an empty slot; mPwButtonArray holds the four
	 * display cells, which show '*' per digit; mPwCount counts the filled slots, from 0 to 4.
	 */
	private Button[] mPwButtonArray = new Button[4];
	private Button mDelete;
	private int mPwCount;
	private int mType;
	/**
	 * Holds the first entry while the user re-enters it in new-passcode mode; verify mode also
	 * reuses it for the string it checks.
	 */
	private String mPrevPasscode = "";
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.Theme_Sherlock_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_padlock);
		// parsePadType must run before setupComponents, which picks the hint text from mType.
		parsePadType();
		setupComponents();
		
	}
	
	@Override
	protected boolean needCheckPasscode() {
		return false;
	}

	public void parsePadType() {
		Intent intent = getIntent();
		String padType = intent.getStringExtra(INTENT_PAD_TYPE);
		// A missing extra or set_password starts the new-passcode flow; verify_password and any
		// other value open verify mode.
		if(padType == null) {
			mType = TYPE_NEW_PASSCODE;
		}
		else if(padType.equals(INTENT_SET_PASSWORD)) {
			mType = TYPE_NEW_PASSCODE;
		}
		else if(padType.equals(INTENT_VERIFY_PASSWORD)) {
			mType = TYPE_VERIFY_PASSCODE;
		}
		else {
			mType = TYPE_VERIFY_PASSCODE;
		}
	}
	
	public void setupComponents() {
		Button p1 = (Button)findViewById(R.id.password_1);
		Button p2 = (Button)findViewById(R.id.password_2);
		Button p3 = (Button)findViewById(R.id.password_3);
		Button p4 = (Button)findViewById(R.id.password_4);
		
		mPwArray[0] = -1;
		mPwArray[1] = -1;
		mPwArray[2] = -1;
		mPwArray[3] = -1;
		
		mPwButtonArray[0] = p1;
		mPwButtonArray[1] = p2;
		mPwButtonArray[2] = p3;
		mPwButtonArray[3] = p4;
		
		Button number1 = (Button)findViewById(R.id.password_btn_1);
		Button number2 = (Button)findViewById(R.id.password_btn_2);
		Button number3 = (Button)findViewById(R.id.password_btn_3);
		Button number4 = (Button)findViewById(R.id.password_btn_4);
		Button number5 = (Button)findViewById(R.id.password_btn_5);
		Button number6 = (Button)findViewById(R.id.password_btn_6);
		Button number7 = (Button)findViewById(R.id.password_btn_7);
		Button number8 = (Button)findViewById(R.id.password_btn_8);
		Button number9 = (Button)findViewById(R.id.password_btn_9);
		Button number0 = (Button)findViewById(R.id.password_btn_0);
		
		number1.setOnClickListener(mClickListener);
		number2.setOnClickListener(mClickListener);
		number3.setOnClickListener(mClickListener);
		number4.setOnClickListener(mClickListener);
		number5.setOnClickListener(mClickListener);
		number6.setOnClickListener(mClickListener);
		number7.setOnClickListener(mClickListener);
		number8.setOnClickListener(mClickListener);
		number9.setOnClickListener(mClickListener);
		number0.setOnClickListener(mClickListener);
		
		mDelete = (Button)findViewById(R.id.password_btn_delete);
		mDelete.setOnClickListener(mClickListener);
		
		TextView hint = (TextView)findViewById(R.id.input_hint);
		if(mType == TYPE_VERIFY_PASSCODE){
			hint.setText(R.string.verify_passcode_title);
		}else if(mType == TYPE_NEW_PASSCODE){
			hint.setText(R.string.new_passcode_title);
		}
		
		// change color
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.padlock_layout);
		TMUser me = TMUser.getCurrent();
		// Falls back to male_color when there is no current user; otherwise the colour follows the
		// user's gender.
		int color = getResources().getColor(R.color.male_color);
		if(me != null) {
			int res = me.getGender() == TMUser.GENDER_FEMALE ? R.color.female : R.color.male;
			color = this.getResources().getColor(res);
		}
		layout.setBackgroundColor(color);
		p1.setTextColor(color);
		p2.setTextColor(color);
		p3.setTextColor(color);
		p4.setTextColor(color);
		number1.setTextColor(color);
		number2.setTextColor(color);
		number3.setTextColor(color);
		number4.setTextColor(color);
		number5.setTextColor(color);
		number6.setTextColor(color);
		number7.setTextColor(color);
		number8.setTextColor(color);
		number9.setTextColor(color);
		number0.setTextColor(color);
		mDelete.setTextColor(color);
		
	}
	
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Delete removes the last digit only if there is one; digit taps are ignored once four
			// are entered.
			if(mDelete.equals(v)) {
				if(mPwCount > 0) {
					int index = mPwCount-1;
					mPwButtonArray[index].setText("");
					mPwArray[index] = -1;
					mPwCount--;
				}
			}
			else if(mPwCount < 4) {
				// Each digit button must carry its digit as a String tag, so a tag of "7" gives 7;
				// a tag that is not a number would throw here.
				int num = Integer.parseInt((String) v.getTag());
				mPwCount++;
				int index = mPwCount-1;
				mPwButtonArray[index].setText("*");
				mPwArray[index] = num;
				
				// process runs only on the fourth digit, so all four slots then hold digits and
				// none holds -1.
				if(mPwCount == 4) {
					// complete pass code
					// process passcode
					process();
					
				}
			}
		}
		
	};
	
	public void process() {
		if(mType == TYPE_VERIFY_PASSCODE) {
			verifyPasscode();
		}
		else if(mType == TYPE_NEW_PASSCODE) {
			enterAndVerifyPasscode();
		}
		else if(mType == TYPE_NEW_AND_VERIFY_PASSCODE) {
			secondVerifyPasscode();
		}
	}
	
	public void verifyPasscode() {
		mPrevPasscode="";
		// Digits are joined as decimal text, so entries 1, 2, 3, 4 give "1234".
		for(int i=0; i<mPwArray.length; i++){
			mPrevPasscode+=mPwArray[i];
		}
		if(Passcode.verifyPasscode(mPrevPasscode)  ) {
			// On a match the Passcode counter is incremented before the pad closes without an
			// animation.
			Passcode.increment();
			finish();
	        overridePendingTransition(0, 0);
		}
		else {
			// clear
			clearPasscode();
			showWrongPasscode();
		}
	}
	@Override
	protected void onStop() {
		// Decrements in verify mode unless Passcode reports it has not been checked yet, and
		// always after a new passcode was set.
		if (this.mType == TYPE_VERIFY_PASSCODE&& !Passcode.notCheckedYet()) {
			Passcode.decrement();
		}
		if (this.mType == TYPE_NEW_AND_SET_PASSCODE) {
			Passcode.decrement();
		}
		super.onStop();
	}
	public void showWrongPasscode() {
		TextView hint = (TextView)findViewById(R.id.input_hint);
		hint.setText(R.string.new_verify_wrong_passcode_title);
		hint = (TextView)findViewById(R.id.input_hint_2);
		hint.setText(R.string.new_verify_wrong_passcode_hint);
		mType = TYPE_VERIFY_PASSCODE;
		mPrevPasscode = "";
	}
	public void enterAndVerifyPasscode() {
        if(mType == TYPE_NEW_PASSCODE) {
        	mType = TYPE_NEW_AND_VERIFY_PASSCODE;
        	TextView hint = (TextView)findViewById(R.id.input_hint);
        	hint.setText(R.string.new_verify_passcode_hint);
        	hint = (TextView)findViewById(R.id.input_hint_2);
        	hint.setText("");
        	// save previous passcode.
        	mPrevPasscode = "";
    		// The first entry is stored before clearPasscode wipes the digits for the confirmation
    		// round.
    		for(int i=0; i<mPwArray.length; i++){
    			mPrevPasscode+=mPwArray[i];
    		}
    		clearPasscode();
        	
        }
    }
	public void secondVerifyPasscode() {
        String passcode = "";
		for(int i=0; i<mPwArray.length; i++){
			passcode+=mPwArray[i];
		}
        // A match saves the first entry, sets the state that onStop decrements for, increments the
        // counter and closes the pad; a mismatch clears the digits and restarts from the first
        // entry.
        if( passcode.equals(mPrevPasscode)) {
        	mType = TYPE_NEW_AND_SET_PASSCODE;
        	savePasscode();
			Passcode.increment();
			finish();
			overridePendingTransition(0, 0);
        }
        else {
			clearPasscode();
        	resetToNewPasscode();
        }
    }
	public void resetToNewPasscode() {
		TextView hint = (TextView)findViewById(R.id.input_hint);
    	hint.setText(R.string.new_passcode_title);
    	hint = (TextView)findViewById(R.id.input_hint_2);
    	hint.setText(R.string.new_verify_wrong_passcode_hint);
		mType = TYPE_NEW_PASSCODE;
		mPrevPasscode = "";
	}
	public void savePasscode() {
    	Passcode.setPasscode(mPrevPasscode);
    }  
	public void clearPasscode() {
		for (int i = 0; i < mPwArray.length; i++) {
			mPwArray[i] = -1;
		}
		for (int i = 0; i < mPwButtonArray.length; i++) {
			if (mPwButtonArray[i] != null) {
				mPwButtonArray[i].setText("");
			}
		}
		mPwCount = 0;
	}
	@Override
	public void onBackPressed() {
		// In verify mode, back opens the home screen and closes the pad instead of returning to
		// the screen underneath.
		if (this.mType == TYPE_VERIFY_PASSCODE) {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			this.finish();
		} else {
			super.onBackPressed();
		}
	}
}
