// Stand-in for the Facebook SDK's GraphRequest: "me" and "my friends" requests, answered on the
// main looper from the current access token (the signed-in user's id, the friends its login named).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    private static final String TAG = "GraphRequest";

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final String graphPath;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;
    private final Bundle parameters = new Bundle();

    private GraphRequest(String graphPath, GraphJSONObjectCallback objectCallback,
            GraphJSONArrayCallback arrayCallback) {
        this.graphPath = graphPath;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    // The token given here is not kept: the answer comes from the current token at execution.
    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest("me", callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest("me/friends", null, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // The requested fields only go into the log: the "me" answer always holds just the id,
        // unlike the Graph API, which returns the fields asked for.
        String request = graphPath + " fields=" + parameters.getString("fields");
        if (token == null) {
            FacebookRequestError error = new FacebookRequestError("no active access token for " + graphPath);
            Log.i(TAG, request + " -> error " + error);
            if (objectCallback != null) {
                objectCallback.onCompleted(null, new GraphResponse(error));
            } else {
                arrayCallback.onCompleted(null, new GraphResponse(error));
            }
        } else if (objectCallback != null) {
            JSONObject me = new JSONObject(Collections.singletonMap("id", token.getUserId()));
            Log.i(TAG, request + " -> " + me);
            objectCallback.onCompleted(me, new GraphResponse(null));
        } else {
            Log.i(TAG, request + " -> " + token.getFriends());
            // Friends come from the token's login answer, with no network request.
            arrayCallback.onCompleted(token.getFriends(), new GraphResponse(null));
        }
    }
}
