// Stand-in for the Facebook SDK 3.x: the signed-in session. There is no login screen: opening a
// session succeeds at once for the person of the setting (see StandInSetting), with the token
// "stub-token-<id>" valid for one year. The token and the permissions are cached in the app's
// SharedPreferences, as the SDK caches them, so a later start can open the session from the cache.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Session {
	/**
	 * This preferences name is the stub's own, not the SDK's token cache, so a token cached by the
	 * real SDK is never read here.
	 */
	private static final String CACHE_NAME = "com.facebook.standin.Session";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_EXPIRES = "expires";
	private static final String KEY_PERMISSIONS = "permissions";

	private static volatile Session sActiveSession = null;

	/**
	 * Told of each state change. The stand-in calls it on the thread that changed the state (for
	 * a login, the thread that called openForRead), before that call returns.
	 */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private final SharedPreferences mCache;
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

	private volatile SessionState mState;
	private volatile String mAccessToken = null;
	private volatile Date mExpirationDate = null;
	private volatile List<String> mPermissions = Collections.emptyList();

	private Session(Context context) {
		mCache = context.getApplicationContext().getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
		String token = mCache.getString(KEY_TOKEN, null);
		long expires = mCache.getLong(KEY_EXPIRES, 0);
		if (token != null && expires > System.currentTimeMillis()) {
			mAccessToken = token;
			mExpirationDate = new Date(expires);
			String permissions = mCache.getString(KEY_PERMISSIONS, "");
			mPermissions = permissions.length() == 0 ? Collections.<String>emptyList()
					: Collections.unmodifiableList(Arrays.asList(permissions.split(",")));
			mState = SessionState.CREATED_TOKEN_LOADED;
		} else {
			mState = SessionState.CREATED;
		}
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		// Only stores the session; the SDK also sends local broadcasts when the active session is
		// set or unset, which this stub never does.
		sActiveSession = session;
	}

	/**
	 * Opens a new active session from the cached token, or returns null when nothing is cached.
	 */
	public static Session openActiveSessionFromCache(Context context) {
		Session session = new Builder(context).build();
		if (session.getState() != SessionState.CREATED_TOKEN_LOADED) {
			return null;
		}
		setActiveSession(session);
		session.openForRead(null);
		return session;
	}

	/**
	 * Opens with the cached token, or else signs in the person of the setting with the requested
	 * permissions.
	 */
	public final void openForRead(OpenRequest openRequest) {
		StatusCallback callback = null;
		synchronized (this) {
			if (mState != SessionState.CREATED && mState != SessionState.CREATED_TOKEN_LOADED) {
				throw new UnsupportedOperationException("Session: an attempt was made to open a session in state " + mState);
			}
			if (openRequest != null && openRequest.callback != null) {
				callback = openRequest.callback;
				synchronized (mCallbacks) {
					mCallbacks.add(callback);
				}
			}
			if (mState == SessionState.CREATED) {
				List<String> permissions = new ArrayList<String>();
				if (openRequest != null && openRequest.permissions != null) {
					permissions.addAll(openRequest.permissions);
				}
				if (!permissions.contains("public_profile")) {
					permissions.add("public_profile");
				}
				Calendar expires = Calendar.getInstance();
				expires.add(Calendar.YEAR, 1);
				mAccessToken = StandInSetting.TOKEN_PREFIX + StandInSetting.me().getId();
				mExpirationDate = expires.getTime();
				mPermissions = Collections.unmodifiableList(permissions);
				saveCache();
			}
			// A login from CREATED goes straight to OPENED here, and callbacks never get OPENING,
			// which the SDK reports first while its login screen runs.
			mState = SessionState.OPENED;
		}
		notifyCallbacks(SessionState.OPENED);
	}

	public final SessionState getState() {
		return mState;
	}

	public final boolean isOpened() {
		SessionState state = mState;
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public final List<String> getPermissions() {
		return mPermissions;
	}

	public final String getAccessToken() {
		return mAccessToken;
	}

	public final Date getExpirationDate() {
		return mExpirationDate;
	}

	/**
	 * Logins and permission requests finish at once in the stand-in, so there is nothing left to
	 * do here. Returns whether the session is open.
	 */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return isOpened();
	}

	/**
	 * Grants the permissions at once, then hands the activity its onActivityResult with the
	 * request's code and RESULT_OK on the main thread, as the SDK's login screen returns.
	 */
	public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		synchronized (this) {
			if (!isOpened()) {
				throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open");
			}
			List<String> permissions = new ArrayList<String>(mPermissions);
			for (String permission : newPermissionsRequest.permissions) {
				if (!permissions.contains(permission)) {
					permissions.add(permission);
				}
			}
			mPermissions = Collections.unmodifiableList(permissions);
			mState = SessionState.OPENED_TOKEN_UPDATED;
			saveCache();
		}
		notifyCallbacks(SessionState.OPENED_TOKEN_UPDATED);

		final Activity activity = newPermissionsRequest.activity;
		final int requestCode = newPermissionsRequest.requestCode;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					onActivityResult.setAccessible(true);
					// The result intent is null here, where the SDK's login activity returns one
					// with its own extras.
					onActivityResult.invoke(activity, requestCode, Activity.RESULT_OK, null);
				} catch (Exception e) {
					throw new IllegalStateException("Facebook stand-in: cannot return the permission result", e);
				}
			}
		});
	}

	/**
	 * Closes the session and forgets the cached token.
	 */
	public final void closeAndClearTokenInformation() {
		synchronized (this) {
			mCache.edit().clear().commit();
			mAccessToken = null;
			mExpirationDate = null;
			mPermissions = Collections.emptyList();
			mState = SessionState.CLOSED;
		}
		notifyCallbacks(SessionState.CLOSED);
	}

	private void saveCache() {
		StringBuilder permissions = new StringBuilder();
		for (String permission : mPermissions) {
			if (permissions.length() > 0) {
				permissions.append(',');
			}
			permissions.append(permission);
		}
		mCache.edit()
				.putString(KEY_TOKEN, mAccessToken)
				.putLong(KEY_EXPIRES, mExpirationDate.getTime())
				.putString(KEY_PERMISSIONS, permissions.toString())
				.commit();
	}

	private void notifyCallbacks(SessionState state) {
		List<StatusCallback> callbacks;
		synchronized (mCallbacks) {
			callbacks = new ArrayList<StatusCallback>(mCallbacks);
		}
		for (StatusCallback callback : callbacks) {
			callback.call(this, state, null);
		}
	}

	public static final class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The new session is CREATED_TOKEN_LOADED when a valid token is cached, else CREATED.
		 */
		public Session build() {
			return new Session(context);
		}
	}

	public static final class OpenRequest {
		private List<String> permissions = null;
		private StatusCallback callback = null;

		/**
		 * The activity is ignored, since no login screen is started from it, unlike the SDK.
		 */
		public OpenRequest(Activity activity) {
		}

		public final OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		/** There is no login screen, so every behaviour logs in the same way. */
		public final OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public final OpenRequest setCallback(StatusCallback statusCallback) {
			this.callback = statusCallback;
			return this;
		}

		/** No screen answers a login, so the code is not used. */
		public final OpenRequest setRequestCode(int requestCode) {
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		private final Activity activity;
		private final List<String> permissions;
		private int requestCode = 0xface;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}

		public final NewPermissionsRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}
	}
}
