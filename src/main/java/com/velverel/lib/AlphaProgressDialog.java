package com.velverel.lib;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner shown over the game while a request runs.
 */
public class AlphaProgressDialog extends ProgressDialog {
	public AlphaProgressDialog(Context context) {
		super(context);
		// No progress value is ever reported, so the spinner stays indeterminate.
		setIndeterminate(true);
		setMessage("Loading...");
	}
}
