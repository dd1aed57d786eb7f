/*
 * Stand-in for Google Cloud Messaging (not served): register() hands out a new registration id
 * for this device; delivering pushes is the host's part (a broadcast to the app's PushReceiver).
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        // No network call: the id is the package name, a colon and a random UUID.
        return mContext.getPackageName() + ":" + UUID.randomUUID();
    }
}
