package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.helper.MoYuLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin manager. The game (native code on cocos2d-x) calls the static entry points below from its GL thread,
 * naming a plugin by its class's simple name; results go back to it on the GL thread through nativeOnPluginResult.
 */
public class PluginUtils {
	/**
	 * Made when the class loads, so getInstance never returns null.
	 */
	private static final PluginUtils instance = new PluginUtils();

	private Activity mainActivity;
	// Plugins loaded by the game (handed Create), and all made so far: a plugin may be configured before it is loaded.
	private final Map<String, InterfacePlugin> plugins = new ConcurrentHashMap<String, InterfacePlugin>();
	/**
	 * Concurrent maps, because the GL thread adds plugins while the UI thread's lifecycle calls
	 * iterate them.
	 */
	private final Map<String, InterfacePlugin> made = new ConcurrentHashMap<String, InterfacePlugin>();

	public static PluginUtils getInstance() {
		return instance;
	}

	public Activity getMainActivity() {
		return mainActivity;
	}

	/**
	 * Plugins hold the activity they were made with, so a new activity starts with none loaded.
	 */
	public void setMainActivity(Activity activity) {
		// The same activity again keeps the plugins; only a different one clears both maps.
		if (mainActivity != activity) {
			plugins.clear();
			made.clear();
		}
		mainActivity = activity;
	}

	/**
	 * Every activity result reaches every plugin, and each plugin checks its own codes, so the code it asks for is the
	 * one it starts its activity with.
	 */
	public int registerRequestCode(InterfacePlugin plugin, int requestCode) {
		MoYuLog.i(plugin.getClass().getSimpleName() + " request code " + requestCode);
		return requestCode;
	}

	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle state, Bundle extras) {
		// Only loaded plugins. One that is merely made or configured gets nothing.
		for (InterfacePlugin plugin : plugins.values()) {
			plugin.onLifeCycle(state, extras);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (InterfacePlugin plugin : plugins.values()) {
			plugin.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The plugin of that name, made once from com.velverel.plugin; null when there is no such class.
	 */
	private static InterfacePlugin plugin(String name) {
		// Looked up in made, not plugins, so configuring before loading uses the same instance
		// loadPlugin adds later.
		InterfacePlugin plugin = instance.made.get(name);
		if (plugin == null) {
			try {
				// Needs a public no-argument constructor. Any failure, including a class that is
				// not an InterfacePlugin, is logged and gives null.
				plugin = (InterfacePlugin) Class.forName("com.velverel.plugin." + name).newInstance();
			} catch (Exception e) {
				MoYuLog.e("loadPlugin " + name, e);
				return null;
			}
			instance.made.put(name, plugin);
		}
		return plugin;
	}

	private static JSONObject toJson(String json) {
		try {
			// Null and empty both mean no parameters. Bad JSON is logged and also gives null.
			return json == null || json.isEmpty() ? null : new JSONObject(json);
		} catch (JSONException e) {
			MoYuLog.e("bad JSON " + json, e);
			return null;
		}
	}

	// Entry points of the game.

	/**
	 * Loading hands the plugin Create, once; from then on it gets the activity's lifecycle and results.
	 */
	public static boolean loadPlugin(String name) {
		InterfacePlugin plugin = plugin(name);
		// put returns the previous value, so Create is sent only on the first load of a name.
		if (plugin != null && instance.plugins.put(name, plugin) == null) {
			plugin.onLifeCycle(InterfacePlugin.ActivityLifeCycle.Create, null);
		}
		return plugin != null;
	}

	public static void changeConfigs(String name, String configs) {
		plugin(name).changeConfigs(toJson(configs));
	}

	public static void setDebugMode(String name, boolean debug) {
		plugin(name).setDebugMode(debug);
	}

	public static void sendCommand(String name, int requestCode, int command, String params) {
		// Loads first, so a command never reaches a plugin that has not had Create.
		loadPlugin(name);
		plugin(name).sendCommand(requestCode, command, toJson(params));
	}

	public static String getPluginInfo(String name) {
		return plugin(name).getPluginInfo();
	}

	public static int getPluginFunc(String name) {
		return plugin(name).getPluginFunc();
	}

	/**
	 * Hands a plugin's answer to the game on its GL thread.
	 */
	public static void onPluginResultAsync(final int requestCode, final int resultCode, final String msg) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeOnPluginResult(requestCode, resultCode, msg);
			}
		});
	}

	private static native void nativeOnPluginResult(int requestCode, int resultCode, String msg);
}
