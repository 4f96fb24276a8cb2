package com.velverel.plugin.helper;

import android.util.Log;

/**
 * The plugins' log, under one tag.
 */
public class MoYuLog {
	private static final String TAG = "MoYuLog";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg, Throwable tr) {
		// The throwable's stack trace is logged with the message.
		Log.e(TAG, msg, tr);
	}
}
