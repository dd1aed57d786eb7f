/*
 * Lists the couple's dates and lets the user change them: the first day together, both partners'
 * birthdays and any further named memorial days. updateData rebuilds every row from
 * TMUser.getCurrent() and its couple info. It runs on create, after each successful save, after an
 * OK result from AddEditAnniversaryActivity and whenever the couple info observer fires. The three
 * fixed rows open date pickers through showDialog and onCreateDialog; each picker writes the new
 * date into the user or couple info and saves it with a callback that reports an error or
 * refreshes. Extra memorial rows and the add menu item open AddEditAnniversaryActivity for a
 * result.
 */
package com.ar.talrolor.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import br.com.dina.ui.widget.UIButton;
import br.com.dina.ui.widget.UITableView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ar.AppConfig;
import com.ar.Util;
import com.ar.talrolor.widget.FixedDatePickerDialog;
import com.ar.db.TMCoupleInfo;
import com.ar.db.TMDataSchema;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.galrono.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AnniversaryActivity extends BaseActivity 
			implements UIButton.ClickListener {

	/**
	 * Request code for AddEditAnniversaryActivity; onActivityResult refreshes only for this code
	 * with RESULT_OK.
	 */
	static final int ANNI_SETTING = 100;
	
	UIButton mBtnAnniversary;
	UIButton mBtnBirthday1;
	UIButton mBtnBirthday2;

	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; the anniversary one edits
	 * the first day, not a birthday.
	 */
	final int DIALOG_ID_BIRTHDAY_ME							=  0;
	final int DIALOG_ID_BIRTHDAY_PAIRED 					=  1;
	final int DIALOG_ID_BIRTHDAY_ANNIVERSARY				=  2;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
        setTheme(R.style.Theme_Styled);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(R.string.page_name_anniversary);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_anniversary);
		
		mBtnAnniversary = (UIButton) findViewById(R.id.uibutton_anniversary);
	       
		mBtnBirthday1 = (UIButton) findViewById(R.id.uibutton_birthday1);
	        
		mBtnBirthday2 = (UIButton) findViewById(R.id.uibutton_birthday2);
	        
		// All three fixed rows report to this activity's onClick, which tells them apart by
		// identity.
		mBtnAnniversary.addClickListener(this);
		mBtnBirthday1.addClickListener(this);
		mBtnBirthday2.addClickListener(this);	        
		

		// Rows are filled from the data already held before the sync starts; the sync callback
		// does nothing, so fresh data reaches the screen through the observer registered next.
		updateData();
        
		TMCoupleInfo.sync(mSyncCallback);
		TMUser.getCurrent().getCoupleInfo().registerObserver(new TMService.ITmDataChangeObserver<Integer, List<Map.Entry<String, Long>>>() {
			
			
			@Override
			public void onChange(Integer type, List<Map.Entry<String, Long>> data) {
				updateData();
			}
		});
	}
    
	
    private UITableView.ClickListener clickListenerAnniversary = new UITableView.ClickListener() {
    	@Override
    	public void onClick(int index) {
    		showDialog(DIALOG_ID_BIRTHDAY_ANNIVERSARY);
    	}
    };
    
    private UITableView.ClickListener clickListenerBirthday = new UITableView.ClickListener() {
		@Override
		public void onClick(int index) {
			switch (index) {
			case 0: 
				showDialog(DIALOG_ID_BIRTHDAY_ME);
				break;
          	case 1:		
          		showDialog(DIALOG_ID_BIRTHDAY_PAIRED);
				break;
			}
		}
    };
    

	/**
	 * Ignores every stage of the sync, failures included; the screen relies on the couple info
	 * observer for updates.
	 */
	TMService.ITmCallback<Boolean> mSyncCallback = new TMService.ITmCallback<Boolean>() {
    	
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public void onProgress(Long value) {
		}
		
		@Override
		public void onComplete(Boolean ret, String errorMessage) {
		}
	};
    
	/**
	 * Every item, handled or not, is reported as consumed by returning true.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.ID_MENU_ADD_ANNIVERSARY:
				// No extras are passed here, unlike the memorial-row clicks in onClick.
				startActivityForResult(new Intent(this, AddEditAnniversaryActivity.class), ANNI_SETTING);
				break;
		}
		return true;
	}		
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, R.id.ID_MENU_ADD_ANNIVERSARY, 0,
				R.string.anniversary_add_prompt).setIcon(R.drawable.navbar_icon_add)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}	
	
	private void updateData()
	 {

		TMUser me = TMUser.getCurrent();
		TMUser partner = me.getPairedUser();

		String anniversary_date = getAnniversaryday();
		// Without a first day, the row shows the generic label and hides its subtitle.
		if (anniversary_date == null || anniversary_date.length() == 0) {
			mBtnAnniversary.setTitleText(getString(R.string.anniversary_date));
			mBtnAnniversary.enableSubtitle(false);
			
		} else {
			mBtnAnniversary.setTitleText(anniversary_date);
			mBtnAnniversary.enableSubtitle(true);
		}


       
		// gender 2 is female
		int color = getResources().getColor((me.getGender()==TMUser.GENDER_FEMALE)?R.color.female:R.color.male);
		mBtnBirthday1.setTitleText(getBirthdayTitle(me));
		mBtnBirthday1.setTitleTextTypeFace(Typeface.defaultFromStyle(Typeface.NORMAL));
		mBtnBirthday1.setValueText(this.getBirthday(me));
		mBtnBirthday1.setValueColor(color);
        mBtnBirthday1.enableValue(true);

        // The partner's row mirrors the user's and is coloured by the partner's gender.
        color = getResources().getColor((partner.getGender()==TMUser.GENDER_FEMALE)?R.color.female:R.color.male);
		mBtnBirthday2.setTitleText(getBirthdayTitle(partner));
		mBtnBirthday2.setTitleTextTypeFace(Typeface.defaultFromStyle(Typeface.NORMAL));
        mBtnBirthday2.setValueText(getBirthday(partner));
        mBtnBirthday2.setValueColor(color);
        mBtnBirthday2.enableValue(true);

        
        TMCoupleInfo couples = TMUser.getCurrent().getCoupleInfo();
        
        List<Map.Entry<String, Long>> memorials = couples.getMemorialDay();
        
        
        

        ViewGroup parent = (ViewGroup)findViewById(R.id.new_anniversaries);
		// Old rows are cleared first, since updateData runs many times and would otherwise stack
		// duplicates.
		parent.removeAllViews();
        for (Map.Entry<String, Long> day : memorials) {
        	// The first day has its own fixed row, so it is left out here.
        	if (day.getKey().equals("first_day")) {
        		continue;
        	}
        
        	View child = LayoutInflater.from(this).inflate(R.layout.anniversary_item, parent, false);
        	UIButton button = (UIButton) child.findViewById(R.id.uibutton_anniversary);
        	button.setTitleText(day.getKey());
        	button.setSubtilteText(getDateString(day.getValue()));
        	// The key in the tag is how onClick finds which memorial day was tapped.
        	button.setTag(day.getKey());
        	button.addClickListener(this);
        	parent.addView(child);
        }
        
	}
	
    
    class BirthdayPicker implements DatePickerDialog.OnDateSetListener {
    	
		BirthdayPicker(TMUser user) {
			this.user = user;
		}
		
		TMUser user;
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
                				int dayOfMonth) {
        		
			// The Date constructor takes years since 1900 and a zero-based month, which matches
			// the picker's monthOfYear; e.g. 1990, 1, 15 gives 15 February 1990 at local midnight.
			user.setBirthday(new Date(year-1900, monthOfYear, dayOfMonth).getTime());
       		AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_CHANGE_BIRTHDAY, false);
       		// Saved with mSaveBirthdayCallback, which shows an alert or refreshes the rows.
       		user.save(mSaveBirthdayCallback);
		}                                
	}
	
    
    class AnniversaryPicker implements DatePickerDialog.OnDateSetListener {
    	
		AnniversaryPicker() {
		}
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
                				int dayOfMonth) {
        		
			TMCoupleInfo couple = TMUser.getCurrent().getCoupleInfo();
			// Stored under the "first_day" key that getAnniversaryday and updateData look for.
			couple.setMemorialDay("first_day", new Date(year-1900, monthOfYear, dayOfMonth).getTime());
       		AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_CHANGE_FIRST_DAY, false);
       		couple.save(mSaveAnniversaryCallback);
		}                                
	}
	
    
    /**
     * Returns the first day formatted with the device's date format, or null when the couple info
     * has no "first_day" entry; the key match is exact, unlike findValueFromKey.
     */
    String getAnniversaryday() {
    	
        String ret = null;
        
        List<Map.Entry<String, Long>> anniversary = TMUser.getCurrent().getCoupleInfo().getMemorialDay();
        java.text.DateFormat format = DateFormat.getDateFormat(this);
        
        for (Map.Entry<String, Long> entry : anniversary) {
        	if (entry.getKey().compareTo("first_day") == 0) {
        		ret = format.format(new Date(entry.getValue()));
        		break;
        	}
        }
        return ret;
    }
  
    
    String getDateString(long time) {
    	java.text.DateFormat format = DateFormat.getDateFormat(this);
    	return format.format(new Date(time));
    }
    
    
	/**
	 * Returns null for a null user or for a birthday that IS_VALID_BIRTHDAY rejects.
	 */
	String getBirthday(final TMUser user) {
		
		String ret = null;
				
		if (user != null) { 
		
			long day = user.getBirthday();
			if (TMUser.IS_VALID_BIRTHDAY(day))
			{
				java.text.DateFormat format = DateFormat.getDateFormat(this);
	
				ret = format.format(new Date(day));
			}
		}
		
		return ret;
	}
	
	
	/**
	 * A null user gives null; otherwise the nickname is placed into the whose_birthday format
	 * string.
	 */
	String getBirthdayTitle(final TMUser user) {		
		String ret = null;
		if (user != null) {
			ret = String.format(getString(R.string.whose_birthday), user.getNickName());
		}
		
		return ret;
	}

    
    /**
     * super.onComplete runs first for the base callback's own handling; a failure shows an alert
     * with the error message, and success refreshes the rows.
     */
    TMService.ITmCallback<Boolean> mSaveBirthdayCallback = new PairingUtil.MyTmCallback<Boolean>(this, "Saving the birthday...") {

		@Override
		public void onComplete(Boolean ret, String errorMessage) {
			super.onComplete(ret, errorMessage);
			
			if (!ret) {
				
				Util.displayErrorAlert(AnniversaryActivity.this, "Error to save the birthday", errorMessage);
			} else {
				updateData();
			}
		}
    	
    };
    
    /**
     * Same as mSaveBirthdayCallback, for the first day.
     */
    TMService.ITmCallback<Boolean> mSaveAnniversaryCallback = new PairingUtil.MyTmCallback<Boolean>(this, "Saving the anniversary...") {

		@Override
		public void onComplete(Boolean ret, String errorMessage) {
			super.onComplete(ret, errorMessage);
			
			if (!ret) {
				Util.displayErrorAlert(AnniversaryActivity.this, "Error to save the anniversary", errorMessage);
			} else {
				updateData();
			}
		}
    	
    };

	@Override
	public void onClick(View v) {
		// The fixed rows are matched by reference first; any other UIButton is a memorial-day row
		// from updateData, whose tag holds its key.
		if (mBtnAnniversary == v) {
			
			showDialog(DIALOG_ID_BIRTHDAY_ANNIVERSARY);
		} else if (mBtnBirthday1 == v) {
			
			showDialog(DIALOG_ID_BIRTHDAY_ME);
		} else if (mBtnBirthday2 == v) {
			
			showDialog(DIALOG_ID_BIRTHDAY_PAIRED);
		} else if (v instanceof UIButton) {
			UIButton btn = (UIButton) v;
			String key = (String) btn.getTag();
			// 0 when no entry matches the key.
			long value = findValueFromKey(key);
			Bundle bundle = new Bundle();
			bundle.putString(AddEditAnniversaryActivity.PARAM_ANNI_KEY, key);
			bundle.putLong(AddEditAnniversaryActivity.PARAM_ANNI_VALUE, value);
			Intent intent = new Intent(v.getContext(), AddEditAnniversaryActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, ANNI_SETTING);
		}

		
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		DatePickerDialog.OnDateSetListener l = null;
		TMUser me = TMUser.getCurrent();
		TMUser partner = me.getPairedUser();
		
		Calendar calendar = Calendar.getInstance();
		
        // The birthday default is 1 February 1990 (year 90 after 1900, zero-based month 1); the
        // anniversary default is now.
        final long birthdayDefault = new Date(90, 1, 1).getTime();
        final long birthdayCurMonth = calendar.getTimeInMillis();	
        
		long birthday;
		
        switch (id) {
        
			case DIALOG_ID_BIRTHDAY_ME:
				// MAX_BIRTHDAY_TIME marks a birthday that is not set, so the picker starts at the
				// default.
				if (me.getBirthday() != TMDataSchema.MAX_BIRTHDAY_TIME) {
					birthday = me.getBirthday();
				} else {
					birthday = birthdayDefault;
				}
				l = new BirthdayPicker(me);
			break;
			case DIALOG_ID_BIRTHDAY_PAIRED:				
				if (partner.getBirthday() != TMDataSchema.MAX_BIRTHDAY_TIME) {
					birthday = partner.getBirthday();
				} else {
					birthday = birthdayDefault;
				}
				l = new BirthdayPicker(partner);
			break;
			
			case DIALOG_ID_BIRTHDAY_ANNIVERSARY:
				if (TMUser.getCurrent().getCoupleInfo().hasFirstDay()) {
					birthday = TMUser.getCurrent().getCoupleInfo().getFirstDay();
				} else {
					birthday = birthdayCurMonth;
				}
				l = new AnniversaryPicker();
			break;
			// Unknown ids leave the listener null, so no dialog is built and null is returned.
			default:
				birthday = birthdayCurMonth;
        }

        calendar.setTime(new Date(birthday));
        
        FixedDatePickerDialog dialog = null;
        if (l != null) {
        	dialog = new FixedDatePickerDialog(calendar, this, l);
        }
        
		return dialog;
	}	
	
	/**
	 * Case-insensitive match on the key; the first hit wins, and 0 comes back when none matches.
	 */
	long findValueFromKey(String key) {
		List<Map.Entry<String, Long>> info = TMUser.getCurrent().getCoupleInfo().getMemorialDay();
		for (Map.Entry<String, Long> data : info) {
			if (data.getKey().equalsIgnoreCase(key)) {
				return data.getValue();
			}
		}
		return 0;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ANNI_SETTING
                && resultCode == RESULT_OK) {
			updateData();
        }
        // super is called for every result so BaseActivity can record the return for its passcode
        // check.
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// The couple info keeps one observer, the one onCreate set; it goes with this screen.
		TMUser me = TMUser.getCurrent();
		// Guards against a missing current user or couple info while clearing the observer.
		if (me != null && me.getCoupleInfo() != null) me.getCoupleInfo().registerObserver(null);
		super.onDestroy();
	}
}
