package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * What every plugin offers the plugin manager. The game reaches a plugin through PluginUtils' static entry points, and
 * a plugin answers through PluginUtils.onPluginResultAsync.
 */
public interface InterfacePlugin {
	/**
	 * Create comes once, from loadPlugin. The others follow the activity's callbacks; there is no
	 * destroy step.
	 */
	enum ActivityLifeCycle { Create, Start, Resume, Pause, Stop }

	String getPluginInfo();

	int getPluginFunc();

	void setDebugMode(boolean bDebug);

	void changeConfigs(JSONObject params);

	/**
	 * requestCode is the game's and is answered through PluginUtils.onPluginResultAsync. params
	 * may be null.
	 */
	void sendCommand(int requestCode, int command, JSONObject params);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onLifeCycle(ActivityLifeCycle state, Bundle extras);
}
