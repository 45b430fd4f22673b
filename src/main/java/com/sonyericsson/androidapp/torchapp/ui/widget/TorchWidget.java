/*
 * Provides a home-screen widget with one torch button whose background shows whether the LED is
 * running in flashlight mode. createRemoteViews builds the view and a click broadcast back to this
 * provider that carries the status the button showed. onReceive opens or closes the LED from that
 * status, and Refresh then redraws every instance. An ACTION_UPDATE_FLASH broadcast triggers the
 * same redraw.
 */
package com.sonyericsson.androidapp.torchapp.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sonyericsson.androidapp.torchapp.R;
import com.sonyericsson.androidapp.torchapp.core.Led;
import com.sonyericsson.androidapp.torchapp.util.Constants;
import com.sonyericsson.androidapp.torchapp.util.Logger;

public class TorchWidget extends AppWidgetProvider {
	private static String ACTION_CLICK = "com.sonyericsson.androidapp.torchapp.ui.widget.widgettorch.click";
	/**
	 * Never assigned, so every click intent uses the int default as its request code and all of
	 * them share one PendingIntent.
	 */
	private static int BTN_TORCH_CODE;
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		appWidgetManager.updateAppWidget(appWidgetIds, createRemoteViews(context));
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.D("aciton = " + action);
		if(ACTION_CLICK.equals(action)){
			Led led = Led.getLed(context.getApplicationContext());
			// The status comes from the widget as last drawn, not from the LED. A missing extra
			// counts as off.
			int status = intent.getIntExtra(Constants.KEY_STATUS, Constants.STATUS_OFF);
			int currentType = led.getCurrentType();
			
			if(status == Constants.STATUS_OFF){
				// Opens the torch unless SOS is already running.
				if((currentType != Led.TYPE_SOSLIGHT) || !led.isRunning()){
					Logger.D("open");
					led.openLed(Led.TYPE_FLASHLIGHT, null);
				}
			}else{
				Logger.D("close");
				// Closes only a running torch; a running SOS is left on.
				if((currentType == Led.TYPE_FLASHLIGHT) && led.isRunning()){
					led.closeLed();
				}
			}
			
			Refresh(context);
		}
		
		if(Constants.ACTION_UPDATE_FLASH.equals(action)){
			Refresh(context);
		}
		// Lets AppWidgetProvider dispatch standard widget broadcasts, such as updates, to
		// onUpdate.
		super.onReceive(context, intent);
	}
	
	private void Refresh(Context context){
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Looks up every placed instance of this provider so that all of them are redrawn.
		ComponentName thisWidget = new ComponentName(context, getClass().getName());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		appWidgetManager.updateAppWidget(appWidgetIds, createRemoteViews(context));
	}
	
	private RemoteViews createRemoteViews(Context context){
		Led led = Led.getLed(context.getApplicationContext());
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_torch);
		Intent intentClick = new Intent(context,this.getClass());
		intentClick.setAction(ACTION_CLICK);
		
		if((led.getCurrentType() == Led.TYPE_FLASHLIGHT) && led.isRunning()){
			// RemoteViews calls setBackgroundResource on the button by the name held in
			// Constants.BACKGROUND_RESOURCE.
			views.setInt(R.id.btn_widget_torch, Constants.BACKGROUND_RESOURCE, R.drawable.btn_widgettorch_on);
			intentClick.putExtra(Constants.KEY_STATUS, Constants.STATUS_ON);
		}else{
			views.setInt(R.id.btn_widget_torch, Constants.BACKGROUND_RESOURCE, R.drawable.btn_widgettorch_off);
			intentClick.putExtra(Constants.KEY_STATUS, Constants.STATUS_OFF);
		}
		
		// FLAG_UPDATE_CURRENT replaces the extras of the matching PendingIntent, so the status
		// sent on click matches what is drawn.
		PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, 
				BTN_TORCH_CODE, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_widget_torch, pendingIntentClick);
		
		return views;
	}
}
