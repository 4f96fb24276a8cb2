package com.velverel.plugin.BaseUtil;

/**
 * Told on the UI thread how a background task ended: the answer on success, a reason otherwise.
 */
public interface TaskCallback {
	/**
	 * Runs on the UI thread, so it must not block.
	 */
	void onTaskCallback(boolean result, String message);
}
