/*
 * Forwards game analytics to the TalkingData SDK. onLifeCycle initialises the SDK once on Create
 * with app and channel ids read from string resources, and relays Resume and Pause. sendCommand
 * with command 3 routes on the callKey field to account, currency, item, mission or custom-event
 * calls. Nothing is reported back to the caller; JSON errors are printed, and the call is either
 * skipped or made with default values.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.irzclash.R;
import com.velverel.plugin.helper.MoYuLog;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginTalkingData implements InterfacePlugin {
	/**
	 * Guards TalkingDataGA.init so that a repeated Create does not initialise the SDK twice.
	 */
	private boolean inited = false;
	/**
	 * Created on the first setUserInfos and reused afterwards, so later calls only update the
	 * level.
	 */
	private TDGAAccount mAccount = null;
	private int curRequestCode = -1;
	private Activity mContext;
	private static final String TAG_TALKING_DATA = "PluginTalkingData";

	private String appId = "";
	private String channelId = "";

	public PluginTalkingData() {
		mContext = PluginUtils.getInstance().getMainActivity();
		// Both ids are read once here and used later by PluginTalkingDataInit.
		appId =mContext.getResources().getString(R.string.talking_data_app_id);
		channelId =mContext.getResources().getString(R.string.talking_data_channel_id);
	}

	public String getPluginInfo() {
		return "PluginTalkingData";
	}

	public int getPluginFunc() {
		return 8;
	}

	public void setDebugMode(boolean bDebug) {

	}

	@Override
	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle state,
			Bundle extra) {
		switch (state){
			case Create:
				PluginTalkingDataInit();
				MoYuLog.i("PluginTalkingDataInit");
				break;
			case Resume:
				TalkingDataGA.onResume(mContext);
				MoYuLog.i("TalkingDataGA.onResume(mContext);");
				break;
			case Pause:
				TalkingDataGA.onPause(mContext);
				MoYuLog.i("TalkingDataGA.onPause(mContext);");
				break;
			default:
				break;
		}

	}

	/**
	 * The inited flag turns every call after the first into a no-op.
	 */
	public void PluginTalkingDataInit() {
		if (!inited) {
			inited = true;
			TalkingDataGA.init(mContext, appId, channelId);
		}
	}


	public void changeConfigs(JSONObject params){

	}

	/**
	 * Only command 3 is handled. A missing callKey, or a value outside 0 to 5, does nothing.
	 */
	public void sendCommand(int requestCode, int command, JSONObject params){
		if(command == 3) {
			try {
				int callKey = params.getInt("callKey");
				if (callKey == 0) {
					setUserInfos(params);
				} else if (callKey == 1) {
					onReward(params);
				} else if (callKey == 2) {
					onPurchase(params);
				} else if (callKey == 3) {
					onUse(params);
				} else if (callKey == 4) {
					onGameTask(params);
				} else if (callKey == 5) {
					onEvent(params);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	/*
	 * params: {"callKey":0, "uid":XXX, "sid":Server Id, "aType":XXX, "level":XXX}
	 */
	public void setUserInfos(JSONObject params) {
		// On a JSON failure, keys read before the failing one keep their values and later ones
		// keep these defaults. Example: params without aType keep uid and sid but use type7 and
		// level 0.
		String uid = null, aType = "type7", sid = null;
		int level = 0;
		try {
			uid = params.optString("uid");
			sid = params.optString("sid");
			aType = params.getString("aType");
			level = params.getInt("level");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Account id, server and type are set only once. An aType not listed below leaves the type
		// unset.
		if(mAccount == null){
			mAccount = TDGAAccount.setAccount(uid);
			mAccount.setGameServer(sid);
			switch (aType) {
				case "Anonymous":
					mAccount.setAccountType(TDGAAccount.AccountType.TYPE3);
					break;
				case "type3":
					mAccount.setAccountType(TDGAAccount.AccountType.TYPE4);
					break;
				case "type4":
					mAccount.setAccountType(TDGAAccount.AccountType.TYPE5);
					break;
				case "type5":
					mAccount.setAccountType(TDGAAccount.AccountType.TYPE6);
					break;
				case "type7":
					mAccount.setAccountType(TDGAAccount.AccountType.TYPE7);
					break;
				case "facebook":
					mAccount.setAccountType(TDGAAccount.AccountType.TYPE1);
					break;
				case "gamecenter":
					mAccount.setAccountType(TDGAAccount.AccountType.TYPE2);
					break;
			}
		}

		// Runs on every call, including the first, so the level always reflects the latest params.
		mAccount.setLevel(level);
	}

	/*
	 * params: {"callKey":1, "number":XXX, "reason":XXX}
	 */
	public void onReward(JSONObject params) {
		try {
			TDGAVirtualCurrency.onReward(params.getDouble("number"), params.getString("reason"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * params: {"callKey":2, "item":XXX, "itemNumber":XXX, "itemPrice":XXX}
	 */
	public void onPurchase(JSONObject params) {
		try {
			TDGAItem.onPurchase(params.getString("item"), params.getInt("itemNumber"), params.getDouble("itemPrice"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * params: {"callKey":3, "item":XXX, "itemNumber":XXX}
	 */
	public void onUse(JSONObject params) {
		try {
			TDGAItem.onUse(params.getString("item"), params.getInt("itemNumber"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * params: {"callKey":4, "taskType":XXX, "cause":XXX, "missionId":XXX}
	 */
	public void onGameTask(JSONObject params) {
		// Unknown taskType values are ignored, and only Failed requires cause. A missing missionId
		// becomes an empty string through optString.
		try {
			String taskType = params.getString("taskType");
			switch(taskType){
			case "Begin":
				TDGAMission.onBegin(params.optString("missionId"));
				break;
			case "Completed":
				TDGAMission.onCompleted(params.optString("missionId"));
				break;
			case "Failed":
				TDGAMission.onFailed(params.optString("missionId"), params.getString("cause"));
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * params: {"callKey":5, "eventId":XXX, "params":{key:value}}
	 */
	public void onEvent(JSONObject params) {
		// A missing eventId skips the event. A missing or non-object params still sends it with
		// whatever entries were copied, which is an empty map if none were.
		String eventId = null;
		try {
			eventId = params.getString("eventId");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String, Object> map = null;

		try {
			map = new HashMap<String, Object>();
			JSONObject jsonParams = params.getJSONObject("params");
			Iterator<String> keys = jsonParams.keys();
			while(keys.hasNext()){
				String key = keys.next();
				// Values are passed as org.json returns them, so nested objects or arrays remain
				// JSONObject or JSONArray instances.
				map.put(key, jsonParams.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(eventId != null){
			TalkingDataGA.onEvent(eventId, map);
		}
	}
}
