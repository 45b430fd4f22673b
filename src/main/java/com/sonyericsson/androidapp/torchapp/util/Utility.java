/*
 * Shows a short toast whose text comes from a string resource id.
 */
package com.sonyericsson.androidapp.torchapp.util;

import android.content.Context;
import android.widget.Toast;

public class Utility {
	/**
	 * 显示Toast
	 * */
	public static void showToast(Context context, int msgId){
		Toast toast = Toast.makeText(context, msgId, Toast.LENGTH_SHORT);
		toast.show();
	}
}
