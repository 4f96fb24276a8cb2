// Stand-in for Firebase Cloud Messaging's client: keeps the auto-init setting and this install's push token.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static FirebaseMessaging instance;

    private boolean autoInitEnabled;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
        Log.i(TAG, "setAutoInitEnabled " + enabled);
    }

    // A completed task holding the install's token, made once and kept for the process.
    public synchronized Task<String> getToken() {
        if (token == null) {
            // Firebase fetches the token from its servers; this stub makes a random one.
            token = UUID.randomUUID().toString().replace("-", "");
        }
        Log.i(TAG, "getToken " + token + " (autoInit " + autoInitEnabled + ")");
        return Tasks.forResult(token);
    }

    // Forgets this install's token; the next getToken() makes a new one.
    public synchronized Task<Void> deleteToken() {
        Log.i(TAG, "deleteToken " + token);
        token = null;
        return Tasks.forResult(null);
    }
}
