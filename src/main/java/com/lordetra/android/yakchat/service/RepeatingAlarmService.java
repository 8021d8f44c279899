/*
 * Handles each repeating alarm broadcast by starting a new thread that syncs with the server, so
 * onReceive does not block on network work.
 */
package com.lordetra.android.yakchat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lordetra.android.yakchat.UserActions;

import java.sql.Timestamp;
import java.util.Calendar;

public class RepeatingAlarmService extends BroadcastReceiver {

	/**
	 * onReceive returns as soon as the thread is started and the start is logged. The time the
	 * sync actually begins appears only in the worker's own log line.
	 */
	public void onReceive(final Context context, Intent intent) {

		//Sync with the server off the receiver's thread
		new Thread(
				new Runnable(){
					@Override
					public void run() {
						Log.i("YakChat", "RepeatingAlarmService receive message to update " + Calendar.getInstance().getTime());  
						UserActions.syncWithServer(context, true);			
					}
				}).start();		
		//Logs - with timestamp
		Log.v("YakChat",
				new StringBuilder().append(getClass().getSimpleName())
						.append("Timed alarm onReceive() started at time: ")
						.append(new Timestamp(System.currentTimeMillis())
								.toString()).toString());

	}
}
