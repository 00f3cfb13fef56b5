// Stand-in for Google Play services' GCM client, which no registry here serves and whose service is shut down.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context p_context) {
        context = p_context;
    }

    public static GoogleCloudMessaging getInstance(Context p_context) {
        return new GoogleCloudMessaging(p_context);
    }

    /** Each call is a new registration, so each gives a fresh id. */
    public String register(String p_senderId) throws IOException {
        if (p_senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // The id is made locally; the real client gets one from Google's servers.
        return context.getPackageName() + ":" + p_senderId + ":" + UUID.randomUUID();
    }
}
