/*
 * Subscribes this device to push notifications, unsubscribes it, and turns incoming push Intents
 * into app objects and notification text. Subscription tries GCM first: it registers with GCM and
 * reports the ID to the registerGcm Parse cloud function. Only if that fails does it subscribe the
 * user to a Parse push channel built by formatPushChannels. An incoming push carries its JSON in
 * the "com.parse.Data" extra, which is read into a category, a TMInvitation, event ContentValues
 * or a TMComment, and the format methods build titles and texts from these according to Config's
 * show-detail setting. GCMPushManager, ParsePushManager and Config all keep their state in the one
 * SharedPreferences file PREF_NAME, and each needs TMService.sApplicationContext to be set before
 * use.
 */
package com.ar.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.ar.Util;
import com.ar.Util.TMLogger;
import com.ar.talrolor.ui.LoadingActivity;
import com.ar.db.TMService.AsyncTaskResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.galrono.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TMPush {
	/**
	 * GCM registration keys, the Parse subscribe version and Config's four settings all share this
	 * file, so key names must stay distinct across the three.
	 */
	static final String PREF_NAME = "PUSH_PREFERENCE";
	/**
	 * Holds the Util.getAppVersion string from the last Parse channel subscription;
	 * needToReSubScibePush compares against it and cleanSubscribeAppVersion removes it.
	 */
	static final String LAST_SUBSCRIBE_PUSH_VERSION = "LAST_SUBSCRIBE_PUSH_VERSION";
	
	/**
	 * Returned by parsePushCategory when the Intent has no readable push JSON; it falls inside
	 * none of the three ranges.
	 */
	public final static int PUSH_CATEGORY_NONE = 0;
	
	/**
	 * Each group's BEGIN and END values are exclusive bounds for the isXxxPush checks, not
	 * categories in their own right: event pushes are 11 to 18, so 11, 12 and 13 qualify while 10
	 * and 19 do not.
	 */
	public final static int PUSH_CATEGORY_EVENT_BEGIN = 10;
	public final static int PUSH_CATEGORY_EVENT_ADD = 11;
	public final static int PUSH_CATEGORY_EVENT_DELETE = 12;
	public final static int PUSH_CATEGORY_EVENT_MODIFY = 13;
	public final static int PUSH_CATEGORY_EVENT_END = 19;
	
	/**
	 * Pair pushes are checked as 21 to 28, so INVITE through UNPAIR (21 to 25) all fall inside.
	 */
	public final static int PUSH_CATEGORY_PAIR_BEGIN = 20;
	public final static int PUSH_CATEGORY_PAIR_INVITE = 21;
	public final static int PUSH_CATEGORY_PAIR_CANCEL = 22;
	public final static int PUSH_CATEGORY_PAIR_ACCEPT = 23;
	public final static int PUSH_CATEGORY_PAIR_REJECT = 24;
	public final static int PUSH_CATEGORY_PAIR_UNPAIR = 25;
	public final static int PUSH_CATEGORY_PAIR_END = 29;
	
	/**
	 * Comment pushes are checked as 31 to 38, so COMMENT (31) is the only defined value in range.
	 */
	public final static int PUSH_CATEGORY_COMMENT_BEGIN = 30;
	public final static int PUSH_CATEGORY_COMMENT = 31;
	public final static int PUSH_CATEGORY_COMMENT_END = 39;
	

	
	
	/**
	 * Read as an int from the push JSON by parsePushCategory.
	 */
	static final String PUSH_CATEGORY_KEY = "category";

	
	private static String TAG = TMPush.class.getSimpleName();

	
	
	//////////////////////////
	////////public methods///////
	/////////////////////////////
	
	public static void subscribePush(AsyncTaskResult ret){
		// Each provider gets its own result, so both error messages are kept and can be joined
		// when neither provider succeeds.
		AsyncTaskResult retGcm = new AsyncTaskResult();
		AsyncTaskResult retParse = new AsyncTaskResult();

		//先尝试绑定到GMC,如果失败，再尝试绑定到Parse
		GCMPushManager.getDefaultManager().subscribePush(TMService.sApplicationContext, retGcm);
		// Parse is tried only when the GCM result reports failure, so a GCM success leaves the
		// Parse channel untouched.
		if(!retGcm.isSucceed()){
			ParsePushManager.getDefaultManager().subscribePush(TMService.sApplicationContext, retParse);
		}
		
		// The caller's result gets an error only when both providers failed, joined by a newline
		// such as "Error :timeout\nNo current user"; otherwise ret is left as passed in.
		if(!retGcm.isSucceed() && !retParse.isSucceed()){
			ret.setErrorMessage(retGcm.getErrorMessage() + "\n" + retParse.getErrorMessage());
		}
	}

	/**
	 * Both providers are torn down whichever one subscribed. The GCM side also clears its stored
	 * IDs, and the Parse side changes nothing when there is no current user.
	 */
	public static void unsubscribePush(){
		GCMPushManager.getDefaultManager().unsubscribePush(TMService.sApplicationContext);
		ParsePushManager.getDefaultManager().unsubscribePush();
	}
	
	public static boolean isPairPush(int category){
		// The bounds are strict, so 20 gives false, 21 gives true and 29 gives false.
		if(PUSH_CATEGORY_PAIR_BEGIN < category &&
			category < PUSH_CATEGORY_PAIR_END){
			return true;
		}
		else{
			return false;
		}
	}
	
	public static boolean isEventPush(int category){
		if(PUSH_CATEGORY_EVENT_BEGIN < category &&
			category < PUSH_CATEGORY_EVENT_END){
			return true;
		}
		else{
			return false;
		}
	}
	
	public static boolean isCommentPush(int category){
		if(PUSH_CATEGORY_COMMENT_BEGIN < category &&
			category < PUSH_CATEGORY_COMMENT_END){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * The intent must be non-null because getAction is called on it outside the try. A missing
	 * "com.parse.Data" extra, malformed JSON or a missing "category" key all give
	 * PUSH_CATEGORY_NONE, because the JSONException is caught here.
	 */
	public static int parsePushCategory(Intent intent){
		int type = PUSH_CATEGORY_NONE;
		String action = intent.getAction();
		try{
			JSONObject json = getPushJSON(intent);
			if(json != null){
				type = json.getInt(PUSH_CATEGORY_KEY);
				TMLogger.LogD(TAG, "got action " + action
	                    + " JSON: " + json.toString());
			}
		}catch(JSONException e){
			e.printStackTrace();
			TMLogger.LogD(TAG, e.getMessage());
		}
		return type;
	}
	
	/**
	 * Every pair push gets the app name as its title; the intent is not read.
	 */
	public static String formatPairPushTitle(Context context, Intent intent){
		return context.getString(R.string.app_name);
	}
	
	public static String formatPairPushInformation(Context context, Intent intent){
		final TMInvitation inv = getInvitationPush(intent);
		// The category is parsed from the same JSON a second time. A null invitation means the
		// payload has no push JSON or lacks one of the keys getInvitationPush requires.
		int category = parsePushCategory(intent);
		
		String text = "";
		// INVITE and CANCEL name the sender and ACCEPT and REJECT name the recipient. UNPAIR takes
		// the name from the current user's paired user, not from the payload. Any other category,
		// or a payload without the invitation the category names, gives "".
		if (inv == null && category != TMPush.PUSH_CATEGORY_PAIR_UNPAIR) return text;
		switch(category){
		case TMPush.PUSH_CATEGORY_PAIR_INVITE:
			text = String.format(context.getString(R.string.pair_invite),
							inv.getFrom().getName());
			break;
		case TMPush.PUSH_CATEGORY_PAIR_CANCEL:
			text = String.format(context.getString(R.string.pair_cancel),
					inv.getFrom().getName());
			break;
		case TMPush.PUSH_CATEGORY_PAIR_ACCEPT:
			text = String.format(context.getString(R.string.pair_accept),
					inv.getTo().getName());
			break;
		case TMPush.PUSH_CATEGORY_PAIR_REJECT:
			text = String.format(context.getString(R.string.pair_reject),
					inv.getTo().getName());
			break;
		case TMPush.PUSH_CATEGORY_PAIR_UNPAIR:
			text = String.format(context.getString(R.string.pair_unpair),
					TMUser.getCurrent().getPairedUser().getNickName());
			break;
		default:
			break;
		}
		
		return text;
	}
	
	
	public static String formatEventPushTitle(Context context, Intent intent){
		return context.getString(R.string.app_name);
	}
	
	/**
	 * The intent is not read. In detail mode the current user and that user's paired user must
	 * both be non-null, because getNickName is called through them.
	 */
	public static String formatEventPushInformation(Context context, Intent intent){
		String text;
		if(Config.getShowDetail()){
			//在详情模式下，显示详细
			//非详情模式下，显示统一的文字。
			text = String.format(context.getString(R.string.push_new_event),
					TMUser.getCurrent().getPairedUser().getNickName());
		}else{
			// With no arguments String.format still processes escapes in the resource, so a "%%"
			// in it becomes "%".
			text = String.format(context.getString(R.string.push_new_event_no_detail));
		}
		
		return text;
	}

	
	/**
	 * Detail mode needs a current user with a paired user, as the event text does; otherwise the
	 * title is the app name, matching the pair and event titles.
	 */
	public static String formatCommentPushTitle(Context context, Intent intent){
		String text;
		if(Config.getShowDetail()){
			//在详情模式下，显示评论的来源。  (XXX has comment on your event)
			//非详情模式下，显示统一的文字。  (new comment)
			text = String.format(context.getString(R.string.push_new_comment_title),
					TMUser.getCurrent().getPairedUser().getNickName());
		}else{
			text = context.getString(R.string.app_name);
		}
		
		return text;
	}
	

	public static String formatCommentPushInformation(Context context, Intent intent){
		String text;
		
		// Detail mode falls back to the generic text when the payload cannot be read as a comment.
		// For sticker comments it shows a fixed sticker text instead of the comment's own text.
		if(Config.getShowDetail()){
			TMComment comment = getCommentPush(intent);
			if(comment == null){
				text = context.getString(R.string.push_new_comment_text_no_detial);
			}else if(comment.getType() == TMDataSchema.COMMENT_VALUE.TYPE_STICKER){
				text = context.getString(R.string.push_new_comment_text_with_sticker);
			}else{
				text = comment.getText();		
			}
		}else{
			//在详情模式下，显示评论的详细。
			//非详情模式下，显示统一的文字。
			text = context.getString(R.string.push_new_comment_text_no_detial);
		}
		
		return text;
	}
	
	
	/**
	 * All six keys are required, and each value is read before the TMInvitation is built. A
	 * missing key therefore throws, is caught, and gives null instead of a partial invitation. The
	 * sender gets from_user_id, from_Fb_Id and from_fb_name; the recipient gets only to_Fb_Id and
	 * to_fb_name.
	 */
	public static TMInvitation getInvitationPush(Intent intent){
		TMLogger.LogD(TAG, "getInvitationPush");
		
		TMInvitation inv = null;
		
		try{
			final JSONObject json = getPushJSON(intent);
			if(json != null){
				String from_user_id = json.getString("from_user_id");
				String from_Fb_Id = json.getString("from_Fb_Id");
				String from_fb_name = json.getString("from_fb_name");
				
				String to_Fb_Id = json.getString("to_Fb_Id");
				String to_fb_name = json.getString("to_fb_name");
				int status = json.getInt("status");

				inv = new TMInvitation();
				TMUser mFrom = new TMUser();
				mFrom.mId = from_user_id;
				mFrom.mFbId = from_Fb_Id;
				mFrom.mName = from_fb_name;
				
				TMUser mTo = new TMUser();
				mTo.mFbId = to_Fb_Id;
				mTo.mName = to_fb_name;
				
				inv.mFrom = mFrom;
				inv.mTo = mTo;
				inv.mStatus = status;
			}
			
		}catch(JSONException e){
			e.printStackTrace();
			TMLogger.LogD(TAG, e.getMessage());
		}
	
		return inv;
	}
	
	
	/**
	 * Column names match the JSON keys one to one. Unlike the invitation and comment readers,
	 * values is created before any key is read, so a missing key returns the pairs put so far
	 * rather than null. Null comes back only when there is no push JSON.
	 */
	public static ContentValues getEventPush(Intent intent){
		TMLogger.LogD(TAG, "getEventPush");
		
		ContentValues values = null;
		
		try{
			final JSONObject json = getPushJSON(intent);
			if(json != null){
				values = new ContentValues();
				
				values.put("objectId", json.getString("objectId"));
				values.put("description", json.getString("description"));
				values.put("place",  json.getString("place"));
				values.put("date",  json.getLong("date"));
				values.put("photo_server_id", json.getString("photo_server_id"));
				values.put("text", json.getString("text"));
				values.put("createdByUser", json.getString("createdByUser"));
				values.put("createdAt", json.getLong("createdAt"));
				values.put("updatedAt", json.getLong("updatedAt"));

				values.put("type", json.getInt("type"));
				values.put("roi_x",  json.getDouble("roi_x"));
				values.put("roi_y",  json.getDouble("roi_y"));
				values.put("roi_w",  json.getDouble("roi_w"));
				values.put("roi_h",  json.getDouble("roi_h"));
				values.put("deleted", json.getInt("deleted"));
			}
			
		}catch(JSONException e){
			e.printStackTrace();
			TMLogger.LogD(TAG, e.getMessage());
		}
	
		return values;
	}
	
	/**
	 * "sticker_key" is the only optional key and stays null when absent. The six other keys are
	 * required, and a missing one makes the method return null.
	 */
	public static TMComment getCommentPush(Intent intent){
		TMLogger.LogD(TAG, "getCommentPush");
		
		TMComment cmt = null;
		
		try{
			final JSONObject json = getPushJSON(intent);
			if(json != null){
				String commentId = json.getString("objectId");
				String text		= json.getString("text");
				String createdByUser = json.getString("createdByUser");
				long createdAt = json.getLong("createdAt");
				String eventId  = json.getString("event");
				int type = json.getInt("type");
				String sticker_key = null;
				if(json.has("sticker_key")){
					sticker_key = json.getString("sticker_key");
				}
				cmt = new TMComment(text, createdByUser, createdAt, commentId, eventId, type, sticker_key);
			}
			
		}catch(JSONException e){
			e.printStackTrace();
			TMLogger.LogD(TAG, e.getMessage());
		}
	
		return cmt;
	}
	
	
	/**
	 * The raw extras, which may be null when the Intent carries none.
	 */
	public static Bundle getPushBundle(Intent intent){
		return intent.getExtras();
	}
	
	
	//////////////////////
	////////private methods//////////
	//////////////////////////////
	
	private static JSONObject getPushJSON(Intent intent) 
			throws JSONException{
		// Gives null when there are no extras or no "com.parse.Data" key. A present but malformed
		// string throws JSONException to the caller, and every caller here catches it.
		JSONObject json = null;
		Bundle extra = intent.getExtras();
		if (extra != null
				&& extra.containsKey("com.parse.Data")) {
			json = new JSONObject(
					extra.getString("com.parse.Data"));
		} 
		
		return json;
	}
	
	/**
	 * Both providers name the user's channel this way: an id "abc" gives "c_abc", and a null id
	 * gives "c_null" through String.format.
	 */
	protected static String formatPushChannels(String id){
		return String.format("c_%s", id);
	}
	
	
    /**
     * A singleton created on the first getDefaultManager call; the private constructor leaves that
     * as the only way to get one. Registration state lives in PREF_NAME under the three
     * PROPERTY_GCM keys.
     */
    public static class GCMPushManager{
        private static GCMPushManager sInstance;

        public static GCMPushManager getDefaultManager(){
            if(sInstance == null)sInstance = new GCMPushManager();
            return sInstance;
        }

        private GCMPushManager(){
        }

        /**
         * When both a version-valid registration ID and a backend object ID are already stored,
         * this does nothing and leaves ret untouched. Otherwise it reuses a stored ID that is
         * still valid for this app version or asks GCM for a new one. gcm.register blocks and
         * throws IOException on failure. The ID is then reported to the backend.
         */
        public void subscribePush(Context context, AsyncTaskResult ret){
            if(needRegistration(context)){
                try {   
                	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    
                    String gcmRegId = getRegistrationId(context);
                    if(gcmRegId == null || gcmRegId.isEmpty()){
                    		TMLogger.LogD(TAG, "Device regeister from GCM");
                    		gcmRegId = gcm.register(GCM_SENDER_ID);
                    }

                    TMLogger.LogD(TAG,  "Device registered, registration ID:" +  gcmRegId);
                    
                    // Persist the regID only after the backend accepted it.
                    String backendRegObjectId = sendRegistrationIdToBackend(context, gcmRegId, ret);   
                    // On a failed report the backend object ID stays empty, so needRegistration
                    // stays true and the next call retries the whole step.
                    if(ret.isSucceed()){
                        storeRegistrationId(context, gcmRegId, backendRegObjectId);
                    }
                    
                } catch (IOException ex) {
                	String msg = "Error :" + ex.getMessage();
                	TMLogger.LogD(TAG, msg);
                    ret.setErrorMessage(msg);
                }
            }
        }
        
        /**
         * The backend result is collected and then dropped, so the local IDs are cleared even when
         * the unregister call fails. Writing empty strings makes needRegistration true on the next
         * subscribe.
         */
        public void unsubscribePush(Context context){
        	AsyncTaskResult ret = new AsyncTaskResult();
        	deleteRegistrationIdInBackend(context,ret);
        	storeRegistrationId(context, "", "");
        }
        
        ///////////////////////
        ///////private methods//////////
        //////////////////////////////////
        private String sendRegistrationIdToBackend(Context context, String gcmRegId, AsyncTaskResult ret) {
            // A current user is required, because me.getId() builds the channel sent to the
            // backend.
            TMUser me = TMUser.getCurrent();

            // Send a request to the backend indicating that
            // the client is interested in receiving GCM messages.
            HashMap<String, Object> params = new HashMap<String, Object>();
           
            String installationId = Installation.id(context); // 将用户的Channels存入Parse的Iinstallation表中。
            params.put("installationId", installationId); 
            String  channels = TMPush.formatPushChannels(me.getId());
            params.put("channel", channels); //用户的来源
            params.put("regId", gcmRegId);   //需要绑定到GCM服务器的regId.
            params.put("appVersion", Util.getAppVersion(context));

            // This call invokes a server-side Cloud Function called registerGcm.
            
            ParseObject obj = null;
            
            try{
            	// ParseCloud.callFunction runs synchronously here, so this method blocks for the
            	// network round trip.
            	obj = ParseCloud.callFunction("registerGcm", params);
            }catch(ParseException e){            	
            	TMLogger.LogD(TAG, e.toString());
            	ret.setErrorMessage(String.format("Failed to registerGcm on backend: %s", e.toString()));
            }
            
            // Returns an empty string on failure, which needRegistration later reads as no backend
            // registration.
            return (obj != null)?obj.getObjectId():"";
        }
        
        private void deleteRegistrationIdInBackend(Context context,AsyncTaskResult ret) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            String installationId = Installation.id(context);
            params.put("installationId", installationId);

            // This call invokes a server-side Cloud Function called unregisterGcm.
            
            //not care about the return value
            
            try{
            	ParseCloud.callFunction("unregisterGcm", params);
            }catch(ParseException e){
            	TMLogger.LogD(TAG, e.toString());
            	// The failure is recorded in ret, which unsubscribePush then discards.
            	ret.setErrorMessage(String.format("Failed to unregisterGcm on backend: %s", e.toString()));
            }
        }
        
        private boolean needRegistration(Context context){
            // getRegistrationId already returns "" for an ID saved under another app version, so
            // an app update alone forces re-registration even with a backend ID stored. Example:
            // both IDs stored under version 5, running version 6, gives true.
            final String registrationId = getRegistrationId(context);
            final String backendRegId = getBackendRegistrationId(context);

            if(registrationId == null || registrationId.isEmpty() ||
                    backendRegId == null || backendRegId.isEmpty()){
                return true;
            }

            return false;
        }

        private String getRegistrationId(Context context){
           final SharedPreferences prefs = getGCMPreferences(context);
           // The empty default makes a missing key read as "".
           String registrationId = prefs.getString(PROPERTY_GCM_REGISTRATION_ID, "");
           if(registrationId.isEmpty()){
               Util.TMLogger.LogI(TAG, "Registration not found.");
               return "";
           }

           // Check if app was updated; if so, it must clear the registration ID
           // since the existing regID is not guaranteed to work with the new
           // app version.
           
           int registeredVersion = prefs.getInt(PROPERTY_GCM_SUBSCRIBE_APP_VERSION, Integer.MIN_VALUE);
           // The Integer.MIN_VALUE default makes a missing stored version count as a change. A
           // stored 5 against a current 6 returns "", while the stored ID stays in place until the
           // next storeRegistrationId.
           int currentVersion = Util.getAppVersionCode(context);
           if(registeredVersion != currentVersion){               
        	   	   Util.TMLogger.LogI(TAG, "App version changed.");
        	   	   return "";
           }

           return registrationId;
        }

        private String getBackendRegistrationId(Context context){
            final SharedPreferences prefs = getGCMPreferences(context);
            return prefs.getString(PROPERTY_GCM_REGISTRATION_OBJECTID, "");
        }


        private SharedPreferences getGCMPreferences(Context context){
            // The registration ID is persisted in shared preferences.
            return context.getSharedPreferences(
                    PREF_NAME, Context.MODE_PRIVATE);
        }

        /**
         * All three values are written in one synchronous commit, so the ID, its backend object ID
         * and the app version they were saved under change together. Unsubscribing stamps the
         * current version on empty IDs.
         */
        private void storeRegistrationId(Context context, String gcmRegId, String backendRegObjectId){
            final SharedPreferences prefs = getGCMPreferences(context);
            int appVersion = Util.getAppVersionCode(context); 
            TMLogger.LogI(TAG, "Saving regId:" + gcmRegId);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_GCM_REGISTRATION_ID, gcmRegId);
            editor.putString(PROPERTY_GCM_REGISTRATION_OBJECTID, backendRegObjectId);
            editor.putInt(PROPERTY_GCM_SUBSCRIBE_APP_VERSION, appVersion);
            editor.commit();
        }
        
        /**
         * Check the device to make sure it has the Google Play Services APK. If
         * it doesn't, display a dialog that allows users to download the APK from
         * the Google Play Store or enable it in the device's system settings.
         */
        public static boolean checkPlayServices(Activity activity) {
            // Returns false both when the user is shown a recovery dialog and when the device is
            // unsupported. The dialog passes PLAY_SERVICES_RESOLUTION_REQUEST as its request code
            // to the activity's result callback.
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Util.TMLogger.LogI(TAG, "This device is not supported.");
                }
                return false;
            }
            return true;
        }
        ////////////////////
        //static valiables//////////
        /////////////////////////////
           private static final String PROPERTY_GCM_REGISTRATION_ID = "PROPERTY_GCM_REGISTRATION_ID";
           /**
            * Object ID returned by the registerGcm cloud function; an empty value on its own makes
            * needRegistration true.
            */
           private static final String PROPERTY_GCM_REGISTRATION_OBJECTID = "PROPERTY_GCM_REGISTRATION_OBJECTID";
           /**
            * App version code at the last store, compared against the running version by
            * getRegistrationId.
            */
           private static final String PROPERTY_GCM_SUBSCRIBE_APP_VERSION = "PROPERTY_GCM_SUBSCRIBE_APP_VERSION";
           
           private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
        
           public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        
    } //class GCMPushManager
	
	
    /**
     * Uses the same singleton pattern as GCMPushManager. Its only stored state is the
     * LAST_SUBSCRIBE_PUSH_VERSION entry in PREF_NAME.
     */
    public static class ParsePushManager {
    		private static ParsePushManager sInstance;
    		
    	    public static ParsePushManager getDefaultManager(){
            if(sInstance == null)sInstance = new ParsePushManager();
            return sInstance;
    	    }

    	    private ParsePushManager(){
    	    }

	    /**
	     * Records an error and returns when there is no current user.
	     */
	    public void subscribePush(final Context context, AsyncTaskResult ret) {
	    	final Class<? extends Activity> cls = LoadingActivity.class;

	        TMUser me = TMUser.getCurrent();
	        if(me == null){
	        		ret.setErrorMessage("No current user");
	        		return;
	        }
	        
	        // When the app version changed since the last subscription, the user's channel is
	        // unsubscribed and subscribed again, and the new version is stored. Both calls run in
	        // the background, so the version is stored without waiting for them.
	        if(needToReSubScibePush()){
	        		TMLogger.LogD(TAG, "subscribe push");
	        		ParsePush.unsubscribeInBackground(formatPushChannels(me.getId()));
	        		ParsePush.subscribeInBackground(formatPushChannels(me.getId()));
	        		storeSubscribeAppVersion();
	        }
	       
	        // Runs on every call, so the channel subscription is requested even when the version
	        // check found nothing to do.
	        ParsePush.subscribeInBackground(formatPushChannels(me.getId()));
        	    // The SDK opens the launcher activity (LoadingActivity) for a push and starts its
        	    // push service itself.
	        
	    }
	    
	    /**
	     * Private, and reached from TMPush.unsubscribePush, which ignores the result. With no
	     * signed-in user it returns false and changes nothing. Otherwise removing the stored
	     * version makes the next subscribe resubscribe.
	     */
	    private boolean unsubscribePush(){
	        TMUser me = TMUser.getCurrent();
	        if(me == null){
	        		return false;
	        }

	        ParsePush.unsubscribeInBackground(formatPushChannels(me.getId()));
	        cleanSubscribeAppVersion();
	        
	        return    true;
	    }

	    ////////////////
	    ///detect if need to reSubScribe...
	    ////////////////////////////
	    private boolean needToReSubScibePush(){
	    		SharedPreferences appPreference = null;
	    		if(appPreference == null){
	    			appPreference = TMService.sApplicationContext.getSharedPreferences(TMPush.PREF_NAME, Context.MODE_PRIVATE);
	    		}
	    		
	    		boolean ret = false;
	        if(appPreference != null){
	        		String last_version =  appPreference.getString(TMPush.LAST_SUBSCRIBE_PUSH_VERSION, "");
	        		// Versions are compared as Util.getAppVersion strings: stored "1.2" against
	        		// running "1.3" gives true, and so does an empty or absent entry.
	        		if(last_version.length() == 0 ||
	        				Util.getAppVersion(TMService.sApplicationContext).compareTo(last_version) != 0){
	        			ret = true;
	        		}
	        }
	        
	       return ret; 
	    }

	    /**
	     * Reads the pushState file in app_Parse under the app's data directory. It reports
	     * corruption only when that JSON lacks a "defaultRoute" object holding "data". A missing
	     * package, an unreadable file or malformed JSON gives false.
	     */
	    private boolean isParsePushFileCorrupt(final Context context){
		    	// Get the application info of the application excluding meta data, for which one
		        // subscribe to the push service.

			String context_string = context.getPackageName();
			String appDir = null;
			boolean isCorrupt = false;
			
			PackageManager pm = context.getPackageManager();
			try{
				PackageInfo pi = pm.getPackageInfo(context_string, 0);
				appDir = pi.applicationInfo.dataDir;
			}catch(PackageManager.NameNotFoundException e){
				e.printStackTrace();
			}
			
			TMLogger.LogD(TAG, "appDir:" + appDir);
			
			if(appDir != null){
				String app_parse_dir = String.format(Locale.US, "%s/%s/", appDir, "app_Parse");
				String fileName = String.format(Locale.US, "%s/%s/%s", appDir, "app_Parse", "pushState");
				TMLogger.LogD(TAG, "path:" + fileName);
				
				try{
					String pushState = readFileAsString(fileName);
					TMLogger.LogD(TAG, "pushState" + pushState);
					
					//string is a JSON object
					//{"defaultRoute":{"receiver":"com.galrono.TMPushReceiver","data":{},"extras":{"sound":"radar","alert":"","id":"qLiiBnrtk9"}}}
					JSONObject pushStateJObj = new JSONObject(pushState);
					JSONObject defaultRouteJObj = null;
					if(pushStateJObj.has("defaultRoute")){
						defaultRouteJObj = pushStateJObj.getJSONObject("defaultRoute");
					}
					
					if(!((defaultRouteJObj != null) && (defaultRouteJObj.has("data")))){
						isCorrupt = true;
					}
					
				}catch(IOException e){
					e.printStackTrace();
					TMLogger.LogD(TAG, e.toString());
				}catch(JSONException je){
					je.printStackTrace();
					TMLogger.LogD(TAG, je.toString());
				}
			}
		
			 return isCorrupt;
		}
		
		/**
		 * Reads the whole file in 1024-character chunks with FileReader's platform default
		 * charset. Failures to open or read the file propagate as IOException.
		 */
		private String readFileAsString(String filePath) throws IOException{
		    StringBuffer fileData = new StringBuffer();
		    BufferedReader reader = new BufferedReader(new FileReader(filePath));
		    char[] buf = new char[1024];
		    int numRead=0;
		    while((numRead=reader.read(buf)) != -1){
		        String readData = String.valueOf(buf, 0, numRead);
		        fileData.append(readData);
		    }
		    reader.close();
		    
		    return fileData.toString();
		}
	    
	    /**
	     * Stamps the current Util.getAppVersion string with a synchronous commit.
	     */
	    private void storeSubscribeAppVersion(){
	    		SharedPreferences appPreference = TMService.sApplicationContext.getSharedPreferences(TMPush.PREF_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = appPreference.edit();
	        editor.putString(TMPush.LAST_SUBSCRIBE_PUSH_VERSION, Util.getAppVersion(TMService.sApplicationContext));
	        editor.commit();
	    }
	    
	    /**
	     * Removing the key reads back as "" through the default, which needToReSubScibePush treats
	     * as needing a resubscribe.
	     */
	    private void cleanSubscribeAppVersion(){
	    		SharedPreferences appPreference = TMService.sApplicationContext.getSharedPreferences(TMPush.PREF_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = appPreference.edit();
	        editor.remove(TMPush.LAST_SUBSCRIBE_PUSH_VERSION);
	        editor.commit();
	    }
    		
    		
    }
	
	/**
	 * Settings are cached in static fields and loaded once when the class is first used, so
	 * TMService.sApplicationContext must be set by then. Each setter updates its field first and
	 * then saves asynchronously with apply, so getters see the new value at once.
	 */
	public static class Config{
		static final String KEY_PUSH_ENABLE = "KEY_PUSH_ENABLE";
		static final String KEY_PUSH_SHOWDETIAL_EANBLE = "KEY_PUSH_SHOWDETIAL_EANBLE";
		static final String KEY_PUSH_RINGTONE		= "KEY_PUSH_RINGTONE";
		static final String KEY_PUSH_VIBRATION_ENABLE = "KEY_PUSH_VIBRATION_ENABLE";
	
		
		private static boolean sEnable;
		private static boolean sShowDetail;
		private static Uri sRingtone;
		private static boolean sVibrationEnable;
		
		static{
			SharedPreferences appPreference = null;
    		if(appPreference == null){
			appPreference = TMService.sApplicationContext.getSharedPreferences(TMPush.PREF_NAME, Context.MODE_PRIVATE);
    		}
    		
    		if(appPreference != null){
    			// Defaults when a setting was never saved: push enabled, detail shown, vibration
    			// on.
    			sEnable = appPreference.getBoolean(KEY_PUSH_ENABLE, true);
    			sShowDetail = appPreference.getBoolean(KEY_PUSH_SHOWDETIAL_EANBLE, true);
    			
    			String uriStringRingtone = appPreference.getString(KEY_PUSH_RINGTONE, null);
    			// The ringtone has three states. No stored key gives the system default
    			// notification URI, a non-empty string is parsed as a URI, and an empty string
    			// gives a null ringtone.
    			if(uriStringRingtone == null ){
    				sRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    			}
    			else if(uriStringRingtone.length() > 0){
    				sRingtone = Uri.parse(uriStringRingtone);
    			}
    			else{
    				sRingtone = null;
    			}

    			sVibrationEnable = appPreference.getBoolean(KEY_PUSH_VIBRATION_ENABLE, true);
    		}
		}
		
		public static void setEnable(boolean enable){
			sEnable = enable;
			
			SharedPreferences appPreference = null;
    		if(appPreference == null){
			appPreference = TMService.sApplicationContext.getSharedPreferences(TMPush.PREF_NAME, Context.MODE_PRIVATE);
    		}
    		SharedPreferences.Editor editor = appPreference.edit();
    		editor.putBoolean(KEY_PUSH_ENABLE, sEnable);
    		editor.apply();
		}
		
		public static boolean getEnable(){
			return sEnable;
		}
		
		public static void setShowDetail(boolean enable){
			sShowDetail = enable;
			
			SharedPreferences appPreference = null;
    		if(appPreference == null){
			appPreference = TMService.sApplicationContext.getSharedPreferences(TMPush.PREF_NAME, Context.MODE_PRIVATE);
    		}
    		SharedPreferences.Editor editor = appPreference.edit();
    		editor.putBoolean(KEY_PUSH_SHOWDETIAL_EANBLE, sShowDetail);
    		editor.apply();
		}
		public static boolean getShowDetail(){
			return sShowDetail;
		}
		
		public static void setRingtone(final Uri ringtone){
			sRingtone = ringtone;
			
			SharedPreferences appPreference = null;
    		if(appPreference == null){
			appPreference = TMService.sApplicationContext.getSharedPreferences(TMPush.PREF_NAME, Context.MODE_PRIVATE);
    		}
    		SharedPreferences.Editor editor = appPreference.edit();
    		// A null ringtone is saved as "", which the static loader turns back into null rather
    		// than into the default sound.
    		editor.putString(KEY_PUSH_RINGTONE, (sRingtone != null)?sRingtone.toString():"");
    		editor.apply();
		}
		
		public static Uri getRingtone(){
			return sRingtone;
		}
		
		public static void setVibrationEnable(final boolean enable){
			sVibrationEnable = enable;
			
			SharedPreferences appPreference = null;
    		if(appPreference == null){
			appPreference = TMService.sApplicationContext.getSharedPreferences(TMPush.PREF_NAME, Context.MODE_PRIVATE);
    		}
    		SharedPreferences.Editor editor = appPreference.edit();
    		editor.putBoolean(KEY_PUSH_VIBRATION_ENABLE, sVibrationEnable);
    		editor.apply();
		}
		
		public static boolean getVibration(){
			return sVibrationEnable;
		}
	} //public static class Config
	
	
}
