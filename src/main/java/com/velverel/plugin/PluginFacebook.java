/*
 * Bridges a host plugin dispatcher (PluginUtils) to the Facebook SDK for login, profile id lookup,
 * friend list, link or photo sharing, logout and app-event logging. sendCommand accepts one
 * request at a time: curRequestCode holds the pending request and is reset to -1 once a result is
 * posted through onPluginResultAsync, with status 0 for success, 2 for cancel and 4 with the error
 * text. curRequestType tells doAfterRequest what to do once a valid token exists: 3 fetches the
 * user id and then shares, 2 fetches friends, 0 reports the profile. Login and share outcomes
 * reach their callbacks only through callbackManager, which is created on the Create lifecycle
 * event and must be fed every activity result.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.velverel.lib.AlphaProgressDialog;
import com.velverel.plugin.helper.MoYuLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginFacebook implements InterfacePlugin {
    /**
     * Created in PluginFacebookInit on the Create lifecycle event and null before it, so login,
     * share and onActivityResult all depend on Create having run first.
     */
    private CallbackManager callbackManager;
    /**
     * Keeps the LoginManager callback from being registered twice; later logins reuse the first
     * registration, which reads the fields when it fires and so always acts on the current
     * request.
     */
    private boolean m_loginInited = false;
    /**
     * Cancelling the loading spinner reports status 2 and frees the request slot; mSpinner is
     * cleared so the next showLoading builds a fresh dialog.
     */
    private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
            curRequestCode = -1;
            mSpinner = null;
        }
    };

    /**
     * -1 means idle; any value of 0 or more makes sendCommand reject new commands.
     */
    private int curRequestCode = -1;
    /**
     * Code registered for the share dialog's activity; onActivityResult compares against it to
     * spot a share screen that returned no data.
     */
    private int lastRequestCode;
    private Activity mContext = null;
    private ProgressDialog mSpinner = null;
    /**
     * User id from the last profile fetch; cleared on logout and on login cancel or error.
     */
    private String lastUid = null;
    /**
     * 0 for a plain login, 2 for a friend list after login, 3 for a share after login.
     */
    private int curRequestType = 0;
    /**
     * Share input built by sendCommand for func 1, with keys "link", "picture" and "backLink";
     * cleared when a share or login finishes.
     */
    private Bundle requestInfos = null;
    /**
     * Share dialog mode set by changeConfigs; null is treated like "web".
     */
    private String defaultMode = null;

    private static final String LOG_TAG = "SocialFacebook";
    private static final String TAG_FACEBOOK = "PluginFacebook";

    /**
     * Static, so the flag set by setDebugMode is shared by every instance.
     */
    protected static boolean bDebug = false;

    public PluginFacebook()
    {
        mContext = PluginUtils.getInstance().getMainActivity();
    }

    public void setDebugMode(boolean bDebug)
    {
        PluginFacebook.bDebug = bDebug;
    }

    private void shareToFacebook()
    {
        // ShareDialog is built and shown on the activity's UI thread, so the whole share runs
        // inside runOnUiThread.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The request may already have been cleared by a cancel or error before this
                // runnable runs.
                if (requestInfos == null) {
                    return;
                }

                ShareContent shareContent = null;

                // A link wins when both a link and a picture were given; otherwise the picture
                // path is decoded into a bitmap for a photo share.
                if (requestInfos.getString("link") != null)
                {
                    ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                    builder.setContentUrl(Uri.parse(requestInfos.getString("link")));
                    shareContent = builder.build();
                }
                else
                {
                    Bitmap shareBitmap = BitmapFactory.decodeFile(requestInfos.getString("picture"));
                    SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
                    SharePhoto photo = new SharePhoto.Builder().setBitmap(shareBitmap).build();
                    builder.addPhoto(photo);
                    shareContent = builder.build();
                }

                ShareDialog shareDialog = new ShareDialog(mContext);

                // When no share mode can show the built content, a "backLink" turns the request
                // into a plain link share instead.
                if (!shareDialog.canShow(shareContent) && requestInfos.getString("backLink") != null) {
                    ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                    builder.setContentUrl(Uri.parse(requestInfos.getString("backLink")));
                    shareContent = builder.build();
                }

                // The returned code is used both to register the callback and to match the share
                // activity's result in onActivityResult.
                lastRequestCode = PluginUtils.getInstance().registerRequestCode(PluginFacebook.this, 3001);
                // Each outcome posts its status and resets the request code, type and share input,
                // which frees the slot for the next command.
                shareDialog.registerCallback(
                        callbackManager,
                        new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result result) {
                                MoYuLog.i("onSuccess"+result.getPostId());
                                PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
                                curRequestCode = -1;
                                curRequestType = 0;
                                requestInfos = null;
                            }

                            @Override
                            public void onCancel() {
                                MoYuLog.i("onCancel");
                                PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                                curRequestCode = -1;
                                curRequestType = 0;
                                requestInfos = null;
                            }

                            @Override
                            public void onError(FacebookException e) {
                                MoYuLog.e("onError" + e.toString(), e);
                                PluginUtils.onPluginResultAsync(curRequestCode, 4, e.toString());
                                curRequestCode = -1;
                                curRequestType = 0;
                                requestInfos = null;
                            }
                        },
                        lastRequestCode
                );

                // "auto" lets the SDK choose a mode; null or "web" forces the web dialog. Any
                // other value matches no branch, so no dialog is shown.
                if ("auto".equals(defaultMode)) {
                    shareDialog.show(shareContent);
                }
                else if (defaultMode == null || "web".equals(defaultMode)) {
                    shareDialog.show(shareContent, ShareDialog.Mode.WEB);
                }
                else if ("native".equals(defaultMode)) {
                    shareDialog.show(shareContent, ShareDialog.Mode.NATIVE);
                }
                else if ("feed".equals(defaultMode)) {
                    shareDialog.show(shareContent, ShareDialog.Mode.FEED);
                }
            }
        });
    }

    private void showLoading() {
        // Only one spinner exists at a time; it is cancelable so the user can abort through
        // mCancelListener.
        if (mSpinner == null) {
            mSpinner = new AlphaProgressDialog(mContext);
            mSpinner.show();
            mSpinner.setOnCancelListener(mCancelListener);
            mSpinner.setCancelable(true);
        }
    }

    private void closeLoading() {
        // Safe to call when no spinner is showing, so every completion path can call it
        // unconditionally.
        if (mSpinner != null) {
            mSpinner.dismiss();
            mSpinner = null;
        }
    }

    /**
     * Runs after a successful login or when the current token already holds the needed
     * permissions, and branches on curRequestType.
     */
    private void doAfterRequest()
    {
        if (curRequestType == 2) {
            // A token now exists, so PluginFacebookGetFriends sends the friend request instead of
            // logging in again.
            PluginFacebookGetFriends();
            return;
        } else if (curRequestType == 3) {
            // Share path: the user id is fetched first, and the share starts only if that fetch
            // succeeds; an error reports status 4 and clears the request.
            showLoading();
            String fields = "id";
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                JSONObject object,
                                GraphResponse response)
                        {
                            if (response.getError() != null) {
                                PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
                                curRequestCode = -1;
                                curRequestType = 0;
                                requestInfos = null;
                            } else {
                                lastUid = object.optString("id");
                                shareToFacebook();
                            }
                            closeLoading();
                        }
                    });
            request.getParameters().putString("fields", fields);
            request.executeAsync();
            return;
        }
        // Plain login with a cached id reports it at once, e.g. lastUid "123" gives {"id":"123"},
        // and frees the slot; the fetch below still runs to refresh lastUid.
        if (lastUid != null) {
            MoYuLog.i("success id" + lastUid);
            PluginUtils.onPluginResultAsync(curRequestCode, 0, String.format("{\"id\":\"%s\"}", lastUid));
            curRequestCode = -1;
        }

        //获取资料
        showLoading();
        // Asks only for the "id" field, so the success result is the JSON object holding that id.
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response)
                    {
                        // On a profile fetch error, the request is closed with an error result.
                        if (response.getError() != null) {
                            MoYuLog.i("loginToFacebook getError");
                            PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
                        } else {
                            MoYuLog.i("loginToFacebook"+object.toString());
                            // optString yields an empty string when the response has no "id".
                            lastUid = object.optString("id");
                            PluginUtils.onPluginResultAsync(curRequestCode, 0, object.toString());
                        }
                        // The slot is freed on both outcomes, and the spinner is closed
                        // afterwards.
                        curRequestCode = -1;
                        closeLoading();
                    }
                });
        String fields = "id";
        request.getParameters().putString("fields", fields);
        request.executeAsync();
    }

    private void loginToFacebook()
    {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only public_profile is requested; the set is compared against the current
                // token's permissions below.
                List<String> permission_list = new ArrayList<String>();
                permission_list.add("public_profile");
                final Set<String> permissions = Collections.unmodifiableSet(new HashSet<String>(permission_list));
                AccessToken loginToken = AccessToken.getCurrentAccessToken();
                MoYuLog.i("loginToFacebook()");
                if (!m_loginInited) {
                    m_loginInited = true;
                    // Login results are delivered through callbackManager, so they arrive only
                    // after onActivityResult forwards the login activity's result.
                    LoginManager.getInstance().registerCallback(
                            callbackManager,
                            new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    doAfterRequest();
                                }

                                @Override
                                public void onCancel() {
                                    lastUid = null;
                                    PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                                    curRequestCode = -1;
                                    curRequestType = 0;
                                    requestInfos = null;
                                }

                                @Override
                                public void onError(FacebookException exception) {
                                    MoYuLog.e(exception.toString(), exception);
                                    lastUid = null;
                                    PluginUtils.onPluginResultAsync(curRequestCode, 4, exception.toString());
                                    curRequestCode = -1;
                                    curRequestType = 0;
                                    requestInfos = null;
                                }
                            }
                    );
                }
                // A login screen is shown only when there is no token or it lacks a requested
                // permission; otherwise the follow-up step runs at once.
                if (loginToken == null || !loginToken.getPermissions().containsAll(permissions)) {
                    MoYuLog.i("logInWithReadPermissions(mContext, permissions)");
                    LoginManager.getInstance().logInWithReadPermissions(mContext, permissions);
                } else {
                    doAfterRequest();
                }
            }
        });
    }

    private void logoutFacebook()
    {
        // Logout always reports success, whether or not a session existed.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastUid = null;
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
                curRequestCode = -1;
            }
        });
    }

    /**
     * Builds a fixed summary string such as "Brief:Android Facebook Plugin; PluginVersion:0.1; SDK
     * Version:<sdk>; Platform:Android; Programmer:dev".
     */
    public String getPluginInfo()
    {
        String brief = "Android Facebook Plugin";
        String platform = "Android";
        String programmer = "dev";
        String pluginVersion = "0.1";
        String sdkVersion = FacebookSdk.getSdkVersion();

        StringBuffer plugin_info_buffer = new StringBuffer();
        plugin_info_buffer.append("Brief:");
        plugin_info_buffer.append(brief);
        plugin_info_buffer.append("; ");
        plugin_info_buffer.append("PluginVersion:");
        plugin_info_buffer.append(pluginVersion);
        plugin_info_buffer.append("; ");
        plugin_info_buffer.append("SDK Version:");
        plugin_info_buffer.append(sdkVersion);
        plugin_info_buffer.append("; ");
        plugin_info_buffer.append("Platform:");
        plugin_info_buffer.append(platform);
        plugin_info_buffer.append("; ");
        plugin_info_buffer.append("Programmer:");
        plugin_info_buffer.append(programmer);
        return plugin_info_buffer.toString();
    }

    /**
     * Only "defaultMode" is read; a null object or a missing key leaves the current mode
     * unchanged, and a read failure is logged and ignored.
     */
    public void changeConfigs(JSONObject configs_json) {
        if (configs_json != null) {
            if (configs_json.has("defaultMode")) {
                try {
                    defaultMode = configs_json.getString("defaultMode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * While a request is pending, a new one is refused at once with status 2 under its own code,
     * leaving the pending request untouched.
     */
    public void sendCommand(int requestCode, int func_id, JSONObject params)
    {
        if (this.curRequestCode >= 0) {
            PluginUtils.onPluginResultAsync(requestCode, 2, null);
            return;
        }
        MoYuLog.i("PluginFacebook sendCommand ");
        this.curRequestCode = requestCode;
        // Share command: "backUrl" is kept only alongside "image". Type 3 makes the login path
        // fetch the user id and then call shareToFacebook with this bundle.
        if (func_id == 1) {
            Bundle bundle = new Bundle();

            try {
                if (params.has("url")) {
                    bundle.putString("link", params.getString("url"));
                }
                if (params.has("image")) {
                    bundle.putString("picture", params.getString("image"));
                    if (params.has("backUrl")) {
                        bundle.putString("backLink", params.getString("backUrl"));
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
            this.curRequestType = 3;
            this.requestInfos = bundle;
            loginToFacebook();
        } else if (func_id == 4) {
            this.curRequestType = 0;
            if (params != null) {
                try {
                    if (params.has("logout") && params.getBoolean("logout")) {
                        MoYuLog.i("logoutFacebook()");
                        logoutFacebook();
                        return;
                    }
                    if (params.has("getFriends") && params.getBoolean("getFriends")) {
                        //获取好友
                        MoYuLog.i("PluginFacebookGetFriends()");
                        PluginFacebookGetFriends();
                        return;
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
            loginToFacebook();
        } else if (func_id == 3) {
            try {
                String eventName = params.getString("event");
                AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
                Bundle bundle = new Bundle();
                // Known "Pre…" names are mapped to the SDK's standard event names and parameter
                // keys; any other name is logged as given.
                switch (eventName) {
                    case "PreUserLevel": {
                        bundle.putString("fb_level", params.optString("params"));
                        logger.logEvent("fb_mobile_level_achieved", bundle);
                        break;
                    }
                    case "PrePaymentInfo": {
                        // getInt throws when "params" is missing or not numeric, so the event is
                        // skipped but the command still reports success.
                        bundle.putInt("fb_success", params.getInt("params"));
                        logger.logEvent("fb_mobile_add_payment_info", bundle);
                        break;
                    }
                    case "PreRegister": {
                        bundle.putString("fb_registration_method", params.optString("params"));
                        logger.logEvent("fb_mobile_complete_registration", bundle);
                        break;
                    }
                    case "PreTutorial": {
                        bundle.putString("fb_content_id", params.optString("params"));
                        bundle.putInt("fb_success", 1);
                        logger.logEvent("fb_mobile_tutorial_completion", bundle);
                        break;
                    }
                    case "PrePurchase": {
                        JSONObject priceInfo = params.getJSONObject("params");
                        bundle.putString("fb_content_id", priceInfo.optString("itemId"));
                        // A missing currency gives an empty code, which Currency.getInstance
                        // rejects with an IllegalArgumentException, caught below with the JSON errors.
                        logger.logPurchase(BigDecimal.valueOf(priceInfo.optDouble("price")), Currency.getInstance(priceInfo.optString("currency")), bundle);
                        break;
                    }
                    case "PreAchievement": {
                        bundle.putString("fb_description", params.optString("params"));
                        logger.logEvent("fb_mobile_achievement_unlocked", bundle);
                        break;
                    }
                    default: {
                        // Custom events need "params" to be a JSON object, and each of its values
                        // is copied into the bundle as a string.
                        JSONObject paramsJson = params.getJSONObject("params");
                        Iterator<String> it = paramsJson.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            bundle.putString(key, paramsJson.getString(key));
                        }
                        logger.logEvent(eventName, bundle);
                        break;
                    }
                }
            }
            catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
            curRequestCode = -1;
        }
    }

    /**
     * Every result is forwarded to callbackManager first so the SDK callbacks can fire; a share
     * activity returning no data while a request is still pending is then reported as a cancel.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == lastRequestCode && data == null) {
            if (curRequestCode >= 0) {
                PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                curRequestCode = -1;
            }
        }
    }

    public void onLifeCycle(InterfacePlugin.ActivityLifeCycle activityLifeCycleType, Bundle savedInstance)
    {
        // Only Create is handled, and it creates the callback manager that every login and share
        // depends on.
        switch (activityLifeCycleType) {
            case Create:
                PluginFacebookInit();
                break;
            default:

                break;
        }
    }

    private void PluginFacebookInit()
    {
        MoYuLog.i("PluginFacebookInit()");
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * With a token, friends are fetched with fields id, name and picture and reported as a JSON
     * array string. Without one, type 2 is set and a login starts, after which doAfterRequest
     * calls this method again.
     */
    private void PluginFacebookGetFriends()
    {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            GraphRequest graphRequest = GraphRequest.newMyFriendsRequest(token, new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray objects, GraphResponse response) {
                    // On a friend-list error, the request is closed with an error result.
                    if (response.getError() != null) {
                        MoYuLog.i("PluginFacebookGetFriends getError");
                        PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
                    } else {
                        MoYuLog.i("PluginFacebookGetFriends success" + objects.toString());
                        PluginUtils.onPluginResultAsync(curRequestCode, 0, objects.toString());
                    }
                    curRequestType = 0;
                    curRequestCode = -1;
                }
            });
            graphRequest.getParameters().putString("fields", "id,name,picture");
            graphRequest.executeAsync();
        } else {
            curRequestType = 2;
            loginToFacebook();
        }
    }

    public int getPluginFunc(){return 26;}
}
