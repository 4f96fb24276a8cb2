/*
 * Turns game analytics commands into Firebase Analytics events and user properties. A ckey 5
 * command records a pending request code. A ckey 3 command then reads "ctype" and "params", picks
 * an event name and bundle layout, logs the event, and answers the recorded code with status 0.
 * The analytics instance is created only on the Create lifecycle event, so logging depends on that
 * having happened first.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginFirebase implements InterfacePlugin {

    private Activity mContext;

    /**
     * Assigned only in onLifeCycle(Create), and every logging path dereferences it, so ckey 3
     * commands must arrive after Create.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    private String mRefreshedToken;

    /**
     * Holds the code registered by a ckey 5 command until the next ckey 3 command answers and
     * clears it; -1 means nothing is registered.
     */
    private int curRequestCode = -1;

    public PluginFirebase() {

        mContext = PluginUtils.getInstance().getMainActivity();
    }

    @Override
    public String getPluginInfo() {

        return "PluginFirebase";
    }

    @Override
    public void sendCommand(int nRequestCode, int ckey, JSONObject cmd) {
        // ckey 3 carries one analytics command: "ctype" selects the event and "params" supplies
        // its values.
        if (ckey == 3) {
            try {
                String ctype = cmd.getString("ctype");
                JSONObject params = cmd.getJSONObject("params");
                Bundle bundle = new Bundle();

                // Any ctype outside the eight names below keeps type -1 and falls to the default
                // branch, which handles the generic names.
                int type = -1, state = 0;
                switch (ctype) {
                    case "baseachieved":
                        type = 0;
                        break;
                    case "ggregistration":
                        type = 1;
                        break;
                    case "fbregistration":
                        type = 2;
                        break;
                    case "wcregistration":
                        type = 3;
                        break;
                    case "c47registration":
                        type = 4;
                        break;
                    case "tutorial":
                        type = 5;
                        break;
                    case "prebuy":
                        type = 6;
                        break;
                    case "overbuy":
                        type = 7;
                        break;
                }
                switch (type) {
                    case 0:
                        bundle.putString("level", params.optString("level"));
                        mFirebaseAnalytics.logEvent("level_up", bundle);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // For ctype "fbregistration" this logs "GP_fbregistration" with one
                        // parameter, also named "fbregistration", holding params "pf".
                        String eventName = String.format("%s%s", "GP_", ctype);
                        bundle.putString(ctype, params.optString("pf"));
                        mFirebaseAnalytics.logEvent(eventName, bundle);
                        break;
                    case 5:
                        bundle.putString("content", params.optString("gid"));
                        mFirebaseAnalytics.logEvent("tutorial_complete", bundle);
                        break;
                    case 6:
                        bundle.putString("item_id", params.optString("itemId"));
                        bundle.putString("currency", params.optString("currency"));
                        bundle.putString("price", params.optString("price"));
                        mFirebaseAnalytics.logEvent("begin_checkout", bundle);
                        break;
                    case 7:
                        // getInt throws JSONException when "success" is missing or not numeric,
                        // which jumps to the catch and logs nothing; only success 1 logs
                        // "purchase".
                        state = params.getInt("success");
                        if (state == 1) {
                            bundle.putString("item_id", params.optString("itemId"));
                            bundle.putString("currency", params.optString("currency"));
                            bundle.putString("price", params.optString("price"));
                            mFirebaseAnalytics.logEvent("purchase", bundle);
                        }
                        break;
                    default:
                        // Map the generic event types to their Firebase event names
                        String[] source = {"register", "login", "userinfo", "dayretention","onlinereward","dailypoints", "goldnums"};
                        String[] target = {"register", "GP_custom_loginloading", "GP_custom_active", "dayretention","GP_custom_3onlinereward","GP_custom_350dailytask", "Kgoldnumber"};
                        int index = StaticUtil.indexOfObject(source, ctype);
                        if (index != -1) {
                            ctype = target[index];
                        }
                        // Index 0 ("register") logs nothing, 2, 3 and 6 have their own helpers,
                        // and everything else goes to logEvent, including index -1, where an
                        // unknown ctype is logged under its own name.
                        switch (index) {
                            case 0:
                                break;

                            case 2:

                                setUserProperty(params);
                                break;
                            case 3:

                                statRetention(params);
                                break;
                            case 6:
                                statGoldNums(params);
                                break;
                            default:
                                logEvent(params, ctype);
                                break;
                        }
                        break;

                }
            } catch (JSONException e) {
                // A missing "ctype" or "params" or a failed getInt ends the command here without
                // an event, but the reply below is still sent.
                e.printStackTrace();
            }

            // Status 0 goes to the recorded code even after a JSON error, and the slot is then
            // freed for the next ckey 5.
            PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
            curRequestCode = -1;
        }

        if (ckey == 5) {
            // Only one code may be recorded at a time; a second ckey 5 before the pending one is
            // answered gets status 2 and is not stored.
            if (curRequestCode >= 0) {
                PluginUtils.onPluginResultAsync(nRequestCode, 2, null);
                return;
            }
            curRequestCode = nRequestCode;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


    }

    @Override
    public void onLifeCycle(ActivityLifeCycle event, Bundle savedInstanceState) {
        switch (event) {
            case Create:
                //注册设备
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
                // Enables automatic FCM token generation at startup; the token field logged next
                // is never assigned in this class.
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                MoYuLog.i("FCM----" + mRefreshedToken);
                break;
        }
    }


    @Override
    public void changeConfigs(JSONObject cfg) {

    }

    @Override
    public void setDebugMode(boolean bDebug) {

    }

    @Override
    public int getPluginFunc() {
        return 40;
    }

    /**
     * Copies every key of params into the bundle as a string, using optString, so nested values
     * are sent in their string form; empty params log the event with no parameters.
     */
    private void logEvent(JSONObject params,String name){
        Bundle bundle=new Bundle();
        Iterator<String> keysItr = params.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            bundle.putString(key,params.optString(key));
        }
        mFirebaseAnalytics.logEvent(name, bundle);
    }

    //设置用户 uid 并记录活跃事件
    public void setUserProperty(JSONObject params) {
        try {
            // getString throws when "uid" is absent, so in that case neither the property is set
            // nor the active event logged.
            mFirebaseAnalytics.setUserProperty("uid", params.getString("uid"));
            logEvent(params,"GP_custom_active");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //金币数量统计
    public void statGoldNums(JSONObject params) {
       // Gold value "5" gives the event name "GP_custom_5Kgoldnumber"; all params are also sent as
       // event parameters.
       String name= String.format("%s%s%s","GP_custom_",params.optString("gold"),"Kgoldnumber");
       logEvent(params,name);
    }

    //玩家留存统计
    public void statRetention(JSONObject params) {
        // Day value "3" gives "GP_custom_3dayretention", so each retention day becomes a separate
        // event name.
        String name= String.format("%s%s%s","GP_custom_",params.optString("day"),"dayretention");
        logEvent(params,name);
    }

}
