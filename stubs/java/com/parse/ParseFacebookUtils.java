/*
 * Stand-in for ParseFacebookUtils in the form the app calls (the served Parse SDK 1.13.1 has no
 * such class): signs in to the Parse server with Facebook auth data through the real SDK's
 * ParseUser.logInWithInBackground("facebook", authData).
 */
package com.parse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {
    private ParseFacebookUtils() {
    }

    /** Nothing to set up: the server's Facebook auth stand-in takes any app id. */
    public static void initialize(String appId) {
    }

    /** Logs in (or signs up) the Parse user linked to this Facebook id; the callback runs once. */
    public static void logIn(String facebookId, String accessToken, Date expirationDate,
            final LogInCallback callback) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", facebookId);
        authData.put("access_token", accessToken);
        authData.put("expiration_date", iso.format(expirationDate));
        // continueWith without an executor runs the callback on whatever thread finished the task,
        // not on the UI thread as Parse's own callbacks do.
        ParseUser.logInWithInBackground("facebook", authData).continueWith(new Continuation<ParseUser, Void>() {
            @Override
            public Void then(Task<ParseUser> task) {
                Exception error = task.getError();
                ParseException parseError = error == null || error instanceof ParseException
                        ? (ParseException) error : new ParseException(error);
                callback.done(task.getResult(), parseError);
                return null;
            }
        });
    }
}
