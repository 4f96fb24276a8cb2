/*
 * Wraps the AppsFlyer SDK as a plugin. The constructor reads the app id from resources,
 * changeConfigs may replace it, and the Create lifecycle event initialises and starts tracking
 * with whichever id is current, so config changes after Create do not reach init. Command type 3
 * either sets the customer user id, forwards a named event with its params, or maps preset game
 * events: a purchase becomes af_purchase, other presets are dropped, and any other name is sent as
 * is.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.velverel.irzclash.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppsFlyer plugin 用于统计
 *
 */
public class PluginAppsflyer implements InterfacePlugin{
	
	private static final String TAG_APPSFLYER = "PluginAppsflyer";
	private boolean inited = false;
	private int curRequestCode = -1;
	/**
	 * The main activity captured at construction is the context for every trackEvent call and
	 * supplies the Application passed to startTracking.
	 */
	private Activity mContext = null;
	private String appId;
	
	
	public PluginAppsflyer()
	{
		// PluginUtils must already hold the main activity, since the next line dereferences it.
		mContext = PluginUtils.getInstance().getMainActivity();
		appId = mContext.getResources().getString(R.string.af_app_id);
	}
	
	@Override
	public void changeConfigs(JSONObject configs) {
		// configs must not be null; only an appId key overrides the resource value.
		if(configs.has("appId"))
			appId = configs.optString("appId");
	}

	@Override
	public void setDebugMode(boolean mode) {
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle eventType, Bundle arguments) {
		// Only Create triggers SDK setup; every other lifecycle event is ignored.
		switch (eventType) 
		{
		case Create:
			// Every callback is empty, so conversion and attribution data are received and
			// discarded.
			AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
	            @Override
	            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
	            }
	            @Override
	            public void onInstallConversionFailure(String errorMessage) {
	            }

	            @Override
	            public void onAppOpenAttribution(Map<String, String> conversionData) {
	            }

	            @Override
	            public void onAttributionFailure(String errorMessage) {
	            }
	        };
	        
	        // Uninstall tracking is enabled before init, and init precedes startTracking; any
	        // exception from these calls is printed and swallowed.
	        try{
		        AppsFlyerLib.getInstance().enableUninstallTracking(mContext.getResources().getString(R.string.af_sender_id));
		        AppsFlyerLib.getInstance().init(appId, conversionListener);
		        AppsFlyerLib.getInstance().startTracking(mContext.getApplication());
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	        
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public String getPluginInfo() {
		return TAG_APPSFLYER;
	}

	@Override
	public int getPluginFunc(){
		// The host reads this fixed function code to identify the plugin; PluginCafe reports 9.
		return 8;
	}
	@Override
	public void sendCommand(final int requestCode, int commandType, final JSONObject args) {
		// Only command type 3 is handled, and no result is sent back for any command.
		if(commandType == 3)
		{
			try
			{
				// callKey takes precedence over event. Value 0 sets the user id, 5 forwards a
				// custom event, and any other value does nothing.
				if(args.has("callKey"))
				{
					int callKey = args.getInt("callKey");
					if(callKey == 0){
						setUserInfos(args);
					}
					else if(callKey == 5){
						onEvent(args);
					}
				}else if(args.has("event")){
					String event = args.getString("event");
	    			Map<String, Object> eventValue = new HashMap<String, Object>();
	    			
	    			//先判断游戏事件与AF事件的对应
	    			int afFlag = -1;
	    			// Names that are not listed keep afFlag at -1 and fall through to the
	    			// custom-event branch.
	    			switch (event) {
	    			case "PrePurchase":
	    				afFlag = 0;
	    				break;
	    			case "PreUserLevel":
	    				afFlag = 1;
	    				break;
	    			case "PreTutorial":
	    				afFlag = 2;
	    				break;
	    			case "PreAchievement":
	    				afFlag = 3;
	    				break;
	    			case "PrePaymentInfo":
	    				afFlag = 4;
	    				break;
	    			case "PreRegister":
	    				afFlag = 5;
	    				break;
	    			}

	    			// Example: PrePurchase with params {price: 4.99, itemId: gem, currency: USD}
	    			// is tracked as af_purchase with af_revenue 4.99, af_content_id gem and
	    			// af_currency USD. A missing price becomes NaN through optDouble.
	    			if(afFlag == 0)//为预设购买记录
	    			{
	    				//Purchase
	    				JSONObject purchase = args.getJSONObject("params");
	    				eventValue.put("af_revenue", purchase.optDouble("price"));
	    				eventValue.put("af_content_id", purchase.optString("itemId"));
	    				eventValue.put("af_currency", purchase.optString("currency"));
	    				AppsFlyerLib.getInstance().trackEvent(mContext,"af_purchase",eventValue);
	    			}else if(afFlag ==1 || afFlag == 2 || afFlag==3 || afFlag==4 || afFlag==5){
	    				//其他预设事件不上报
	    			}else{
	    				//Some Custom Events
	    				JSONObject customParams = args.getJSONObject("params");
	    				// Each params entry is copied unconverted, so nested JSON objects or
	    				// arrays go into the map as they are. A missing params object throws, and
	    				// the event is not sent.
	    				Iterator<String> customParamsIterator = customParams.keys();
	    				while(customParamsIterator.hasNext()){
	    					String key = customParamsIterator.next();
	                        eventValue.put(key, customParams.get(key));
	    				}
	    				AppsFlyerLib.getInstance().trackEvent(mContext,event,eventValue);
	    			}
				}
			}catch(Exception e){
				e.printStackTrace();		
			}
		}
		
	}
	
	public void setUserInfos(JSONObject args)
	{
		// When uid is absent, optString's default value is still passed on; the call is not
		// skipped.
		String uid = args.optString("uid");
		AppsFlyerLib.getInstance().setCustomerUserId(uid);
	}
	
	public void onEvent(JSONObject args)
	{
		// A missing eventId leaves it null, and nothing is tracked. A missing or malformed params
		// object only leaves the map empty or partly filled, and the event is still sent.
		String eventId = null;
		Map<String, Object> eventValue = null;
		try {
			eventId = args.getString("eventId");
		} catch (JSONException e) {
	        e.printStackTrace();
		}
		
		try 
		{
			eventValue = new HashMap<String, Object>();
			JSONObject param = args.getJSONObject("params");
		    Iterator<String> customParamsIterator = param.keys();
			while(customParamsIterator.hasNext())
			{
				String key = customParamsIterator.next();
		        eventValue.put(key, param.get(key));
		    }
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		if(eventId != null){
			AppsFlyerLib.getInstance().trackEvent(mContext,eventId,eventValue);
		}
	}

}
