/*
 * Runs as a sticky, bindable Android service that, on creation, schedules an hourly repeating
 * broadcast to RepeatingAlarmService and handles C2DM registration: it registers when no
 * registration id is stored, otherwise sends the existing id to the server on a background thread.
 * onDestroy unregisters from C2DM, removes the status-bar notification and cancels the alarm with
 * a PendingIntent built from the same intent and request code. The static showNotification builds
 * that notification, with text chosen by the PrivacyListPref preference, plays a tone and posts it
 * under the id onDestroy cancels.
 */
package com.lordetra.android.yakchat.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.lordetra.android.yakchat.MainActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.UserActions;
import com.lordetra.android.yakchat.api.APIException;
import com.lordetra.android.yakchat.utils.AuthenticationRequiredException;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.utils.HttpException;
import com.lordetra.android.yakchat.utils.NotificationMgr;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

import java.sql.Timestamp;

public class YakService extends Service {

	private static final String LOG_TAG = "YakService";
	/**
	 * In milliseconds, added to elapsedRealtime for the first alarm.
	 */
	public static final int FIRST_RUN = 2000;
	private AlarmManager alarmManager;
	/**
	 * Every bind returns this binder; getService() hands in-process clients this service instance.
	 */
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {

		public YakService getService() {
			return YakService.this;
		}
	}


	@Override
	public void onCreate() {

		// The alarm is scheduled before push registration, so it runs whatever registration does.
		startService();
		final String registrationId = C2DMessaging.getRegistrationId(this);
		


		// An empty id is treated the same as no id.
		if (registrationId == null || "".equals(registrationId)) {
			// Initiate the registration
			Log.i("GenericNotifier",
					"No existing registrationId. Registering..");
			C2DMessaging.register(this,
					"sender@example.com");
		} else {
			Log.i("GenericNotifier",
					"Already registered. registrationId is " + registrationId);
			final YakService service = this;
			// Sending the id is a network call, so it runs off the main thread; its failures are
			// only logged.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						
						UserActions.sendPushIdToServer(service, registrationId);

					} catch (AuthenticationRequiredException e) {
						e.printStackTrace();
					} catch (APIException e) {
						e.printStackTrace();
					} catch (HttpException e) {
						e.printStackTrace();
					}
				}
				
			}).start();
			
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.v(getClass().getSimpleName(), " Received start id "
				+ startId + ": " + intent);

		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then schedules the alarm again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "Destroyed");
		C2DMessaging.unregister(this);
		// The same resource id that showNotification posts under.
		int NOTIFICATION = R.string.local_service_started;

		// Get a reference to the NotificationManager
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		nm.cancel(NOTIFICATION);
		stopService();
		Log.v(getClass().getSimpleName(),
				getString(R.string.local_service_stopped));

	}

	private void startService() {
		Log.i(LOG_TAG, "start YakService");

		// Repeat every hour, first run 2 seconds from now
		Intent i = new Intent(this, RepeatingAlarmService.class);
		// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so setRepeating
		// replaces an earlier alarm instead of adding another.
		PendingIntent pi = PendingIntent.getBroadcast(this, Constants.AUTO_UPDATE_REQUEST_CODE, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device
		// when the alarm fires.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + FIRST_RUN,
				3600000L, pi);
																		
		Log.v(getClass().getSimpleName(),
				"AlarmManger started at " + new Timestamp(System.currentTimeMillis()).toString());

	}

	private void stopService() {
		Log.e(LOG_TAG, "stop YakService");
		// alarmManager is set only in startService, so the cancel is skipped if no alarm was
		// scheduled.
		if (alarmManager != null) {
			Intent i = new Intent(this, RepeatingAlarmService.class);
			// Cancel matches on intent and request code, not on flags, so this finds the alarm
			// scheduled in startService.
			PendingIntent pi = PendingIntent.getBroadcast(this, Constants.AUTO_UPDATE_REQUEST_CODE, i, 0);
			alarmManager.cancel(pi);
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	

	/**
	 * Метод вывода сообщений в status bar
	 * 
	 * @param text
	 *            - текст вывода
	 */
	public static void showNotification(Context context, String text) {

		NotificationManager mNM = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = null;
		
		// The privacy preference defaults to "preview".
		String mSelectPreference = yakSharedPreferences.getString("prefs",
				"PrivacyListPref", "preview");
		
		// "preview" shows the full text, "name" only the part before the first ":" (e.g. "Ann: hi"
		// shows "Ann"), and "alert" a fixed phrase.
		if(mSelectPreference.equals("preview")){
		 notification = new Notification(R.drawable.chat, text,
				System.currentTimeMillis());
		setLightsParams(notification, 1500, 1500, Color.WHITE);
		notification.flags |= Notification.FLAG_SHOW_LIGHTS
				| Notification.FLAG_AUTO_CANCEL;
		}else if(mSelectPreference.equals("name")){
			String[] tmp = text.split(":");
			 notification = new Notification(R.drawable.chat, tmp[0],
					System.currentTimeMillis());
				setLightsParams(notification, 1500, 1500, Color.WHITE);
				notification.flags = Notification.FLAG_SHOW_LIGHTS
						| Notification.FLAG_AUTO_CANCEL;
			
		}else if(mSelectPreference.equals("alert")){
			notification = new Notification(R.drawable.chat, "You have a new message",
					System.currentTimeMillis());
			setLightsParams(notification, 1500, 1500, Color.WHITE);
			notification.flags = Notification.FLAG_SHOW_LIGHTS
					| Notification.FLAG_AUTO_CANCEL;
		}
		


		Intent startActivity = new Intent(context, MainActivity.class);
		startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				|  Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
		// new one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				startActivity, 0);

		  if(mSelectPreference.equals("preview")){
				notification.setLatestEventInfo(context, context.getText(R.string.yak_service_label), text,
						contentIntent);
		  }else if(mSelectPreference.equals("name")){
			 	String[] tmp = text.split(":");
				notification.setLatestEventInfo(context, context.getText(R.string.yak_service_label),
						tmp[0], contentIntent);	
		  }else if(mSelectPreference.equals("alert")){
			  notification.setLatestEventInfo(context, context.getText(R.string.yak_service_label),
						"You have new message", contentIntent);
		  }
		
		
		NotificationMgr mNotificationMgr = new NotificationMgr();
		// The tone plays for every privacy choice.
		mNotificationMgr.doTone(context,
				"NotificationRingtonePref");

		// The fixed id makes each new notification replace the previous one.
		mNM.notify(R.string.local_service_started, notification);

	}

	private static void setLightsParams(Notification notification, int ledOn,
			int ledOff, int color) {

		notification.ledARGB = color;
		notification.ledOnMS = ledOn;
		notification.ledOffMS = ledOff;

	}

}
