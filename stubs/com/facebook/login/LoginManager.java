// Stand-in for the Facebook SDK's LoginManager: starts the login screen for result and turns its
// answer into the current access token and a login callback. The screen is played by the host
// (under Robolectric, a test answering the started activity).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final String TAG = "LoginManager";
    private static LoginManager instance;

    private Set<String> requestedPermissions = Collections.emptySet();

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        onLoginAnswer(resultCode, data, callback);
                        return true;
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions = new HashSet<String>(permissions);
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra("permissions", new ArrayList<String>(new TreeSet<String>(permissions)));
        Log.i(TAG, "start login screen permissions=" + new TreeSet<String>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        Log.i(TAG, "logOut");
        // Only the access token is cleared here. The SDK's logOut also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private void onLoginAnswer(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data != null ? data.getStringExtra("error") : null;
        String userId = data != null ? data.getStringExtra("user_id") : null;
        if (error == null && resultCode == Activity.RESULT_CANCELED) {
            Log.i(TAG, "login cancelled");
            callback.onCancel();
            return;
        }
        if (error == null && userId == null) {
            error = "login screen answered without a user id";
        }
        JSONArray friends = null;
        if (error == null) {
            try {
                String friendsText = data.getStringExtra("friends");
                friends = new JSONArray(friendsText != null ? friendsText : "[]");
            } catch (JSONException e) {
                error = "bad friends list: " + e.getMessage();
            }
        }
        if (error != null) {
            Log.i(TAG, "login error " + error);
            callback.onError(new FacebookException(error));
            return;
        }
        // The token's permissions are always the ones requested, whatever the screen answers. In
        // the SDK, the result carries the permissions the user actually granted, and the declined
        // ones are listed separately.
        AccessToken token = new AccessToken(userId, requestedPermissions, friends);
        AccessToken.setCurrentAccessToken(token);
        Log.i(TAG, "login success user_id=" + userId + " friends=" + friends.length());
        callback.onSuccess(new LoginResult(token, token.getPermissions()));
    }
}
