/*
 * Runs a web purchase inside a WebViewDialog. sendCommand builds a query URL from the configured
 * purchaseUrl and the caller's params, then shows the dialog on the UI thread. The delegate
 * callbacks checkRedirectUrl and closeWebView report the outcome for the single pending request
 * code.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.WebViewDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginMol implements InterfacePlugin, WebViewDialog.WebViewDialogDelegate{
	/**
	 * A value of -1 means idle; any other value means a purchase is in flight, and a new one is
	 * refused with status 2.
	 */
	private int curRequestCode = -1;
	private String webUrl;
	
	public PluginMol(){

	}

	public int getPluginFunc(){
		return 1;
	}
	
	public String getPluginInfo(){
		return "SDK Version:Web Version; Platform:Android; Programmer:plugindev";
	}

	public void setDebugMode(boolean bDebug){

	}
	
	public void changeConfigs(JSONObject params){
		if(params != null && params.has("purchaseUrl")) {
			try {
				webUrl = params.getString("purchaseUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	public void onLifeCycle(ActivityLifeCycle state, Bundle extras){

	}
	
	public void sendCommand(int requestCode, int command, JSONObject params){
		if(command == 0){
			if(curRequestCode >= 0){
				PluginUtils.onPluginResultAsync(requestCode, 2, null);
				return;
			}
			curRequestCode = requestCode;
			try {
				// If any of the four keys is missing, a JSONException is thrown, which fails the
				// request with status 4 and frees the slot.
				String product = params.getString("product");
				String uid = params.getString("uid");
				String sid = params.getString("sid");
				String plat = params.getString("plat");
				// Example: uid 7, product a, plat b, sid 3 yield
				// purchaseUrl?uid=7&product=a&plat=b&game=1&sid=3&func=mol.
				final String requestUrl = String.format("%s?uid=%s&product=%s&plat=%s&game=1&sid=%s&func=mol", webUrl, uid, product, plat, sid);
				final Activity act = PluginUtils.getInstance().getMainActivity();
				act.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						WebViewDialog dialog = new WebViewDialog(act, requestUrl, PluginMol.this, true);
						dialog.show();
					}
				});
				
			} catch (JSONException e) {
				e.printStackTrace();
				PluginUtils.onPluginResultAsync(requestCode, 4, "{\"reason\":\"JSON format error\"}");
				curRequestCode = -1;
			}
		}
	}

	/**
	 * Matching is by substring, and true is returned only for the three result pages. The
	 * fail/cancel test comes first, so a URL containing both fail.html and success.html counts as
	 * failure.
	 */
	public boolean checkRedirectUrl(String url) {
		if(url.contains("fail.html") || url.contains("cancel.html")){
			//failed or user cancel
			PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"reason\":\"request format error\"}");
			curRequestCode = -1;
			return true;
		}else if(url.contains("success.html")){
			PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
			curRequestCode = -1;
			return true;
		}
		return false;
	}

	/**
	 * Reports status 2 with the text usercancel and frees the slot.
	 */
	@Override
	public void closeWebView() {
		PluginUtils.onPluginResultAsync(curRequestCode, 2, "usercancel");
		curRequestCode = -1;
	}
}
