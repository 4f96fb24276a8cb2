/*
 * Handles Google sign-in through a login server and a browser page, and handles FCM token
 * requests. sendCommand stores the request code for one of two channels: ckey 4 for login, logout
 * and signout, and ckey 3 for token work. It picks a curRequestType and calls doRequest, which
 * answers the caller at once, asynchronously, or after the browser returns. Login first uses the
 * cached id, then a code saved in the "GoogleCache" preferences, and only opens the browser when
 * the server sends a redirect. Pause, Resume and onActivityResult share curPageCode and
 * loginJumped. Together they decide whether the user came back from the browser with a result or
 * without one.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginGoogleAccount implements InterfacePlugin
{
	// Debug Mode
    private static final String LOG_TAG = "GoogleAccount";
	private boolean bDebug = false;

	private String configLoginUrl = "http://login.example:9991/googleir";
	
	private Activity mContext;
    private int curRequestCode = -1;
    /**
     * Set when a browser page is opened for the login channel; Pause and Resume use it to tell
     * that the user left for the browser.
     */
    private int curPageCode = -1;//-1/None,0/Login,1/SignOut
    
    private int curTokenRequestCode = -1;
    private int curRequestType = 0;//0/None,1/Login2,2/Logout,3/Signout,4/Request Token,5/Delete Token,6/Query Token

    /**
     * Filled by a successful getToken and cleared by a successful deleteToken; the query request
     * type does not read it.
     */
    private String mGooglePushToken = null;
    
    /**
     * Set only through changeConfigs "SenderId"; requestToken fails while it is null, although
     * getToken itself does not receive it.
     */
    private String mGoogleSenderId = null;
    /**
     * True once the activity paused while a browser page was pending, so Resume and
     * onActivityResult know the user actually left.
     */
    private boolean loginJumped = false;
    /**
     * Cached across login requests so a later login can answer at once without contacting the
     * server.
     */
    private String loginedGoogleId = null;

    private String requestingUrl;

    /**
     * Reads requestingUrl when it runs on the UI thread, so the URL must be set before the
     * runnable is posted.
     */
    private Runnable openUrlRunnable = new Runnable() {
		@Override
		public void run() {
			//跳转浏览器方式
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(requestingUrl));
			mContext.startActivity(browserIntent);
		}
	};

    public PluginGoogleAccount()
    {
    	mContext = PluginUtils.getInstance().getMainActivity();
    }
	@Override
	public String getPluginInfo() {
		return "Brief:Android Google+ Plugin; PluginVersion:0.1; Google Play Service SDK Version:7.5+; Platform:Android; Programmer:sam";
	}
	
	public void changeConfigs(JSONObject cfg) {
		try {
			if (cfg.has("SenderId"))
				mGoogleSenderId = cfg.getString("SenderId");
			if (cfg.has("loginUrl"))
				configLoginUrl = cfg.getString("loginUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	/* Utility Functions */
    private void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }
    private void LogD(String msg) {
        if (!bDebug) return;
        Log.d(LOG_TAG, msg);
    }
	public void setDebugMode(boolean bDebug) {
		this.bDebug = bDebug;
	}
	/* End of Utility */

	private void doRequest()
	{
		// Dispatches on curRequestType, which sendCommand set just before; token types answer
		// curTokenRequestCode and login types answer curRequestCode.
		if (curRequestType == 4) {
			requestToken();
		}
		else if (curRequestType == 5) {
			deleteToken();
		}
		else if (curRequestType == 6) {
			// A token query always answers status 1 with code 2, without looking at any stored
			// token.
			PluginUtils.onPluginResultAsync(curTokenRequestCode, 1, "{\"code\":2}");
			curTokenRequestCode = -1;
		}
		else if (curRequestType == 1) {
			if (loginedGoogleId != null) {
				PluginUtils.onPluginResultAsync(curRequestCode, 0, String.format("{\"id\":\"%s\"}", loginedGoogleId));
				curRequestCode = -1;
			}
			else
			{
				SharedPreferences sh = mContext.getSharedPreferences ("GoogleCache", Context.MODE_PRIVATE);
				// The code saved by onActivityResult after an earlier browser login; a missing
				// entry sends an empty code.
				String code = sh.getString("code", "");
				try {
					List<BasicNameValuePair> qparams = new ArrayList<>();
					qparams.add(new BasicNameValuePair("code", code));
					qparams.add(new BasicNameValuePair("deviceType", "android"));
					String params = EntityUtils.toString(new UrlEncodedFormEntity(qparams, "utf-8"));
					// With code "abc" this builds configLoginUrl +
					// "/sign?code=abc&deviceType=android", form-encoded as UTF-8.
					requestingUrl = String.format(Locale.US, "%s/sign?%s", configLoginUrl, params);
					HttpGet requester = new HttpGet(requestingUrl);
					HttpClient hc = new DefaultHttpClient();
					String response;
					try {
						// Blocks the calling thread until the server answers; the finally block
						// releases the client's connections even on failure.
						response = hc.execute(requester, new BasicResponseHandler());
					} finally {
						hc.getConnectionManager().shutdown();
					}
					JSONObject jo = new JSONObject(response);
					if (jo.has("guid")) {
						loginedGoogleId = jo.getString("guid");
						PluginUtils.onPluginResultAsync(curRequestCode, 0, String.format("{\"id\":\"%s\"}", loginedGoogleId));
						curRequestCode = -1;
						return;
					}
					// Without "guid" the server must send "redirect"; if neither is present
					// getString throws and the request fails through onNormalFail.
					requestingUrl = jo.getString("redirect");
				}
				catch (Exception e)
				{
					e.printStackTrace();
					onNormalFail();
					return;
				}
				curPageCode = 0;
				mContext.runOnUiThread(openUrlRunnable);
			}
		}
		else if (curRequestType == 2) {
			// Logout completes locally: it drops the cached id and code and reports success at
			// once without opening the browser.
			requestingUrl = String.format(Locale.US, "%s/signout?deviceType=android", configLoginUrl);
			curPageCode = 1;
			loginedGoogleId = null;
			mContext.getSharedPreferences("GoogleCache", Context.MODE_PRIVATE).edit().clear().commit();
			curPageCode = -1;
			PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
			curRequestCode = -1;
		}
		else if (curRequestType == 3) {
			// Signout clears local state, then opens the disconnect page; its result arrives later
			// through Resume or onActivityResult with curPageCode 1.
			requestingUrl = String.format(Locale.US, "%s/disconnect?deviceType=android", configLoginUrl);
			curPageCode = 1;
			loginedGoogleId = null;
			mContext.getSharedPreferences("GoogleCache", Context.MODE_PRIVATE).edit().clear().commit();
			mContext.runOnUiThread(openUrlRunnable);
		}
	}

	private void onNormalFail()
	{
		// The login channel is checked first, so only one pending request receives the status 4
		// failure per call.
		if (curRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"code\":1}");
			curRequestCode = -1;
		}
		else if (curTokenRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, "{\"code\":1}");
			curTokenRequestCode = -1;
		}
	}

	@Override
	public void sendCommand(int nRequestCode, int ckey, JSONObject cmd) {
        if (ckey == 4) {
			// Status 2 rejects a new login-channel request while another one is still unanswered.
			if (curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(nRequestCode, 2, null);
				return;
			}
			
			curRequestCode = nRequestCode;
			// Plain login is the default; the "logout" or "signout" flags override it, and logout
			// is checked first.
			curRequestType = 1;
			if (cmd != null) {
				try {
					boolean click = cmd.has("click") && cmd.getBoolean("click");
					if (cmd.has("logout") && cmd.getBoolean("logout")) {//Logout
						curRequestType = 2;
					}
					else if (cmd.has("signout") && cmd.getBoolean("signout")) {//Signout
						curRequestType = 3;
					}
				} catch (JSONException e) {
					LogE("JSON Error", e);
				}
			}
		}
		else if (ckey == 3) {
			if (curTokenRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(nRequestCode, 2, null);
				return;
			}
			
			curTokenRequestCode = nRequestCode;
			// Query is the default token action; "init" requests a token and "delete" removes it.
			curRequestType = 6;
			if (cmd != null) {
				try {
					if (cmd.has("init") && cmd.getBoolean("init")) {//Request Token
						curRequestType = 4;
					}
					else if (cmd.has("delete") && cmd.getBoolean("delete")) {//Delete Token
						curRequestType = 5;
					}
				} catch (JSONException e) {
					LogE("JSON Error", e);
				}
			}
		}
		
    	// Runs for every ckey, acting on whatever curRequestType was last set.
    	doRequest();
	}

	private void requestToken() {
		if (mGoogleSenderId == null) {
			PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
			curTokenRequestCode = -1;
			return;
		}

		Log.i(LOG_TAG, "Start Request Token:" + mGoogleSenderId);

		// The listener is registered against the activity, and on completion it answers and clears
		// the token request code.
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(mContext, new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							if(curTokenRequestCode>=0) {
								PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
								curTokenRequestCode=-1;
								LogD("request token fail");
							}
							return;
						}else{
							// Get the FCM token
							mGooglePushToken = task.getResult();
							if(curTokenRequestCode>=0) {
								PluginUtils.onPluginResultAsync(curTokenRequestCode, 0, mGooglePushToken);
								curTokenRequestCode=-1;
								LogD("request token success");
							}
						}

					}
				});
	}
	private void deleteToken() {
		FirebaseMessaging.getInstance().deleteToken()
				.addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (!task.isSuccessful()) {
							// Both outcomes answer curTokenRequestCode without a >= 0 check, then
							// clear it.
							PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
							LogD("delete token fail");
						}else{
							mGooglePushToken = null;
							PluginUtils.onPluginResultAsync(curTokenRequestCode, 0, null);
							LogD("delete token success");
						}
						curTokenRequestCode=-1;
					}
				});
	}
	
	public void onLifeCycle(ActivityLifeCycle event, Bundle savedInstanceState) {
		switch (event)
		{
		case Create:
			MoYuLog.i("create");
			// Passes the launch intent through the -10000 sentinel pair so that a browser redirect
			// that started the activity is cached.
			onActivityResult(-10000, -10000, mContext.getIntent());
			break;
		case Pause:
			// Pausing while a page is pending means the browser has taken focus.
			if (curPageCode >= 0) {
				loginJumped = true;
			}
			break;
		case Resume:
			MoYuLog.i("Resume");
			// Resuming from the browser with the request still unanswered reports status 2. Any
			// result delivered earlier through onActivityResult has already cleared
			// curRequestCode.
			if (loginJumped && curPageCode >= 0) {
				if (curRequestCode >= 0) {
					PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
					curRequestCode = -1;
				}
			}
			loginJumped = false;
			curPageCode = -1;
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		MoYuLog.i("onActivityResult"+requestCode+resultCode+(data != null ? data.getExtras() : null));

		// Only the sentinel pair with a non-null intent is handled; real activity results are
		// ignored.
		if (requestCode != -10000 || resultCode != -10000 || data == null)
			return;

		Uri uri = data.getData();

		if (uri == null || uri.getScheme() == null)
			return;
		// A browser return marked frombrowse=1 with a guid stores the id in memory and caches its
		// code for future server sign-ins.
		if ("1".equals(uri.getQueryParameter("frombrowse")) && uri.getQueryParameter("guid") != null) {
			loginedGoogleId = uri.getQueryParameter("guid");
			mContext.getSharedPreferences("GoogleCache", Context.MODE_PRIVATE).edit()
					.putString("code", uri.getQueryParameter("code"))
					.commit();
		}


		// Without a pending browser page that the user left for, only the caching above takes
		// effect.
		if (!loginJumped || curPageCode < 0)
			return;

		if (curRequestCode >= 0) {
			// Page 0 is a login, answered with the id or status 4; any other page is signout,
			// answered with success.
			if (curPageCode == 0) {
				if (loginedGoogleId != null) {
					MoYuLog.i("loginedGoogleId success");
					PluginUtils.onPluginResultAsync(curRequestCode, 0, String.format("{\"id\":\"%s\"}", loginedGoogleId));
				} else{
					MoYuLog.i("loginedGoogleId eResultFail");
					PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
				}
			}
			else {
				MoYuLog.i("eResultSuccess");
				PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
			}
			curRequestCode = -1;
		}
		loginJumped = false;
		curPageCode = -1;
	}

	@Override
	public int getPluginFunc() {

		return 24;
	}
}
