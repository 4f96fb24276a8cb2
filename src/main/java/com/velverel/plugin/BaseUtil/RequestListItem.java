package com.velverel.plugin.BaseUtil;

import com.velverel.plugin.PluginUtils;

import org.json.JSONObject;

/**
 * One queued request of a plugin: the game's request code (-1 for the plugin's own work), what to do, a plugin-side
 * value and the game's parameters.
 */
public class RequestListItem {
	private int requestCode;
	private int func;
	private Object pluginParam;
	private JSONObject params;

	/**
	 * params is kept as given. It is null when the game sent no or empty parameters.
	 */
	public RequestListItem(int requestCode, int func, Object pluginParam, JSONObject params) {
		this.requestCode = requestCode;
		this.func = func;
		this.pluginParam = pluginParam;
		this.params = params;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public int getFunc() {
		return func;
	}

	public Object getPluginParam() {
		return pluginParam;
	}

	public JSONObject getParams() {
		return params;
	}

	/**
	 * Answers the game under this request's code.
	 */
	public void result(int code, String msg) {
		// Posted to the GL thread, so the game gets the answer after this returns, whatever thread
		// calls it.
		PluginUtils.onPluginResultAsync(requestCode, code, msg);
	}
}
