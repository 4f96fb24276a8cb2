// Stand-in for Google sign-in's client: the sign-in screen's intent, sign-out and revoke (logged, tag "GoogleSignIn").
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    // The sign-in screen; it answers with extras "id" and "idToken" (see GoogleSignIn).
    public Intent getSignInIntent() {
        Log.i(GoogleSignIn.TAG, "getSignInIntent for " + activity.getPackageName());
        return new Intent(ACTION_SIGN_IN)
                .putExtra("callingPackage", activity.getPackageName())
                .putExtra("requestEmail", options.requestEmail);
    }

    public Task<Void> signOut() {
        Log.i(GoogleSignIn.TAG, "signOut");
        // Completes at once without clearing any account, unlike the real client.
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        Log.i(GoogleSignIn.TAG, "revokeAccess");
        return Tasks.forResult(null);
    }
}
