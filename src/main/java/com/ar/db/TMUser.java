/*
 * Represents one user of a two-person pairing and keeps the signed-in user in a process-wide cache
 * that is loaded from shared preferences and refreshed from the server. Login runs on a background
 * executor: it opens a Facebook session, logs in to Parse with that token, fills blank profile
 * fields on the Parse user and the pair object, merges the pair object's data into the cached user
 * and writes both users to local preferences. Locally, the "user1_*" keys hold the user whose isMe
 * flag is set and the "user2_*" keys hold the partner; on the server pair object, the slot is
 * chosen from the user ids. Changes that arrive from server data are reported to a single
 * registered observer on the main thread. The sync and save tasks read and write the pair object,
 * so the user must be paired for them to succeed.
 */
package com.ar.db;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Looper;

import com.ar.Util;
import com.ar.Util.Syncher;
import com.ar.Util.TMLogger;
import com.ar.db.TMService.AsyncTaskResult;
import com.ar.db.TMService.ITmCallback;
import com.ar.db.TMService.ITmDataChangeObserver;
import com.ar.db.TMService.TMServerAsyncTask;
import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.galrono.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class TMUser 
{
	/**
	 * Gender codes stored in the preferences and in the server "gender" fields. GENDER_UNKNOWN
	 * means "not set", so set() never overwrites a known gender with it.
	 */
	public static final int GENDER_UNKNOWN = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;
	
	private static String TAG = TMUser.class.getSimpleName();
	
	/**
	 * Parse object id of this user. An empty string means not yet known; update() and
	 * updatePairObjectIfNeed match this id against the pair object's user ids.
	 */
	protected String mId = "";
	protected String mFbId = "";
	protected String mNickName = "";
	protected String mFirstName = "";
	protected String mLastName = "";
	protected String mName = "";
	protected String mEmail = "";
	/**
	 * MAX_BIRTHDAY_TIME marks "no birthday"; IS_VALID_BIRTHDAY accepts only values below it.
	 */
	protected long mBirthday = TMDataSchema.MAX_BIRTHDAY_TIME;
	/**
	 * Local file path chosen through setProfilePicture that is waiting to be uploaded by save;
	 * null means no upload is pending. mProfilePicture holds the uploaded file name, relative to
	 * SD_FOLDER_PROFILE.
	 */
	protected String mNewProfilePicture = null;
	protected String mProfilePicture = null;
	/**
	 * Decides whether saveToLocal and clearLocal use the "user1_*" keys (true) or the "user2_*"
	 * keys (false).
	 */
	protected boolean isMe = false;
	protected int mGender = GENDER_UNKNOWN;
	
	/**
	 * getFromLocal, getFromServerData and setAll link the two users to each other and give both
	 * the same TMCoupleInfo instance.
	 */
	protected TMUser mPairedUser = null;
	protected TMCoupleInfo mCoupleInfo = null;
	
	protected GraphUser mFbUser = null;
	protected ParseUser mParseUser = null;
	
	/**
	 * Volatile because it may be set on any thread and is read inside runnables posted to the main
	 * looper. Only one observer is kept; registering a new one replaces the previous one.
	 */
	protected volatile ITmDataChangeObserver<String, TMUser> mObserver = null;
	
	
	public TMUser()
	{
	}
	
	/**
	 * mId stays empty until a Parse id is known. The cast gives null when the Graph user has no
	 * "email" property.
	 */
	public TMUser(GraphUser user)
	{
		this.mFbId = user.getId();
		this.mFirstName = user.getFirstName();
		this.mLastName = user.getLastName();
		this.mName = user.getName();
		this.mEmail = (String)user.getProperty("email");
		this.mFbUser = user;
	}
	
	/**
	 * Reads the "fb_id", "fb_name", "gender" and "email" keys that updateParseUserOnServerIfNeed
	 * fills from Facebook data.
	 */
	private TMUser(ParseUser parseUser)
	{
		this.mId = parseUser.getObjectId();
		this.mFbId = parseUser.getString("fb_id");
		this.mName = parseUser.getString("fb_name");
		this.mGender = parseUser.getInt("gender");
		this.mEmail = parseUser.getString("email");
		
		this.mParseUser = parseUser;
	}
	
	/**
	 * Creates an id-only placeholder; its other fields are filled later from the pair object or
	 * from the preferences.
	 */
	private TMUser(String userId)
	{
		this.mId = userId;
	}
	
	/**
	 * Returns false only when all three caches are present: a local user, a Parse current user
	 * with an object id, and a Facebook session that can be reopened from cache. In that case the
	 * login task takes the cached path and shows no Facebook dialog. Calling getCurrent here can
	 * load the user from the preferences as a side effect.
	 */
	public static boolean needLogin()
	{
		TMUser current = getCurrent();
		ParseUser parseUser = ParseUser.getCurrentUser();
		Session session = Session.openActiveSessionFromCache(TMService.sApplicationContext);
		
		boolean hasLoginCache = current != null && parseUser != null && parseUser.getObjectId() != null && session != null;
		
		TMLogger.LogD(TAG, "login cache - galrono user:" + (current != null));
		TMLogger.LogD(TAG, "login cache - parse user:" + (parseUser != null));
		TMLogger.LogD(TAG, "login cache - fb session:" + (session != null));
		
		return !hasLoginCache;
	}
	
	/**
	 * The activity and request code are handed to the Facebook session so it can show its login
	 * screen. The caller must pass the matching activity result to finishAuthentication.
	 */
	public static void loginFb(Activity act, int requestCode, ITmCallback<Boolean> callback)
	{
		LoginAsyncTask task = new LoginAsyncTask(TMService.sServerCommandExecutor2, callback);
		task.execute(act, requestCode);
	}
	
	/**
	 * Must be called from the activity's onActivityResult so that the active session can finish
	 * the login it started. Without it, the session callback may never reach a final state, and
	 * the login task waits until its five-minute limit.
	 */
	public static void finishAuthentication(Activity act, int requestCode,  int resultCode, Intent data)
	{
		Session session = Session.getActiveSession();
		if (session != null)
		{
			session.onActivityResult(act, requestCode, resultCode, data);
		}
	}
	
	public void registerObserver(ITmDataChangeObserver<String, TMUser> observer)
	{
		mObserver = observer;
	}
	
	/**
	 * Uses a strict comparison, so the default MAX_BIRTHDAY_TIME counts as unset. The value 0,
	 * which getFromLocal uses as its default, counts as valid.
	 */
	public static boolean IS_VALID_BIRTHDAY(long time)
	{
		return time < TMDataSchema.MAX_BIRTHDAY_TIME;
	}
	
	/**
	 * Merges org into this user. Strings and source objects are copied only when org's value is
	 * non-null and non-empty, so blank data never erases known data. For example, if mName is "A"
	 * and org.mName is "", mName stays "A". isMe is always copied. Nickname, birthday, picture and
	 * gender go through the *Inner setters, so the observer hears only about real changes. The
	 * paired user and the couple info are not touched here.
	 */
	private void set(TMUser org)
	{
		if (org != null)
		{
			isMe = org.isMe;
			mEmail = org.mEmail != null && org.mEmail.length() > 0 ?  org.mEmail : mEmail;
			mFbId = org.mFbId != null && org.mFbId.length() > 0 ? org.mFbId : mFbId;
			mFbUser = org.mFbUser != null ? org.mFbUser : mFbUser;
			mFirstName = org.mFirstName != null && org.mFirstName.length() > 0 ? org.mFirstName : mFirstName;
			mId = org.mId != null && org.mId.length() > 0 ? org.mId : mId;
			mLastName = org.mLastName != null && org.mLastName.length() > 0 ? org.mLastName : mLastName;
			mName = org.mName != null && org.mName.length() > 0 ? org.mName : mName;
			mParseUser = org.mParseUser != null ? org.mParseUser : mParseUser;
			
			if (IS_VALID_BIRTHDAY(org.mBirthday))
			{
				setBirthdayInner(org.mBirthday);
			}
			if (org.mNickName != null && org.mNickName.length() > 0)
			{
				setNickNameInner(org.mNickName);
			}
			if (org.mProfilePicture != null && org.mProfilePicture.length() > 0)
			{
				setProfilePictureInner(org.mProfilePicture);
			}
			if (org.mGender != GENDER_UNKNOWN)
			{
				setGenderInner(org.mGender);
			}
		}
	}
	
	/**
	 * Merges into the existing partner and couple objects, creating them if missing, instead of
	 * replacing them, so references held elsewhere keep seeing the new values.
	 */
	private void setAll(TMUser org)
	{
		if (org != null)
		{
			set(org);
			
			if (org.mPairedUser != null)
			{
				if (mPairedUser == null)
				{
					mPairedUser = new TMUser();
				}
				mPairedUser.set(org.mPairedUser);
				// Points the partner back at this merged object instead of at the object graph
				// that org came from.
				mPairedUser.mPairedUser = this;
			}
			if (org.mCoupleInfo != null)
			{
				if (mCoupleInfo == null)
				{
					mCoupleInfo = new TMCoupleInfo();
				}
				mCoupleInfo.set(org.mCoupleInfo);
				// Both users share the same TMCoupleInfo instance, so a change made through either
				// user is seen by both.
				mPairedUser.mCoupleInfo = mCoupleInfo;
			}
		}
	}
	
	/**
	 * Guards the lazy load and the replacement of sCurrentUser. updateCurrent holds it as well.
	 */
	static Object sLockUserUpdate = new Object();
	private static TMUser sCurrentUser = null;
	
	/**
	 * Picks the "user1_*" or "user2_*" keys by matching mId against the pair object's ids. If
	 * neither id matches, it logs an error, changes nothing and returns false. Each key that is
	 * present is applied through an *Inner setter. A failed picture download is only logged, and
	 * the method still returns true.
	 */
	protected boolean update(ParseObject pairObj)
	{
		boolean ret = true;
		
		String key_user_nickname = "";
		String key_user_birthday = "";
		String key_user_pic = "";
		String key_user_gender = "";
		
		String user1_id = pairObj.getString("user1_id");
		String user2_id = pairObj.getString("user2_id");
		
		if (this.mId.compareTo(user1_id) == 0)
		{
			key_user_nickname = "user1_nickname";
			key_user_birthday = "user1_birthday";
			key_user_gender = "user1_gender";
			key_user_pic = "user1_picture";
		}
		else if (this.mId.compareTo(user2_id) == 0)
		{
			key_user_nickname = "user2_nickname";
			key_user_birthday = "user2_birthday";
			key_user_gender = "user2_gender";
			key_user_pic = "user2_picture";
		}
		else
		{
			TMLogger.LogE(TAG, "Pair object not match!");
			return false;
		}
		
		if (pairObj.containsKey(key_user_nickname))
		{
			setNickNameInner(pairObj.getString(key_user_nickname));
		}
		
		if (pairObj.containsKey(key_user_birthday))
		{
			setBirthdayInner(pairObj.getLong(key_user_birthday));
		}
		
		if (pairObj.containsKey(key_user_gender))
		{
			setGenderInner(pairObj.getInt(key_user_gender));
		}
		
		if (pairObj.containsKey(key_user_pic))
		{
			String file_id = pairObj.getString(key_user_pic);
			// A missing picture becomes "". downloadProfilePicIfNotExisted ignores it, and
			// setProfilePictureInner then stores "", so getProfilePicture returns "".
			if (file_id == null)
			{
				file_id = "";
			}			
			TMLogger.LogD(TAG, String.format("Check profile picture for %s", getName()));			
			try
			{
				// The download runs before the name is stored, so if the download throws,
				// including when the name is rejected for pointing outside the folder,
				// mProfilePicture keeps its old value.
				downloadProfilePicIfNotExisted(file_id);
				setProfilePictureInner(file_id);
			}
			catch (Exception e)
			{
				TMLogger.LogD(TAG, e.toString());
			}
		}
		
		return ret;
	}

	//***************************************************************
	//getter
	//***************************************************************
	public static TMUser getCurrent()
	{
		// When no "user1_id" is stored, getFromLocal returns null and sCurrentUser stays null, so
		// every later call tries to load from the preferences again.
		synchronized(sLockUserUpdate)
		{
			if (sCurrentUser == null)
			{	
				sCurrentUser = getFromLocal();
			}
			return sCurrentUser;
		}
	}
	/**
	 * Holds both the class monitor and sLockUserUpdate, the same lock getCurrent takes, so the
	 * load and the merge cannot interleave.
	 */
	public static synchronized void updateCurrent(TMUser user)
	{
		synchronized(sLockUserUpdate)
		{
			// Java monitors are reentrant, so getCurrent can take sLockUserUpdate again here.
			// Loading the cached user first means server data is merged over the stored data
			// instead of replacing it.
			TMUser curr = getCurrent();
			if (curr == null)
			{
				curr = new TMUser();
				sCurrentUser = curr;
			}
			// setAll merges into the cached object, and saveToLocalAll then persists this user,
			// the partner and the couple info.
			curr.setAll(user);
			curr.saveToLocalAll();
		}
	}
	
	/**
	 * A looser check than needLogin: it ignores the Facebook session and the Parse object id.
	 */
	public static boolean isLoggedIn()
	{
		TMLogger.LogD(TAG, ParseUser.getCurrentUser() == null ? "null parse user" : "");
		TMLogger.LogD(TAG, getCurrent() == null ? "null tm user" : "");
		return ParseUser.getCurrentUser() != null && getCurrent() != null;
	}
	
	public String getId()
	{
		return mId;
	}
	
	public String getFbId()
	{
		return mFbId;
	}
	
	/**
	 * Sets the field directly without notifying the observer; save() sends it to the server.
	 * setGender and setBirthday work the same way.
	 */
	public void setNickName(String nickName)
	{
		mNickName = nickName;
	}
	
	public String getNickName()
	{
		// Falls back to the full name when the nickname is null or empty.
		return (mNickName != null && mNickName.length() > 0) ? mNickName : mName;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public int getGender()
	{
		return mGender;
	}
	
	public void setGender(int gender)
	{
		mGender = gender;
	}
	
	public void setBirthday(long time) {
		mBirthday = time;
	}
	
	public long getBirthday() {
		return mBirthday;
	}
	
	public boolean isMe()
	{
		return isMe;
	}
	
	public void setProfilePicture(String filename)
	{
		// Only records the pending file. getProfilePicture keeps returning the old picture until
		// save has uploaded the new one.
		mNewProfilePicture = filename;
	}
	
	public String getProfilePicture()
	{
		// Example: the stored name "a.jpg" gives SD_FOLDER_PROFILE followed by "a.jpg". With no
		// picture the result is "".
		return (mProfilePicture != null && mProfilePicture.length() > 0) ? String.format("%s%s", TMDataConfig.SD_FOLDER_PROFILE, mProfilePicture) : "";
	}
	
	public String getProfilePictureUriForImageLoader()
	{
		// Builds the same path as getProfilePicture, wrapped in the file scheme that the image
		// loader expects.
		return (mProfilePicture != null && mProfilePicture.length() > 0) ? Scheme.FILE.wrap(String.format("%s%s", TMDataConfig.SD_FOLDER_PROFILE, mProfilePicture)) : "";
	}
	
	public String toString()
	{
		return Util.dumpObject(this);
	}
	
	private void setNickNameInner(String nickName)
	{
		// Normalizing null to "" lets the comparison below run, and makes a cleared nickname count
		// as a change only when one was set before.
		if (nickName == null)
			nickName = "";
		
		if (mNickName.compareTo(nickName) != 0)
		{
			mNickName = nickName;
			
			// The Handler is bound to the main looper, so the observer runs on the main thread
			// even when update() is called from a background task. The runnable passes this
			// object, so the observer reads the values current when it runs, not those current
			// when it was posted.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(
				new Runnable()
				{
					public void run()
					{
						if (mObserver != null)
						{
							mObserver.onChange("nickname", TMUser.this);
						}
					}
				}
			);
		}
	}
	
	private void setBirthdayInner(long time)
	{
		// Notifies only on a real change, in the same way as setNickNameInner, with the key
		// "birthday".
		if (mBirthday != time)
		{
			mBirthday = time;
			
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(
				new Runnable()
				{
					public void run()
					{
						if (mObserver != null)
						{
							mObserver.onChange("birthday", TMUser.this);
						}
					}
				}
			);
		}
	}
	
	private void setGenderInner(int gender)
	{
		// Notifies only on a real change, with the key "gender".
		if (mGender != gender)
		{
			mGender = gender;
			
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(
				new Runnable()
				{
					public void run()
					{
						if (mObserver != null)
						{
							mObserver.onChange("gender", TMUser.this);
						}
					}
				}
			);
		}
	}
	
	private void setProfilePictureInner(String filename)
	{
		// A null current name always counts as a change. The key "profile_picture" is then posted
		// to the observer on the main thread.
		if (mProfilePicture == null || mProfilePicture.compareTo(filename) != 0)
		{
			mProfilePicture = filename;
			
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(
				new Runnable()
				{
					public void run()
					{
						if (mObserver != null)
						{
							mObserver.onChange("profile_picture", TMUser.this);
						}
					}
				}
			);
		}
	}
	
	public TMUser getPairedUser()
	{
		return mPairedUser;
	}
	
	public TMCoupleInfo getCoupleInfo()
	{
		return mCoupleInfo;
	}
	
	//set
	public void save(ITmCallback<Boolean> callback)
	{
		// SaveAsyncTask is an inner class, so the task reads and writes this instance's fields,
		// which need not be the cached current user.
		SaveAsyncTask task = new SaveAsyncTask(TMService.sServerCommandExecutor2, callback);
		task.execute();
	}
	
	public static boolean needAutoSync()
	{
		long lastTime = TMService.sDBPreferences.getLong("user_last_sync_time", 0);
		// True when more than one hour (3,600,000 ms) lies between now and the last stamp, in
		// either direction. If no sync has ever been stamped, lastTime is 0, so the result is
		// true.
		return Math.abs(new Date().getTime() - lastTime) > 60 * 60 * 1000;
	}
	
	/**
	 * Called only after a successful sync, so a failed sync leaves needAutoSync returning true.
	 */
	private static void stampSyncTime()
	{
		Editor editor = TMService.sDBPreferences.edit();   
		editor.putLong("user_last_sync_time", new Date().getTime());
		editor.commit();
	}
	
	public static void sync(ITmCallback<Boolean> callback)
	{
		SyncAsyncTask task = new SyncAsyncTask(TMService.sServerCommandExecutor2, callback);
		task.execute();
	}
	
	/**
	 * Returns an id-only placeholder partner taken from the "pairedUser" field and linked back to
	 * me, or null when that field is null or empty. The login task fills in its details from the
	 * pair object.
	 */
	static TMUser parsePairedUser(ParseUser parseUser, TMUser me)
	{
		TMUser pairedUser = null;		
		String partnerId = parseUser.getString("pairedUser");
		
		if (partnerId != null && partnerId.length() > 0)
		{
			pairedUser = new TMUser(partnerId);
			pairedUser.mPairedUser = me;
		}
		
		return pairedUser;
	}
	
	/**
	 * Removes the partner's stored keys through clearLocal; the partner's isMe is false, so those
	 * are the "user2_*" keys. It also clears the couple info, then drops both references.
	 */
	void clearCoupleData()
	{
		if (mCoupleInfo != null)
		{
			mCoupleInfo.clearLocal();
			mCoupleInfo = null;
		}
		if (mPairedUser != null)
		{
			mPairedUser.clearLocal();
			mPairedUser = null;
		}
	}
	
	void clearLocal()
	{
		// Uses the same slot rule as saveToLocal, so a user removes only the keys it wrote.
		String key_user_id = isMe ? "user1_id" : "user2_id";
		String key_user_fbid = isMe ? "user1_fbid" : "user2_fbid";
		String key_user_name = isMe ? "user1_name" : "user2_name";
		String key_user_nickname = isMe ? "user1_nickname" : "user2_nickname";
		String key_user_birthday = isMe ? "user1_birthday" : "user2_birthday";
		String key_user_pic = isMe ? "user1_picture" : "user2_picture";
		String key_user_gender = isMe ? "user1_gender" : "user2_gender";
		
		Editor editor = TMService.sProfilePreferences.edit();   
		editor.remove(key_user_id);
		editor.remove(key_user_fbid);
		editor.remove(key_user_name);
		editor.remove(key_user_nickname);
		editor.remove(key_user_birthday);
		editor.remove(key_user_pic);
		editor.remove(key_user_gender);
		
		editor.commit();
	}
	
	private void saveToLocalAll()
	{
		// Each object writes its own slot, so the partner's false isMe keeps it from overwriting
		// this user's "user1_*" keys.
		saveToLocal();
		if (mPairedUser != null)
		{
			mPairedUser.saveToLocal();
		}
		if (mCoupleInfo != null)
		{
			mCoupleInfo.saveToLocal();
		}
	}

	private void saveToLocal()
	{
		String key_user_id = isMe ? "user1_id" : "user2_id";
		String key_user_fbid = isMe ? "user1_fbid" : "user2_fbid";
		String key_user_name = isMe ? "user1_name" : "user2_name";
		String key_user_nickname = isMe ? "user1_nickname" : "user2_nickname";
		String key_user_birthday = isMe ? "user1_birthday" : "user2_birthday";
		String key_user_pic = isMe ? "user1_picture" : "user2_picture";
		String key_user_gender = isMe ? "user1_gender" : "user2_gender";
		String key_user_email = isMe ? "user1_email" : "user2_email";
		
		Editor editor = TMService.sProfilePreferences.edit();   
		editor.putString(key_user_id, mId);
		editor.putString(key_user_fbid, mFbId);
		editor.putString(key_user_name, mName);
		editor.putString(key_user_nickname, mNickName);
		editor.putLong(key_user_birthday, mBirthday);
		editor.putString(key_user_pic, mProfilePicture);
		editor.putInt(key_user_gender, mGender);
		editor.putString(key_user_email, mEmail);
		
		// commit writes synchronously and returns only after the preferences are stored.
		editor.commit();
	}

	/**
	 * Builds both users from the pair object, links them to each other, gives them one shared
	 * TMCoupleInfo, and returns the user whose id equals meId with isMe set. It returns null when
	 * pairObj is null or when neither id matches. A missing birthday keeps the MAX_BIRTHDAY_TIME
	 * default, and a missing gender becomes GENDER_UNKNOWN.
	 */
	protected static TMUser getFromServerData(String meId, ParseObject pairObj)
	{
		TMUser me = null;
		if (pairObj != null)
		{
			TMUser user1 = new TMUser();
			TMUser user2 = new TMUser();
			
			user1.mId = pairObj.getString("user1_id");		
			user1.mFbId = pairObj.getString("user1_fbid");
			user1.mName = pairObj.getString("user1_name");
			user1.mNickName = pairObj.getString("user1_nickname");
			user1.mBirthday = pairObj.containsKey("user1_birthday") ? pairObj.getLong("user1_birthday") : user1.mBirthday;
			user1.mProfilePicture = pairObj.getString("user1_picture");
			user1.mGender = pairObj.containsKey("user1_gender") ? pairObj.getInt("user1_gender") : GENDER_UNKNOWN;
			
			user2.mId = pairObj.getString("user2_id");
			user2.mFbId = pairObj.getString("user2_fbid");
			user2.mName = pairObj.getString("user2_name");
			user2.mNickName = pairObj.getString("user2_nickname");
			user2.mBirthday = pairObj.containsKey("user2_birthday") ? pairObj.getLong("user2_birthday") : user2.mBirthday;
			user2.mProfilePicture = pairObj.getString("user2_picture");
			user2.mGender = pairObj.containsKey("user2_gender") ? pairObj.getInt("user2_gender") : GENDER_UNKNOWN;
			
			// A slot with an empty id is dropped, so the other user gets a null partner.
			if (user1.mId == null || user1.mId.length() == 0)
			{
				user1 = null;
			}
			
			if (user2.mId == null || user2.mId.length() == 0)
			{
				user2 = null;
			}
			
			String id = pairObj.getObjectId();
			String anniversaryDay = pairObj.getString("anniversary_day");
			int status = pairObj.getInt("status");
			
			TMCoupleInfo coupleInfo = new TMCoupleInfo(id, anniversaryDay, status);
			// Couple info is kept only when the pair object has an object id.
			if (coupleInfo.getId() == null || coupleInfo.getId().length() == 0)
			{
				coupleInfo = null;
			}
			
			if (user1 != null)
			{
				user1.mPairedUser = user2;
				user1.mCoupleInfo = coupleInfo;
				
				if (meId.compareTo(user1.mId) == 0)
				{
					user1.isMe = true;
					me = user1;
				}
			}
			
			if (user2 != null)
			{
				user2.mPairedUser = user1;
				user2.mCoupleInfo = coupleInfo;
				
				if (meId.compareTo(user2.mId) == 0)
				{
					user2.isMe = true;
					me = user2;
				}
			}
		}
		return me;
	}
	
	/**
	 * Returns null when no "user1_id" key exists, or when it holds "". Otherwise it builds me from
	 * the "user1_*" keys with isMe set and the partner from the "user2_*" keys, or no partner when
	 * "user2_id" is empty. Both get the couple info from TMCoupleInfo.getFromLocal. A missing
	 * birthday is read as 0 here, not as MAX_BIRTHDAY_TIME.
	 */
	private static TMUser getFromLocal()
	{
		TMLogger.LogD(TAG, "TMUser.getFromLocal()");
		TMUser me = null;
		
		if (!TMService.sProfilePreferences.contains("user1_id"))
		{
			return me;
		}
		
		String user1_id = TMService.sProfilePreferences.getString("user1_id", "");
		String user1_fbid = TMService.sProfilePreferences.getString("user1_fbid", "");
		String user1_name = TMService.sProfilePreferences.getString("user1_name", "");
		String user1_nickname = TMService.sProfilePreferences.getString("user1_nickname", "");
		String user1_pic = TMService.sProfilePreferences.getString("user1_picture", "");
		long user1_birthday = TMService.sProfilePreferences.getLong("user1_birthday", 0);
		int user1_gender = TMService.sProfilePreferences.getInt("user1_gender", GENDER_UNKNOWN);
		String user1_email = TMService.sProfilePreferences.getString("user1_email", "");
		
		String user2_id = TMService.sProfilePreferences.getString("user2_id", "");				
		String user2_fbid = TMService.sProfilePreferences.getString("user2_fbid", "");
		String user2_name = TMService.sProfilePreferences.getString("user2_name", "");
		String user2_nickname = TMService.sProfilePreferences.getString("user2_nickname", "");
		String user2_pic = TMService.sProfilePreferences.getString("user2_picture", "");
		long user2_birthday = TMService.sProfilePreferences.getLong("user2_birthday", 0);
		int user2_gender = TMService.sProfilePreferences.getInt("user2_gender", GENDER_UNKNOWN);
		String user2_email = TMService.sProfilePreferences.getString("user2_email", "");
		
		TMCoupleInfo coupleInfo = TMCoupleInfo.getFromLocal();	

		me = null;
		TMUser partner = null;
		
		if (user1_id.length() != 0)
		{
			me = new TMUser(user1_id);
			me.mFbId = user1_fbid;
			me.mName = user1_name;
			me.mNickName = user1_nickname;
			me.mProfilePicture = user1_pic;
			me.mBirthday = user1_birthday;
			me.isMe = true;
			me.mGender = user1_gender;
			me.mEmail = user1_email;
		}

		if (user2_id.length() != 0)
		{
			partner = new TMUser(user2_id);
			partner.mFbId = user2_fbid;
			partner.mName = user2_name;
			partner.mNickName = user2_nickname;
			partner.mProfilePicture = user2_pic;
			partner.mBirthday = user2_birthday;
			partner.mGender = user2_gender;
			partner.mEmail = user2_email;
		}
		
		if (me != null)
		{
			me.mPairedUser = partner;
			me.mCoupleInfo = coupleInfo;
		}
		if (partner != null)
		{
			partner.mPairedUser = me;
			partner.mCoupleInfo = coupleInfo;
		}
		
		return me;
	}
	
	static void downloadProfilePicIfNotExisted(String file_id) throws Exception
	{
		// A null or empty name does nothing and does not throw.
		if (file_id != null && file_id.length() > 0)
		{
			String targetPath = String.format("%s%s", TMDataConfig.SD_FOLDER_PROFILE, file_id);
			File f = new File(targetPath);
			// Rejects names that resolve outside the profile folder, such as "../x", before any
			// file is written.
			if (!isInsideFolder(new File(TMDataConfig.SD_FOLDER_PROFILE), f))
			{
				throw new IllegalArgumentException("Invalid profile picture name: " + file_id);
			}
			// Downloads only when no file with that name exists yet, so an existing local file is
			// reused as is.
			if (!f.exists())
			{
				TMService.downloadFileFromS3("tm-profilepicture", file_id, targetPath);
			}
		}
	}
	
	private static boolean isInsideFolder(File folder, File f) throws java.io.IOException
	{
		// getCanonicalPath resolves ".." and may throw IOException. Example: the folder
		// /sd/profile and the file /sd/profile/../x give /sd/x, which does not start with
		// "/sd/profile/" and so fails the check.
		String basePath = folder.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
		{
			// The trailing separator keeps a sibling folder with the same prefix, such as
			// /sd/profile2, from passing.
			basePath = basePath + File.separator;
		}
		return f.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Takes two parameters: the Activity and an Integer request code, in the order loginFb passes
	 * them.
	 */
	private static class LoginAsyncTask extends TMServerAsyncTask<Object, Long>
	{
		ITmCallback<Boolean> mCallback = null;
		
		LoginAsyncTask(ExecutorService exe, ITmCallback<Boolean> callback)
		{
			super(exe);
			mCallback = callback;
		}

		@Override
		protected void onPreExecute()
		{
			mCallback.onPreExecute();			
		}
		
		/**
		 * Blocks the background thread until the Facebook session reaches a final state. The
		 * fields are volatile because the callback thread writes them and the task thread reads
		 * them after the wait.
		 */
		private class FacebookSessionCallbackImp implements StatusCallback
		{
			Syncher sync = new Syncher();
			
			volatile Session mSession = null;
			volatile SessionState mState = null;
			volatile Exception mException = null;

			@Override
			public void call(Session session, SessionState state, Exception exception)
			{
				TMLogger.LogD(TAG, "callback state:" + session.getState().name());
		
				mSession = session;
				mState = state;
				mException = exception;
				
				TMLogger.LogD(TAG, "fblogin AccessToken available:" + (mSession.getAccessToken() != null));
				TMLogger.LogD(TAG, "fblogin ExpirationDate" + mSession.getExpirationDate());
				
				if (mException != null)
				{
					TMLogger.LogD(TAG, "Exception:" +  mException.toString());
					//must unblock the waiting sync
					sync.setReadyAndnotify();
				}
				else if (mSession.isOpened())
				{
					sync.setReadyAndnotify();
				}
				else if (mSession.getState() == SessionState.CLOSED_LOGIN_FAILED || mSession.getState() == SessionState.CLOSED)
				{
					sync.setReadyAndnotify();
				}
			}
			
			/**
			 * login treats a false result as a timeout.
			 */
			public boolean waitForComplete(long milli)
			{
				return sync.waitForReady(milli);
			}
		}
		
		/**
		 * Stores either the error's exception or the user. The callers read the fields after
		 * executeAndWait returns.
		 */
		private class FacebookRequestMeImp implements GraphUserCallback
		{
			volatile GraphUser mGraphUser = null;
			volatile Exception mException = null;

			@Override
			public void onCompleted(GraphUser user, Response response)
			{
				if (response.getError() != null)
				{
					mException = response.getError().getException();
					TMLogger.LogD(TAG, "Exception:" +  mException.toString());
				}
				else
				{
					mGraphUser = user;
					TMLogger.LogD(TAG, "fblogin newMeRequest finish");
					
					TMLogger.LogD(TAG, "fblogin facebook id" + mGraphUser.getId());
				}
			}
		}
		
		private class ParseLoginCallbackImp implements LogInCallback
		{
			Syncher sync = new Syncher();
			
			ParseUser mLoginUser = null;
			ParseException mLoginErr = null;
			
			@Override
			public void done(ParseUser user, ParseException err)
			{
				mLoginUser = user;
				mLoginErr = err;
				
				sync.setReadyAndnotify();
			}
			
			public boolean waitForComplete(long milli)
			{
				return sync.waitForReady(milli);
			}
		}
		
		/**
		 * Runs the full login. It returns a map from GraphUser.class and ParseUser.class to the
		 * logged-in objects. On failure it returns null and puts an error message on ret.
		 */
		private Map<Class, Object> login(Activity act, AsyncTaskResult ret, int requestCode)
		{
			Map<Class, Object> retObjs = null;
		
			//login to facebook
			List<String> perm = new ArrayList<String>();
			perm.add("public_profile");
			perm.add("user_friends");
			// The "email" permission makes the Graph user's "email" property available to the
			// constructor and to the different-user check.
			perm.add("email");
			
			FacebookSessionCallbackImp fbSessionCallback = new FacebookSessionCallbackImp();
			
			TMLogger.LogD(TAG, "fblogin openActiveSession");

			Session session = FbHelper.openActiveSession(act, true, perm, fbSessionCallback, requestCode);
			
			TMLogger.LogD(TAG, session == null ? "no fb session" : "got fb session");
			
			// 5 * 60 * 1000 = 300,000 ms, the time the user has to finish the Facebook dialog.
			boolean result = fbSessionCallback.waitForComplete(5 * 60 * 1000);

			TMLogger.LogD(TAG, "fblogin openActiveSession finish");
			
			//request facebook information
			if (!result)
			{
				TMLogger.LogD(TAG, "failed to login: request timeout");
				ret.setErrorMessage(TMService.sApplicationContext.getString(R.string.login_request_timeout));				
			}
			else if (fbSessionCallback.mException != null)
			{
				ret.setErrorMessage(fbSessionCallback.mException.toString());
			}	
			else if (Session.getActiveSession() != null && Session.getActiveSession().isOpened())
			{
				TMLogger.LogD(TAG, "newMeRequest:");

				FacebookRequestMeImp fbRequestMeCallback = new FacebookRequestMeImp();
				
				// executeAndWait blocks this background thread until the request finishes.
				Request.newMeRequest(Session.getActiveSession(), fbRequestMeCallback).executeAndWait();
				
				if (fbRequestMeCallback.mGraphUser == null)
				{					
					ret.setErrorMessage("Failed to get graph user");
				}
				else
				{
					TMLogger.LogD(TAG, "fblogin user id" + fbRequestMeCallback.mGraphUser.getId());
					TMLogger.LogD(TAG, "fblogin AccessToken available:" + (Session.getActiveSession().getAccessToken() != null));
					TMLogger.LogD(TAG, "fblogin ExpirationDate" + Session.getActiveSession().getExpirationDate());
					
					//login to parse
					ParseLoginCallbackImp loginCallback = new ParseLoginCallbackImp();
					
					//use facebook id for login
					ParseFacebookUtils.logIn(fbRequestMeCallback.mGraphUser.getId(), 
							Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate(), loginCallback);
					
					// 2 * 60 * 1000 = 120,000 ms for the Parse login.
					result = loginCallback.waitForComplete(2 * 60 * 1000);
					
					//login done, parse result
					if (!result)
					{
						TMLogger.LogD(TAG, "failed to login: request timeout");
						ret.setErrorMessage(TMService.sApplicationContext.getString(R.string.login_request_timeout));
					}
					else if (loginCallback.mLoginErr != null || loginCallback.mLoginUser == null)
					{
						String errMsg = String.format("failed to login: %s", loginCallback.mLoginErr);
						TMLogger.LogD(TAG, errMsg);
						ret.setErrorMessage(errMsg);
					}		
					else if (loginCallback.mLoginUser.getObjectId() == null)
					{
						TMLogger.LogD(TAG, "No object id");
						ret.setErrorMessage(TMService.sApplicationContext.getString(R.string.server_down));
					}
					else
					{
						TMLogger.LogD(TAG, "User logged in through Facebook!");

						if (loginCallback.mLoginUser.isNew()) 
						{
							//new user
							TMLogger.LogD(TAG, "New user!");
						} 
						TMLogger.LogD(TAG, String.format("User Id: %s", loginCallback.mLoginUser.getObjectId()));
						
						// Fills blank Parse fields here. doInBackgroundInner calls it again later,
						// and that second call saves only if some field is still blank.
						updateParseUserOnServerIfNeed(loginCallback.mLoginUser, fbRequestMeCallback.mGraphUser);
						
						retObjs = new HashMap<Class, Object>();
						retObjs.put(GraphUser.class, fbRequestMeCallback.mGraphUser);
						retObjs.put(ParseUser.class, loginCallback.mLoginUser);
					}
				}
			}
			else
			{
				ret.setErrorMessage("Failed to get session");				
			}
			
			return retObjs;
		}

		/**
		 * Used when needLogin is false. It refreshes the cached Parse user from the server, then
		 * asks for the Graph user with the cached active session, so no login dialog is shown. If
		 * the fetch fails, the Graph request is skipped and null is returned.
		 */
		private Map<Class, Object> loginByCacheAndFetchData(AsyncTaskResult ret)
		{
			Map<Class, Object> retObjs = null;
			
			ParseUser parseUser = ParseUser.getCurrentUser();
			
			try
			{
				parseUser.fetch();
			}
			catch(ParseException e1)
			{
				TMLogger.LogD(TAG, e1.toString());
				ret.setErrorMessage(e1.toString());
			}
			
			if (ret.isSucceed())
			{
				TMLogger.LogD(TAG, "newMeRequest:");

				FacebookRequestMeImp fbRequestMeCallback = new FacebookRequestMeImp();
				
				Request.newMeRequest(Session.getActiveSession(), fbRequestMeCallback).executeAndWait();
				
				if (fbRequestMeCallback.mException != null)
				{
					ret.setErrorMessage(fbRequestMeCallback.mException.toString());
				}
				else if (fbRequestMeCallback.mGraphUser == null)
				{					
					ret.setErrorMessage("Failed to request me and get graph user");
				}
				else
				{
					retObjs = new HashMap<Class, Object>();
					retObjs.put(GraphUser.class, fbRequestMeCallback.mGraphUser);
					retObjs.put(ParseUser.class, parseUser);
				}
			}
	
			return retObjs;
		}
		
		/**
		 * Fills only blank fields on the Parse user and never overwrites existing values. The
		 * Graph gender "male" maps to 1 and "female" to 2; any other value is ignored. A failed
		 * save is only logged, so login continues.
		 */
		private void updateParseUserOnServerIfNeed(ParseUser parseUser, GraphUser graphUser)
		{
			Boolean shouldSave = false;
			
			String key_fb_id = "fb_id";
			String parseFbId = parseUser.containsKey(key_fb_id) ? parseUser.getString(key_fb_id) : null;
			String graphFbId = graphUser.getId();
			if ((parseFbId == null || parseFbId.length() == 0) && graphFbId != null && graphFbId.length() > 0)
			{
				parseUser.put(key_fb_id, graphFbId);
				shouldSave = true;
			}
			
			
			String key_fb_name = "fb_name";
			String parseFbName = parseUser.containsKey(key_fb_name) ? parseUser.getString(key_fb_name) : null;
			String graphFbName = graphUser.getName();
			if ((parseFbName == null || parseFbName.length() == 0) && graphFbName != null && graphFbName.length() > 0)
			{
				parseUser.put(key_fb_name, graphFbName);
				shouldSave = true;
			}
			

			String key_email = "email";
			String parseEmail = parseUser.containsKey(key_email) ? parseUser.getString(key_email) : null;
			String graphEmail = (String)graphUser.getProperty("email");
			if ((parseEmail == null || parseEmail.length() == 0) && graphEmail != null && graphEmail.length() > 0)
			{
				parseUser.put(key_email, graphEmail);
				shouldSave = true;
			}

			
			String key_gender = "gender";
			int parseGender = parseUser.containsKey(key_gender) ? parseUser.getInt(key_gender) : GENDER_UNKNOWN;
			String graphGender = (String)graphUser.getProperty("gender");
			if (parseGender == GENDER_UNKNOWN && graphGender != null && (graphGender.compareTo("male") == 0 || graphGender.compareTo("female") == 0))
			{
				parseGender = graphGender.compareTo("male") == 0 ? GENDER_MALE : graphGender.compareTo("female") == 0 ? GENDER_FEMALE : GENDER_UNKNOWN;
				parseUser.put(key_gender, parseGender);
				shouldSave = true;
			}
			
			if (shouldSave)
			{
				try
				{
					TMLogger.LogD(TAG, "saving parse");
					parseUser.save();
				}
				catch (ParseException e1)
				{
					TMLogger.LogD(TAG, e1.getMessage());
				}
				TMLogger.LogD(TAG, "finish saving parse");
			}
		}
		
		/**
		 * Fills this user's blank name, Facebook id and gender slots on the pair object. The slot
		 * is chosen by matching the Parse object id; if neither id matches, it returns with no
		 * change. The gender comes from the Parse user when that is set. Otherwise it is taken as
		 * the opposite of the partner's gender. For example, if the partner is 1 (male) and
		 * neither source gives this user's gender, 2 is stored.
		 */
		private void updatePairObjectIfNeed(ParseUser parseUser, ParseObject pairObj)
		{
			String user1_id = pairObj.getString("user1_id");
			String user2_id = pairObj.getString("user2_id");
						
			String key_name = null;
			String key_fbid = null;
			String key_gender = null;
			String partner_key_gender = null;
			
			if (parseUser.getObjectId().compareTo(user1_id) == 0)
			{						
				key_name = "user1_name";
				key_gender = "user1_gender";
				partner_key_gender = "user2_gender";
				key_fbid = "user1_fbid";
			}
			else if (parseUser.getObjectId().compareTo(user2_id) == 0)
			{
				key_name = "user2_name";
				key_gender = "user2_gender";
				partner_key_gender = "user1_gender";
				key_fbid = "user2_fbid";
			}
			else
			{
				return;
			}
						
			boolean needUpdate = false;
			
			String pair_cur_name = pairObj.containsKey(key_name) ? pairObj.getString(key_name) : null;					
			String parse_cur_name = parseUser.containsKey("fb_name") ? parseUser.getString("fb_name") : null;
			
			if ((pair_cur_name == null || pair_cur_name.length() == 0) && parse_cur_name != null && parse_cur_name.length() > 0)
			{
				pairObj.put(key_name, parse_cur_name);
				needUpdate = true;
				TMLogger.LogD(TAG, "need to update my name on pair");
			}
			
			String pair_cur_fbid = pairObj.containsKey(key_fbid) ? pairObj.getString(key_fbid) : null;					
			String parse_cur_fbid = parseUser.containsKey("fb_id") ? parseUser.getString("fb_id") : null;
			
			if ((pair_cur_fbid == null || pair_cur_fbid.length() == 0) && parse_cur_fbid != null && parse_cur_fbid.length() > 0)
			{
				pairObj.put(key_fbid, parse_cur_fbid);
				needUpdate = true;
				TMLogger.LogD(TAG, "need to update my fbid on pair");
			}

			
			int pair_cur_gender = pairObj.containsKey(key_gender) ? pairObj.getInt(key_gender) : GENDER_UNKNOWN;
			int pair_cur_partner_gender = pairObj.containsKey(partner_key_gender) ? pairObj.getInt(partner_key_gender) : GENDER_UNKNOWN;
			int parse_cur_gender = parseUser.containsKey("gender") ? parseUser.getInt("gender") : GENDER_UNKNOWN;
			
			if (pair_cur_gender == GENDER_UNKNOWN && parse_cur_gender != GENDER_UNKNOWN)
			{
				pairObj.put(key_gender, parse_cur_gender);
				needUpdate = true;
				TMLogger.LogD(TAG, "need to update my gender on pair");
			}
			else if (pair_cur_gender == GENDER_UNKNOWN && pair_cur_partner_gender != GENDER_UNKNOWN)
			{
				switch (pair_cur_partner_gender)
				{
				case GENDER_MALE:
					pairObj.put(key_gender, GENDER_FEMALE);
					break;
				case GENDER_FEMALE:
					pairObj.put(key_gender, GENDER_MALE);
					break;
					
				}
				needUpdate = true;
				TMLogger.LogD(TAG, "need to update my gender on pair");
			}

			
			if (needUpdate)
			{
				TMLogger.LogD(TAG, "Need to update pair table cause it has empty name: start");
				
				try
				{
					// A failed save is only logged. The in-memory fields put above stay set, so
					// getFromServerData still sees them.
					pairObj.save();
				}
				catch (ParseException e1)
				{
					TMLogger.LogD(TAG, "Failed to update pair table:" + e1.toString());
				}

				TMLogger.LogD(TAG, "Need to update pair table cause it has empty name: done");
			}
		}
		
		@Override
		protected AsyncTaskResult doInBackgroundInner(Object... params)
		{
			TMLogger.LogD(TAG, "LoginAsyncTask::doInBackground()");
			TMLogger.LogD(TAG, String.format("Thread: %d %s", Thread.currentThread().getId(), Thread.currentThread().getName()));
			
			AsyncTaskResult ret = new AsyncTaskResult();
			Activity act = (Activity)params[0];
			int requestCode = (Integer)params[1];
			
			Map<Class, Object> loginData = null;
			
			if (needLogin())
			{
				TMLogger.LogD(TAG, "login all");
				loginData = login(act, ret, requestCode);
			}
			else
			{
				TMLogger.LogD(TAG, "login from cache");
				loginData = loginByCacheAndFetchData(ret);
			}

			//update data, save all infomration to tmuser
			if (!ret.isSucceed())
			{
				TMLogger.LogD(TAG, "Failed to login:" + ret.getErrorMessage());
			}
			else
			{
				ParseUser parseUser = (ParseUser)loginData.get(ParseUser.class);
				GraphUser graphUser = (GraphUser)loginData.get(GraphUser.class);
				
				if (parseUser != null && graphUser != null)
				{
					TMUser prevTMUser = TMUser.getCurrent();
					
					// A different Parse id means another account signed in while a local user is
					// stored. The login is refused so the stored data is not mixed with the new
					// account's data.
					if (prevTMUser != null && prevTMUser.getId().compareTo(parseUser.getObjectId()) != 0)
					{
						final String errorMessage;
						
						String prevEmail = prevTMUser.mEmail;
						String currEmail = (String)graphUser.getProperty("email");
						
						// The message names the two emails when both are known, and the two
						// Facebook ids otherwise.
						if (prevEmail == null || prevEmail.isEmpty() || currEmail == null || currEmail.isEmpty())
						{
							errorMessage = String.format(TMService.sApplicationContext.getString(R.string.error_login_diffrent_user), prevTMUser.getFbId(), graphUser.getId());
						}
						else
						{
							errorMessage = String.format(TMService.sApplicationContext.getString(R.string.error_login_diffrent_user), prevEmail, currEmail);
						}
						
						ret.setErrorMessage(errorMessage);
						
						// Logout and session clearing are posted to the main looper. ret already
						// holds an error, so the branch below saves nothing.
						Handler handler = new Handler(TMService.sApplicationContext.getMainLooper());
						handler.post(
							new Runnable()
							{
								public void run()
								{
									ParseUser.logOut();
									Session session = Session.openActiveSessionFromCache(TMService.sApplicationContext);
									session.closeAndClearTokenInformation();
								}
							}
						);
					}
					
					if (!ret.isSucceed())
					{
						TMLogger.LogD(TAG, ret.getErrorMessage());
					}
					else
					{
						updateParseUserOnServerIfNeed(parseUser, graphUser);
						
						TMUser me = new TMUser(parseUser);
						// The Graph id replaces whatever the Parse "fb_id" held, which may be
						// blank.
						me.mFbId = graphUser.getId();
						me.isMe = true;
						me.mPairedUser = parsePairedUser(parseUser, me);
						
						if (me.mPairedUser != null)
						{
							try
							{
								// fetchIfNeeded loads the "pair_obj" pointer only if it is not yet
								// loaded. updatePairObjectIfNeed runs before getFromServerData, so
								// the merged user already includes the fields it just filled.
								ParseObject pairObj = parseUser.getParseObject("pair_obj").fetchIfNeeded();
								updatePairObjectIfNeed(parseUser, pairObj);							
								// If getFromServerData returns null, setAll does nothing.
								me.setAll(getFromServerData(me.mId, pairObj));
							}
							catch (ParseException e1)
							{
								TMLogger.LogD(TAG, e1.toString());
								// This error makes the callback report failure, but updateCurrent
								// below still runs with the data taken from the Parse user.
								ret.setErrorMessage(e1.toString());
							}
							TMLogger.LogD(TAG, "get pair infomration end");
						}
						
						// Merges into the cached user, then reads it back, so the log shows the
						// merged values.
						TMUser.updateCurrent(me);
						
						me = TMUser.getCurrent();
						TMLogger.LogD(TAG, String.format("name: %s, nickName: %s, birthday: %d, gender: %d, user_id: %s, fb_id: %s, email: %s", me.getName(), me.getNickName(), me.getBirthday(), me.getGender(), me.getId(), me.getFbId(), me.mEmail));
						
						//reg push
						AsyncTaskResult retPushReg = new AsyncTaskResult();
						TMPush.subscribePush(retPushReg);
						if (!retPushReg.isSucceed())
						{
							TMLogger.LogE(TAG, "failed to reg push");
						}
						
						TMLogger.LogD(TAG, "End of login");
					}
				}
				else
				{
					ret.setErrorMessage("user information not available");
				}
			}
			
			return ret;
		}

		@Override
		protected void onProgressUpdate(Long... progresses)
		{
			mCallback.onProgress(progresses[0]);			
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result)
		{
			mCallback.onComplete(result.isSucceed(), result.getErrorMessage());			
		}
	}
	
	private static class SyncAsyncTask extends TMServerAsyncTask<Void, Long>
	{
		ITmCallback<Boolean> mCallback = null;
		
		SyncAsyncTask(ExecutorService exe, ITmCallback<Boolean> callback)
		{
			super(exe);
			mCallback = callback;
		}

		@Override
		protected void onPreExecute()
		{
			mCallback.onPreExecute();			
		}

		@Override
		protected AsyncTaskResult doInBackgroundInner(Void... params)
		{
			AsyncTaskResult ret = new AsyncTaskResult();
			TMLogger.LogD(TAG, "SyncAsyncTask:: doInBackground");
			
			if (TMUser.getCurrent().mCoupleInfo == null)
			{
				ret.setErrorMessage("This user is not paired.");
			}
			else
			{
				String pairObjId = TMUser.getCurrent().mCoupleInfo.getId();
				if (pairObjId == null || pairObjId.length() == 0)
				{
					ret.setErrorMessage("This user is not paired.");
				}
				else
				{
					ParseQuery<ParseObject> pairQuery = new ParseQuery<ParseObject>(TMDataSchema.PAIR_TABLE_NAME);
					
					ParseObject pairObj = null;				
					try
					{
						// A fetch by object id; an error or a missing object leaves ret failed.
						pairObj = pairQuery.get(pairObjId);
					}
					catch (ParseException e1)
					{
						TMLogger.LogD(TAG, e1.toString());
						ret.setErrorMessage(e1.toString());
					}
	
					TMLogger.LogD(TAG, "Finish of get pair obj from server");
					
					if (ret.isSucceed())
					{
						TMUser me = TMUser.getCurrent();
						TMUser partner = me.getPairedUser();
						TMCoupleInfo couple = me.getCoupleInfo();
						// These calls run on the background thread; the *Inner setters post
						// observer notifications to the main thread.
						me.update(pairObj);
						partner.update(pairObj);
						couple.update(pairObj);							
						
						// Each object writes its own preference slot, chosen by isMe.
						me.saveToLocal();
						partner.saveToLocal();
						couple.saveToLocal();
						
						stampSyncTime();
					}
				}
			}

			return ret;
		}

		@Override
		protected void onProgressUpdate(Long... progresses)
		{
			mCallback.onProgress(progresses[0]);			
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result)
		{
			mCallback.onComplete(result.isSucceed(), result.getErrorMessage());			
		}
	}

	/**
	 * Bound to the TMUser whose save() created it.
	 */
	private class SaveAsyncTask extends TMServerAsyncTask<Void, Long>
	{
		ITmCallback<Boolean> mCallback = null;
		
		SaveAsyncTask(ExecutorService exe, ITmCallback<Boolean> callback)
		{
			super(exe);
			mCallback = callback;
		}

		@Override
		protected void onPreExecute()
		{
			mCallback.onPreExecute();			
		}

		@Override
		protected AsyncTaskResult doInBackgroundInner(Void... params)
		{
			AsyncTaskResult ret = new AsyncTaskResult();
			TMLogger.LogD(TAG, "SaveAsyncTask:: doInBackground");
			
			if (TMUser.this.mCoupleInfo == null)
			{
				ret.setErrorMessage("This user is not paired");
			}
			else
			{
				// The new picture is uploaded before the old one is deleted. If the upload throws,
				// the old picture and the pending mNewProfilePicture both stay, so a later save
				// can retry. The old one is deleted only after the server save below succeeds.
				String oldProfilePicture = null;
				if (TMUser.this.mNewProfilePicture != null)
				{
					try
					{
						// 40 * 1000 = 40,000 ms is passed as the upload limit. The returned name
						// becomes mProfilePicture and is sent in the pair object below.
						String filename = TMService.uploadImageToS3(TMUser.this.mNewProfilePicture, TMDataConfig.SD_FOLDER_PROFILE, "tm-profilepicture", 40 * 1000);
						TMLogger.LogD(TAG, String.format("upload done: %s", filename));
						
						oldProfilePicture = TMUser.this.mProfilePicture;
						TMUser.this.mNewProfilePicture = null;
						TMUser.this.mProfilePicture = filename;
					}
					catch(Exception e1)
					{
						TMLogger.LogD(TAG, e1.toString());
						ret.setErrorMessage(e1.toString());
					}
					
					TMLogger.LogD(TAG, "Finish of handling profile picture");
				}

				if (ret.isSucceed())
				{
					ParseUser parseUser = ParseUser.getCurrentUser();
					
					// The Parse user's gender is written only when this object is the signed-in
					// user.
					if (TMUser.this.isMe())
					{
						parseUser.put("gender", TMUser.this.mGender);
					}
					
					if (TMUser.this.getPairedUser() != null)
					{
						// The slot is chosen by string order of the two ids: the smaller id is
						// user1. For example, with "abc" and "abd", "abc" takes the "user1_*"
						// keys.
						boolean isThisUserSmaller = TMUser.this.mId.compareTo(TMUser.this.getPairedUser().mId) < 0;
						
						String key_user_id = isThisUserSmaller ? "user1_id" : "user2_id";				
						String key_user_nickname = isThisUserSmaller ? "user1_nickname" : "user2_nickname";
						String key_user_birthday = isThisUserSmaller ? "user1_birthday" : "user2_birthday";
						String key_user_pic = isThisUserSmaller ? "user1_picture" : "user2_picture";
						String key_user_gender = isThisUserSmaller ? "user1_gender" : "user2_gender";
						
						// createWithoutData refers to the pair object by id without fetching it,
						// so only the fields put below are sent. Attaching it to the Parse user
						// lets the single save call write both.
						ParseObject pairObject = ParseObject.createWithoutData(TMDataSchema.PAIR_TABLE_NAME, TMUser.this.mCoupleInfo.getId());
						pairObject.put(key_user_id, TMUser.this.mId);
						pairObject.put(key_user_nickname, TMUser.this.mNickName);
						pairObject.put(key_user_birthday, TMUser.this.mBirthday);
						// A missing picture is sent as "".
						pairObject.put(key_user_pic, TMUser.this.mProfilePicture != null ? TMUser.this.mProfilePicture : "");
						pairObject.put(key_user_gender, TMUser.this.mGender);
						
						parseUser.put("pair_obj", pairObject);
					}
					
					try
					{
						parseUser.save();
					}
					catch (ParseException e1)
					{
						TMLogger.LogD(TAG, e1.toString());
						ret.setErrorMessage(e1.toString());
					}
					
					TMLogger.LogD(TAG, "Finish of handling basic profile data to server");
					
					if (ret.isSucceed())
					{
						// Local preferences are written only after the server save succeeds.
						TMUser.this.saveToLocal();
						
						TMLogger.LogD(TAG, "Finish of handling basic profile data in local");
						
						if (oldProfilePicture != null && oldProfilePicture.length() > 0)
						{
							try
							{
								TMService.deleteFileOnS3("tm-profilepicture", oldProfilePicture);
								TMLogger.LogD(TAG, String.format("delete done: %s", oldProfilePicture));
							}
							catch(Exception e1)
							{
								// A failed delete is only logged, and the save still counts as
								// successful.
								TMLogger.LogD(TAG, e1.toString());
							}
						}
					}
				}
			}
			
			return ret;
		}

		@Override
		protected void onProgressUpdate(Long... progresses)
		{
			mCallback.onProgress(progresses[0]);			
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result)
		{
			mCallback.onComplete(result.isSucceed(), result.getErrorMessage());			
		}
	}
}
