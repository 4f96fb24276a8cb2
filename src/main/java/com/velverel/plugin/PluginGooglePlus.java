/*
 * Bridges Google sign-in and Firebase Cloud Messaging tokens to the plugin host. sendCommand
 * records a pending request code and picks an operation type. It then checks the cached Play
 * Services status and either runs the operation through doRequest or first offers a resolution
 * dialog. Results come back asynchronously through PluginUtils.onPluginResultAsync, either from
 * task listeners or from onActivityResult, which matches the request codes registered for the
 * sign-in and recovery activities. Account commands (4) and token commands (3) keep separate
 * pending codes but share curRequestType. changeConfigs must supply a SenderId before sign-in,
 * sign-out, revoke or token fetch can run.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginGooglePlus implements InterfacePlugin{
	private static final String LOG_TAG = "GooglePlus";
	private Activity mContext;
	
	private String mGoogleSenderId;
	/**
	 * Pending request codes for account and token commands. A value of -1 means none is in flight;
	 * a value of 0 or more makes a second request of the same kind get status 2.
	 */
	private int curRequestCode = -1, curTokenRequestCode = -1;
	/**
	 * Codes registered with PluginUtils for the sign-in and error-recovery activities. They are
	 * matched in onActivityResult and reset to -1 once handled.
	 */
	private int signInRequestCode = -1, recoverRequestCode = -1;
	
	/**
	 * Operation chosen by sendCommand and run by doRequest: 1 login, 2 revoke access, 3 sign out,
	 * 4 fetch token, 5 delete token, 6 a token command with neither flag set.
	 */
	private int curRequestType = 0;
	
	private boolean bDebug = true;
	private String mGooglePushToken = null;
	private boolean mIntentInProgress = false;
	/**
	 * Cached result of the Play Services availability check, refreshed at construction, on Resume
	 * and after a recovery activity returns.
	 */
	private int googleAvailable;
	private GoogleSignInClient mGoogleSignInClient;
	
	public PluginGooglePlus(){
		mContext = PluginUtils.getInstance().getMainActivity();
		googleAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
	}

	public int getPluginFunc(){
		return 24;
	}
	
	public String getPluginInfo(){
		return "Brief:Android Google+ Plugin; PluginVersion:0.1; Google Play Service SDK Version:7.5+; Platform:Android; Programmer:plugindev";
	}
	
	/**
	 * Only the SenderId key triggers work; without it the sign-in client stays unbuilt. A
	 * JSONException is printed and otherwise ignored.
	 */
	public void changeConfigs(JSONObject params){
		try {
			if(params.has("SenderId")) {
				mGoogleSenderId = params.getString("SenderId");
				Log.e("PluginGooglePlus", "changeConfigs" + mGoogleSenderId);
				// Each call rebuilds the sign-in client, so reconfiguring replaces the previous
				// one.
				initGoogle();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * doRequest relies on mGoogleSignInClient staying null until a sender id has been set.
	 */
	private void initGoogle(){
		if(mGoogleSenderId == null) return;
		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();
		// Build a GoogleSignInClient with the options specified by gso.
		mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);

		LogD("initGoogle" + mGoogleSenderId);
	}
	
	private void LogE(String msg, Exception e){
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}
	
	private void LogD(String msg){
		if(bDebug)
			Log.d(LOG_TAG, msg);
	}
	

	public void setDebugMode(boolean bDebug){
		this.bDebug = bDebug;
	}
	
	/**
	 * Re-checks availability on Resume so a Play Services change made while paused is seen by the
	 * next sendCommand.
	 */
	public void onLifeCycle(ActivityLifeCycle state, Bundle extra) {
		switch (state){
		case Resume:
			googleAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
			break;
		default:
			break;
		}
	}
	
	public void sendCommand(int requestCode, int command, JSONObject params){
		LogD("params" + params + command);
		boolean doRecover = false;
		if(command == 4){
			if(curRequestCode >= 0){
				// The new request gets status 2 and the pending one is left untouched.
				PluginUtils.onPluginResultAsync(requestCode, 2, null);
				return;
			}
			curRequestCode = requestCode;
			curRequestType = 1;
			
			// Flags are checked in order, so logout wins over signout when both are true. click
			// only matters when Play Services is unavailable.
			if(params != null){
				try {
					if(params.has("click"))
						doRecover = params.getBoolean("click");
					if(params.has("logout") && params.getBoolean("logout")){
						curRequestType = 2;
					}else if(params.has("signout") && params.getBoolean("signout")){
						curRequestType = 3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(command == 3){
			if(curTokenRequestCode >= 0){
				PluginUtils.onPluginResultAsync(requestCode, 2, null);
				return;
			}
			curTokenRequestCode = requestCode;
			// Type 6 is the default when neither init nor delete is true; doRequest answers it
			// immediately with {"code":2} and makes no Firebase call.
			curRequestType = 6;
			if(params != null){
				try {
					if(params.has("init") && params.getBoolean("init")){
						curRequestType = 4;
					}else if(params.has("delete") && params.getBoolean("delete")){
						curRequestType = 5;
					}
				} catch (JSONException e) {
					LogE("JSON Error", e);
				}
			}
		}

		// When Play Services is unavailable, click lets the user try the resolution dialog;
		// otherwise the pending request fails at once through onNormalFail.
		if(googleAvailable != ConnectionResult.SUCCESS){
			LogD("googleAvailable != ConnectionResult.SUCCESS");
			if(doRecover){
				mContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(GoogleApiAvailability.getInstance().isUserResolvableError(googleAvailable)){
							// The registered code lets onActivityResult tell the dialog's result
							// apart from the sign-in result.
							recoverRequestCode = PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this, 10);
							GoogleApiAvailability.getInstance().getErrorDialog(mContext, googleAvailable, recoverRequestCode).show();
							
							mIntentInProgress = true;	
						}else{
							onNormalFail();
						}
					}
				});
				
			}else{
				onNormalFail();
			}
		}else
			doRequest();
	}
	
	/**
	 * Dispatches the operation chosen by sendCommand. It is called directly when Play Services is
	 * available, or from onActivityResult after a successful recovery.
	 */
	private void doRequest(){
		// Without a SenderId from changeConfigs there is no sign-in client.
		if(curRequestType >= 1 && curRequestType <= 3 && mGoogleSignInClient == null){
			PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
			curRequestCode = -1;
			return;
		}
		switch(curRequestType){
		case 1:
			login();
			break;
		case 2:
			revokeAccess();
			break;
		case 3:
			signOut();
			break;
		case 4:
			requestToken();
			break;
		case 5:
			deleteToken();
			break;
		case 6:
			PluginUtils.onPluginResultAsync(curTokenRequestCode, 1, "{\"code\":2}");
			curTokenRequestCode = -1;
			break;
		}
	}
	
	/**
	 * Fails whichever request is pending, account first; if both are pending, only the account
	 * request is answered.
	 */
	private void onNormalFail(){
		if(curRequestCode >= 0){
			PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"code\":1}");
			curRequestCode = -1;
		}else if(curTokenRequestCode >= 0){
			PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, "{\"code\":1}");
			curTokenRequestCode = -1;
		}
	}
	
	/**
	 * The sign-in activity starts on the UI thread, and its result arrives in onActivityResult
	 * under signInRequestCode.
	 */
	private void login(){
		mContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				signInRequestCode = PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this, 20);
				Intent signInIntent = mGoogleSignInClient.getSignInIntent();
				mContext.startActivityForResult(signInIntent, signInRequestCode);
				MoYuLog.i("login");
			}
		});
	}
	
	private void signOut(){
		// Status 0 is reported whatever the task outcome, because the listener does not inspect
		// the task.
		mGoogleSignInClient.signOut().addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
				curRequestCode = -1;
				LogD("sign out success");
			}
		});
	}
	
	private void revokeAccess(){
		mGoogleSignInClient.revokeAccess().addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
				curRequestCode = -1;
				LogD("revoke access success");
			}
		});
	}
	
	private void requestToken(){
		if(mGoogleSenderId == null){
			PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
			curTokenRequestCode = -1;
			return;
		}

		// Registering the listener with the activity ties it to that activity's lifecycle. The
		// pending code is re-checked inside because it may have been cleared in the meantime.
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(mContext, new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							if (curTokenRequestCode >= 0) {
								PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
								curTokenRequestCode = -1;
								LogD("request token fail");
							}
							return;
						}

						// Get the new FCM registration token
						mGooglePushToken = task.getResult();
						if(curTokenRequestCode >= 0){
							PluginUtils.onPluginResultAsync(curTokenRequestCode, 0, mGooglePushToken);
							curTokenRequestCode = -1;
							LogD("request token success");
						}
					}
		});

	}
	
	private void deleteToken(){
		FirebaseMessaging.getInstance().deleteToken()
				.addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (!task.isSuccessful()) {
							PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
							LogD("delete token fail");
						} else {
							// The cached token is cleared only after a successful delete.
							mGooglePushToken = null;
							PluginUtils.onPluginResultAsync(curTokenRequestCode, 0, null);
							LogD("delete token success");
						}
						curTokenRequestCode = -1;
					}
		});
	}
	
	/**
	 * Reacts only to the two registered codes. Sign-in with RESULT_OK hands the intent to
	 * handleSignInResult, and recovery with RESULT_OK reruns doRequest with the stored type.
	 * RESULT_CANCELED answers status 2 and any other result answers status 4. If no account
	 * request is pending, only the code reset below happens.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Bundle extras = data != null ? data.getExtras() : null;
		LogD("onActivityResult" + requestCode + resultCode + extras);
		if (extras != null) {
			for (String key : extras.keySet()) {
				MoYuLog.i("bundle" + key + "value" + extras.get(key));
			}
		}
		if(requestCode == signInRequestCode || requestCode == recoverRequestCode){
			mIntentInProgress = false;
			if (curRequestCode >= 0) {
				if (resultCode == Activity.RESULT_OK) {
					if(requestCode == signInRequestCode) {
						Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
						LogD("task:" + task);
						handleSignInResult(task);
					}else
						doRequest();

				}else{
					if (resultCode == Activity.RESULT_CANCELED) {
						LogD("Cancel during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
					} else {
						LogD("Error during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
					}
					curRequestCode = -1;
				}
			}


			// Both codes are cleared after handling, and a finished recovery refreshes
			// googleAvailable so later commands see the new status.
			if(requestCode == signInRequestCode) {
			    signInRequestCode = -1;
			}else{
                recoverRequestCode = -1;
                googleAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
			}
		}
	}

	/**
	 * getResult throws ApiException when sign-in failed. Success reports the account id as
	 * {"id":"..."}, and failure reports status 4 with {"code":2}; both free the account slot.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			PluginUtils.onPluginResultAsync(curRequestCode, 0,
					String.format("{\"id\":\"%s\"}", account.getId()));
			curRequestCode = -1;
			LogD("success:" + account.getId() + "-" + account.getIdToken() + "-");

		} catch (ApiException e) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4,
					"{\"code\":2}");
			curRequestCode = -1;
			LogE("signInResult:failed code=" + e.getStatusCode() + e.getMessage(), e);
		}
	}
}
