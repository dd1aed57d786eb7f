/*
 * Keeps an app passcode as the Util.md5 result of the entered text, stored in shared preferences
 * and cached in a static field, along with a counter of how many checks are in effect.
 */
package com.ar.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.ar.Util;
import com.ar.Util.TMLogger;

public class Passcode {
	final static String PREF_NAME = "APP_PREFERENCE";
	final static String KEY_PASSCODE = "PASSCODE";
	private static String TAG = Passcode.class.getSimpleName();
	/**
	 * Loaded once at class initialisation, so TMService.sApplicationContext must be set before
	 * Passcode is first used.
	 */
	private static String sPasscode = getPasscodeFromPreference();
	private static int sPasscodeCheckedNumber = 0;
	
	private static String getPasscodeFromPreference() {
		String result = "";
		SharedPreferences settings = null;
		if (0 == 0) {
			// App preference
			settings = TMService.sApplicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);	
		}
		
		if (settings != null) {
			result = settings.getString(KEY_PASSCODE, "");
		}
		
		return result;		
	}
	
	private static boolean setPasscodeToPreference(String aPasscode) {
		boolean result = false;
		SharedPreferences settings = null;
		if (0 == 0) {
			// App preference
			settings = TMService.sApplicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);	
		}
		
		if (settings  != null) {
			SharedPreferences.Editor editor = settings .edit();			
			editor.putString(KEY_PASSCODE, aPasscode);
			editor.apply();
			result = true;
		}
		
		return result;
	}
	
	public static boolean hasPasscode() {
		TMLogger.LogD(TAG, "hasPasscode");
        return (sPasscode != null && sPasscode.length() > 0);
	}
	
	public static boolean setPasscode(String aPasscode) {		
		String encodedPasscode = Util.md5(aPasscode);
		// The cache is updated only when the preference write was queued. Because apply() writes
		// asynchronously, true means the value reached the editor, not that it reached disk.
		if (encodedPasscode != null && setPasscodeToPreference(encodedPasscode) == true) {
			sPasscode = encodedPasscode;
			return true;
		}
		
		return false;
	}
	
	public static boolean resetPasscode() {
		if (setPasscodeToPreference("") == true) {
			sPasscode = "";
			return true;
		}
		
		return false;
	}
	
	public static boolean verifyPasscode(String aNewPasscode) {
		// Compares the hash of the entered text with the cached hash, never with the raw text.
		return (sPasscode != null && sPasscode.compareTo(Util.md5(aNewPasscode)) == 0);
	}
	
	public static void increment() {
		++sPasscodeCheckedNumber;
	}
	
	public static void decrement() {
		// The count never drops below zero, so extra decrements after a reset have no effect.
		if (sPasscodeCheckedNumber > 0)
			--sPasscodeCheckedNumber;
	}
	
	public static void resetRefCount() {
		sPasscodeCheckedNumber = 0;
	}
	
	public static boolean notCheckedYet() {
		return sPasscodeCheckedNumber <= 0;
	}
}
