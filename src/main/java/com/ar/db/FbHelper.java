/*
 * Wraps Facebook SDK session calls for checking and requesting the publish_actions permission and
 * for posting a photo. A permission request goes through the active Session and completes only
 * when the caller's activity result is passed to finishRequestPermissionAuthentication with the
 * same request code. publishPhoto then uses that active session to POST a JPEG to me/photos and
 * reports back through an ITmCallback.
 */
package com.ar.db;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ar.ImageUtility;
import com.ar.Util.TMLogger;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FbHelper {
	final static String TAG = FbHelper.class.getSimpleName();
	
	/**
	 * An empty subset yields true; a single missing entry yields false.
	 */
	private static boolean isSubsetOf(Collection<String> subset,
            Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * Returns false when there is no active session.
	 */
	public static boolean havePublishPermission() {
		boolean result = false;
		Session session = Session.getActiveSession();
		if (session != null) {
			List<String> permissions = session.getPermissions();      
	        List<String> PERMISSIONS = Arrays.asList("publish_actions");
	        if (isSubsetOf(PERMISSIONS, permissions)) {
	        	result = true;            	
	        }  		
		}
		return result;
	}
	
	/**
	 * Returns true whenever an active session exists, whether or not a request was sent; if the
	 * permission is already held, nothing is sent. The grant arrives later through the activity's
	 * onActivityResult.
	 */
	public static boolean requestPublishPermission(Activity context, int requestCode) {
		boolean result = false;
		Session session = Session.getActiveSession();
		if (session != null) {
	        List<String> PERMISSIONS = Arrays.asList("publish_actions");
	        if (!havePublishPermission()) {
	        	TMLogger.LogD(TAG, "request new permission");
				Session.NewPermissionsRequest  newPermissionsRequest = new Session.NewPermissionsRequest (context, PERMISSIONS);
				newPermissionsRequest.setRequestCode(requestCode);
				session.requestNewPublishPermissions(newPermissionsRequest);
	        }
	        result = true;
		}
		return result;		
	}
	
	public static boolean finishRequestPermissionAuthentication(Activity context, int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		// Assumes an active session. Passing the result to it lets the session record the new
		// permission before it is checked on the next line.
		session.onActivityResult(context, requestCode, resultCode, data); // must have for continue publish
		boolean publish = havePublishPermission();
		TMLogger.LogD(TAG, "publish permission: " + publish);
		return publish;
	}
	
	
	
	protected static Session openActiveSession(Activity context, boolean allowLoginUI, List<String> permissions,
            Session.StatusCallback callback, int requestCode) {
	    // SSO_WITH_FALLBACK tries the installed Facebook app first and falls back to a web dialog.
	    Session.OpenRequest openRequest = new Session.OpenRequest(context).setPermissions(permissions).setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK)
	            .setCallback(callback).setRequestCode(requestCode);
	
	    Session session = new Session.Builder(context).build();
	    // A new session is opened only if it loaded a cached token or the caller allows the login
	    // UI. Otherwise null is returned and the current active session is left as it was.
	    if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
	        Session.setActiveSession(session);
	        session.openForRead(openRequest);
	        return session;
	    }
	    return null;
	}
	
	
	public static void publishPhoto(final String aLocalPathPhoto, final String desc, final TMService.ITmCallback<Boolean> callback) {
		Bundle postParams = new Bundle();
		postParams.putString("name", desc);
		Bitmap bi  = ImageUtility.decodeBitmapSize(aLocalPathPhoto, 1024 * 1024, true);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The decoded bitmap is recompressed to JPEG at quality 90 in memory, and only the byte
		// array is sent, so the bitmap is recycled once its bytes are copied out.
		bi.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		byte[] data = baos.toByteArray();
		TMLogger.LogD(TAG, String.format("w = %d, h = %d content_size = %d", bi.getWidth(), bi.getHeight(), data.length));
		postParams.putByteArray("picture", data);
		if (!bi.isRecycled())
			bi.recycle();
		
		Request.Callback fbCallback = new Request.Callback() {
		
			@Override
			public void onCompleted(Response response) {
				TMLogger.LogD(TAG, "Finish of publishing");
				FacebookRequestError error = response.getError();
				// Success is reported as true with an empty message, failure as false with the
				// SDK's error message.
				callback.onComplete((error == null), ((error == null) ? "" : error.getErrorMessage()));
			}
		};
		
		Request request = new Request(Session.getActiveSession(), "me/photos", postParams, 
		                    HttpMethod.POST, fbCallback);	
		RequestAsyncTask task = new RequestAsyncTask(request);
		callback.onPreExecute();
		task.execute();
	}
}
