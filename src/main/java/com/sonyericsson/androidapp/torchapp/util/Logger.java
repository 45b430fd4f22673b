/*
 * Sends debug text to the Android log, but DEBUG is false, so D logs nothing.
 */
package com.sonyericsson.androidapp.torchapp.util;

import android.util.Log;

public class Logger {
	private static final String TAG = "Torch";
	private static final boolean DEBUG = false;
	public static void D(String msg){
		if(DEBUG){
			Log.d(TAG, msg);
		}
	}
}
