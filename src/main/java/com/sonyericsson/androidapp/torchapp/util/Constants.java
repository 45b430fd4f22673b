/*
 * Shared values: the countdown length and per-degree step used by the clock view, the intent keys
 * and status codes used by the widget, the remote method name for backgrounds, and the
 * flash-update broadcast action.
 */
package com.sonyericsson.androidapp.torchapp.util;

public class Constants {
	
	//延时关闭
	public static final int CLOCK_OFF = 0x65;
	//计时时长
	public static final int DELAYED_CLOSE = 60 * 1000;
	//每一度进度对应的毫秒数
	public static final int DELAYED_STEP = DELAYED_CLOSE/360;
	
	public static final String KEY_STATUS = "status";
	
	public static final String KEY_TYPE = "type";
	public static final String TYPE_SOS = "sos"; //SOS模式
	public static final String TYPE_FLASH = "flash"; //闪烁模式
	
	public static final int STATUS_ON = 0x01;  //开启状态
	public static final int STATUS_OFF = 0x00; //关闭状态
	
	public static final String BACKGROUND_RESOURCE = "setBackgroundResource";
	/** 长按间隔  */
	public static final long LONG_CLICK = 1000; 
	
	/** 闪光灯状态更新*/
	public static final String ACTION_UPDATE_FLASH = "com.sonyericsson.androidapp.torchapp.update_flash";
}
