// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Cloud Messaging): registration
// hands out a random UUID-based registration id, the same one for the same senders within a run.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private final Map<String, String> registrations = new HashMap<String, String>();

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Unlike the real register, this makes no network call, so it never fails with
     * SERVICE_NOT_AVAILABLE and it also runs on the main thread.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        StringBuilder key = new StringBuilder();
        for (String id : senderIds) {
            if (id == null || id.trim().isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
            key.append(id.trim()).append(',');
        }
        String regId = registrations.get(key.toString());
        if (regId == null) {
            regId = "APA91" + UUID.randomUUID().toString().replace("-", "")
                    + UUID.randomUUID().toString().replace("-", "");
            registrations.put(key.toString(), regId);
        }
        return regId;
    }
}
