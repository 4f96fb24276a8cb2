// Stand-in for the Facebook SDK's ShareDialog: starts the share screen for result and turns its
// answer into a share callback. The screen is played by the host (under Robolectric, a test
// answering the started activity). Photos need the Facebook app on the device.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    public static final int DEFAULT_REQUEST_CODE = 64207;
    public static final String ACTION_SHARE = "com.facebook.SHARE";
    public static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";
    private static final String TAG = "ShareDialog";

    private final Activity activity;
    private int requestCode = DEFAULT_REQUEST_CODE;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback,
            int requestCode) {
        this.requestCode = requestCode;
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return onShareAnswer(resultCode, data, callback);
            }
        });
    }

    public boolean canShow(ShareContent content) {
        if (content instanceof ShareLinkContent) {
            return true;
        }
        if (content instanceof SharePhotoContent) {
            try {
                activity.getPackageManager().getPackageInfo(FACEBOOK_APP_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    public void show(ShareContent content) {
        show(content, Mode.AUTOMATIC);
    }

    public void show(ShareContent content, Mode mode) {
        // Mode is only passed on as the "mode" extra. The SDK's dialog uses it to choose between
        // the Facebook app, a web dialog and the feed dialog.
        Intent intent = new Intent(ACTION_SHARE).putExtra("mode", mode.name());
        String what;
        if (content instanceof ShareLinkContent) {
            Uri url = ((ShareLinkContent) content).getContentUrl();
            intent.putExtra("link", url != null ? url.toString() : null);
            what = "link=" + url;
        } else {
            int count = ((SharePhotoContent) content).getPhotos().size();
            intent.putExtra("photos", count);
            what = "photos=" + count;
        }
        Log.i(TAG, "start share screen mode=" + mode + " " + what + " requestCode=" + requestCode);
        // Starts a plain "com.facebook.SHARE" activity that the host must answer. The SDK instead
        // opens the Facebook app or its own web dialog.
        activity.startActivityForResult(intent, requestCode);
    }

    // No data means the screen closed without an answer: not handled, the caller decides.
    private static boolean onShareAnswer(int resultCode, Intent data, FacebookCallback<Sharer.Result> callback) {
        if (data == null) {
            Log.i(TAG, "share closed without data");
            return false;
        }
        String error = data.getStringExtra("error");
        if (error != null) {
            Log.i(TAG, "share error " + error);
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK) {
            String postId = data.getStringExtra("post_id");
            Log.i(TAG, "share success post_id=" + postId);
            callback.onSuccess(new Sharer.Result(postId));
        } else {
            Log.i(TAG, "share cancelled");
            callback.onCancel();
        }
        return true;
    }
}
