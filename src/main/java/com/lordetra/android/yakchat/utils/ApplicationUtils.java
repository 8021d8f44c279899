package com.lordetra.android.yakchat.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.service.RepeatingAlarmService;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Static helpers. Values cached in static fields are filled on first use and kept for the process
 * lifetime.
 */
public final class ApplicationUtils {
	private static String ENVIRONMENT = null; // Environment name.
	private static HashMap<String, String> ENVIRONMENT_PROPS = new HashMap<String, String>(); // key/values
																								// for
																								// the
																								// current
																								// environment.

	private static String DEVICE_ID = "";
	private static String DEVICE_OS_VERSION = "";
	private static String DEVICE_RESOLUTION = "";
	private static String DEVICE_NAME = "";

	static Integer SDK_VERSION = null;

	/**
	 * Read once. It prefixes every key looked up by getEnvironmentProperty, so the cache there is
	 * only valid while this value stays fixed.
	 */
	public static String getEnvironment(Context context) {
		// Get the environmentString defined in string.xml.
		if (ENVIRONMENT == null)
			ENVIRONMENT = context.getString(R.string.environment);

		return ENVIRONMENT;
	}

	/**
	 * Read an environment based property from the string.xml
	 * 
	 * @param propName
	 *            the name of the property
	 * @param context
	 *            the context
	 * @return the value
	 */
	public static String getEnvironmentProperty(String propName, Context context) {
		// Get from the cache.
		String propVal = ENVIRONMENT_PROPS.get(propName);

		// Build the int resource name.
		if (propVal == null) {
			// Example: environment "dev" and propName "api_url" look up the string resource
			// dev_api_url. The cache is keyed by propName alone.
			StringBuilder keyBuilder = new StringBuilder(
					getEnvironment(context)).append("_").append(propName);
			String key = keyBuilder.toString();

			try {
				// Get the resource field value through reflection.
				int resId = R.string.class.getField(key).getInt(null);

				propVal = context.getString(resId);

				// Put in cache.
				ENVIRONMENT_PROPS.put(propName, propVal);
			} catch (Exception e) {
				// A missing resource field comes out as an unchecked RuntimeException wrapping the
				// reflection failure, never as a null value.
				throw new RuntimeException(e);
			}
		}

		return propVal;
	}

	/**
	 * @return true if online otherwise false
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when no network is active. A network that is still
		// connecting also counts as online.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Get text from a control
	 * 
	 * @return the text
	 */

	public static CharSequence getText(int fieldID, Activity activity) {
		TextView mTextView = (TextView) activity.findViewById(fieldID);
		// Returns null instead of throwing when the id is not in the activity's layout.
		if (mTextView != null)
			return mTextView.getText();
		else
			return null;
	}

	/**
	 * Set text to a control
	 */
	public static void setText(CharSequence text, int fieldID,
			Activity activity) {
		TextView mTextView = (TextView) activity.findViewById(fieldID);
		mTextView.setText(text);
	}

	/**
	 * Display the toast message with length of LENGTH_LONG
	 * 
	 * @param ctx
	 * @param message
	 */
	public static void showToast(Context ctx, CharSequence message) {
		showToast(ctx, message, Toast.LENGTH_LONG);

	}

	/**
	 * Display the toast message
	 * 
	 * @param ctx
	 * @param message
	 * @param toastDuration
	 */
	public static void showToast(Context ctx, CharSequence message,
			int toastDuration) {
		Toast toast = Toast.makeText(ctx, message, toastDuration);
		toast.show();
	}

	/**
	 * Set preference property to a string value
	 * 
	 * @param key
	 * @param val
	 */

	public static void setPrefProperty(String key, String val) {
		yakSharedPreferences.setString("prefs", key, val);
	}

	/**
	 * Set preference property to a long val
	 * 
	 * @param key
	 * @param val
	 */
	public static void setPrefProperty(String key, long val) {
		yakSharedPreferences.setLong("prefs", key, val);
	}

	/**
	 * Clear the application preferences stored under the given key
	 * 
	 * @param key
	 */
	public static void clearPrefProperty(String key) {
		yakSharedPreferences.clearPreferenceClass(key);
	}

	/**
	 * Check is external SDCard present or not
	 * 
	 * the sdcard should be mounted, means takes care of Media removable scenario
	 * 
	 * @return true if the external storage is mounted
	 */
	public static boolean isSdcardPresent() {
		String secondaryDeviceStatus = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts. A read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
		return secondaryDeviceStatus.equals(Environment.MEDIA_MOUNTED);
	}

	public static boolean isLandscape(Activity activity) {
		Display d = activity.getWindowManager().getDefaultDisplay();
		// A square display counts as portrait, because width must be strictly greater.
		return d.getWidth() > d.getHeight();
	}

	public static String getAppVersionName(Context context) {
		String versionName = null;
		PackageManager manager;
		try {
			manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			// String.valueOf turns a null versionName into the text "null". This method returns
			// null only when the package lookup fails.
			versionName = String.valueOf(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	/**
	 * The empty string marks "not read yet". A null id from the telephony service is kept, so it
	 * is not read again, and is returned as "".
	 */
	public static String getDeviceId(Context context) {
		if (DEVICE_ID == "") {
			TelephonyManager tManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			DEVICE_ID = tManager.getDeviceId();
		}

		if (DEVICE_ID == null)
			return "";

		return DEVICE_ID;
	}

	public static String getDeviceOsVersion() {
		if (DEVICE_OS_VERSION == "") {
			DEVICE_OS_VERSION = android.os.Build.VERSION.RELEASE;
		}

		if (DEVICE_OS_VERSION == null)
			return "";

		return DEVICE_OS_VERSION;
	}

	public static String getDeviceResolution(Context context) {
		if (DEVICE_RESOLUTION == "") {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager w = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display d = w.getDefaultDisplay();
			d.getMetrics(dm);
			// Example: a 720 by 1280 pixel display gives "720x1280".
			DEVICE_RESOLUTION = (new StringBuilder(String.valueOf(dm.widthPixels)))
					.append("x").append(dm.heightPixels).toString();
		}
		if (DEVICE_RESOLUTION == null)
			return "";

		return DEVICE_RESOLUTION;
	}

	public static String getDeviceName() {
		if (DEVICE_NAME == "") {
			DEVICE_NAME = android.os.Build.MODEL;
		}

		if (DEVICE_NAME == null)
			return "";

		return DEVICE_NAME;
	}

	/**
	 * This method converts density independent pixels to device specific pixels.
	 * 
	 * @param dipValue
	 *            A value in dp unit which we need to convert into pixels
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @return A float value to represent px equivalent to dp value
	 */
	public static final float dipToPixels(float dipValue, Context context) {
		// Example: at display density 2.0, 16 dp gives 32.0 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * This method kill the repeated alarm that was set previously
	 * 
	 * @param ctx
	 *            : the invoking activity/service
	 */
	public static void stopUpdateService(Context ctx) {
		AlarmManager alarm = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		if (alarm != null) {
			Log.v("YakChat",
					"stopUpdateService killing previous alarm now");
			Intent alarmserviceintent = new Intent(ctx,
					RepeatingAlarmService.class);
			// Same request code and target as in startUpdateService. Cancel only matches a pending
			// intent built with these same values.
			PendingIntent alarmService = PendingIntent.getBroadcast(ctx,
					Constants.AUTO_UPDATE_REQUEST_CODE, alarmserviceintent,
					0);
			alarm.cancel(alarmService);
		} else {
			Log.v("YakChat",
					"stopUpdateService: No previous alarm to kill");
		}
		Log.v("YakChat", "stopUpdateService: Done");

	}

	/**
	 * This method starts a service at the given interval. A repeated alarm is set with this interval.
	 * 
	 * @param ctx
	 *            : the invoking activity/service
	 * @param (long)
	 *            interval : the value in milli seconds
	 */
	public static void startUpdateService(Context ctx, long interval) {
		// Start the service every "interval" MS.
		final AlarmManager alarm = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);

		Log.v("YakChat",
				"startUpdateService: Starting a new service at internval: "
						+ interval);

		if (alarm != null) {
			Log.v("YakChat",
					"startUpdateService: Killing old alarm");
			Intent alarmserviceintent = new Intent(ctx,
					RepeatingAlarmService.class);
			PendingIntent alarmService = PendingIntent.getBroadcast(ctx,
					Constants.AUTO_UPDATE_REQUEST_CODE, alarmserviceintent,
					0);
			alarm.cancel(alarmService);
		}

		Intent alarmintent = new Intent(ctx, RepeatingAlarmService.class);
		// FLAG_UPDATE_CURRENT keeps any existing pending intent with this request code and target
		// and replaces its extras.
		PendingIntent repeatingAlarmIntent = PendingIntent.getBroadcast(ctx,
				Constants.AUTO_UPDATE_REQUEST_CODE, alarmintent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Ensure the interval cannot be less than the minimum interval
		if (interval < 30000L
				&& interval != 0) {
			interval = 30000L;
		}

		// First run 2 seconds from now, on the time-since-boot clock, which is unaffected by
		// wall-clock changes. It wakes the device when it fires.
		alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
				.elapsedRealtime() + 2000, interval, repeatingAlarmIntent);
		Log.v("YakChat", "******************************************** "
				+ interval);
		Log.v("YakChat", "***** startUpdateService: Interval is "
				+ interval);
		Log.v("YakChat", "******************************************** "
				+ interval);
		Log.v("YakChat",
				"startUpdateService: AlarmManger started at "
						+ new Timestamp(System.currentTimeMillis()).toString());		
	}

	/**
	 * 
	 * @param timeStamp
	 *            the start time in milliseconds
	 * @param waitInterval
	 *            the interval in milliseconds
	 * @return true if the interval has elapsed or the clock went backwards
	 */
	public static final boolean isTimePassed(long timeStamp, long waitInterval) {
		// Example: timeStamp 1000, now 5000, waitInterval 3000 gives passed 4000, so true. Exactly
		// equal to waitInterval gives false. A negative value means the clock moved back, and also
		// counts as passed.
		long passed = System.currentTimeMillis() - timeStamp;
		return passed < 0 || passed > waitInterval;
	}

	public static final int getSdkVersion() {
		if (SDK_VERSION == null) {
			// Build.VERSION.SDK is a string. Integer.valueOf parses it once and throws
			// NumberFormatException if it is not numeric.
			SDK_VERSION = Integer.valueOf(Build.VERSION.SDK);
		}
		return SDK_VERSION;
	}

	/*
	 * 12 hours format with AM/PM when the 'Display Time in 12 hours format'
	 * setting is selected, otherwise 24 hours format.
	 */
	public static String formatDate(Date date, Context context) {
		Boolean pref = yakSharedPreferences.getBoolean("prefs", "ShowTimeChekBoxPref", false);
		SimpleDateFormat df;

		if (pref) {
			// "hh" is the 1–12 hour and "aa" the AM/PM marker. Month names and the marker follow
			// the default locale, and the default time zone applies.
			df = new SimpleDateFormat("dd MMM yyyy hh:mm:ssaa");
		} else {
			// "kk" counts hours 1–24, so midnight shows as 24, not 00.
			df = new SimpleDateFormat("dd MMM yyyy kk:mm:ss");
		}

		return df.format(date);
	}

	public static String formatTime(Date date, Context context) {
		Boolean pref = yakSharedPreferences.getBoolean("prefs", "ShowTimeChekBoxPref", false);
		SimpleDateFormat df;

		if (pref) {
			df = new SimpleDateFormat("hh:mmaa");
		} else {
			df = new SimpleDateFormat("kk:mm");
		}

		return df.format(date);
	}

	public static boolean isUpdateInProgress(Context context) {
		// Always false.
		return false;
	}

	/***
	 * This method will never throw an exception
	 */
	public static void unregisterReceiverQuietly(Activity activity,
			BroadcastReceiver receiver) {
		// A null receiver does nothing. unregisterReceiver throws IllegalArgumentException for a
		// receiver that is not registered; that is caught and logged.
		if (receiver != null) {
			try {
				activity.unregisterReceiver(receiver);
			} catch (Exception e) {
				Log.v("YakChat",
						(new StringBuilder(String.valueOf(activity.getClass()
								.getSimpleName())))
								.append(" Error When unregisterReceiverQuietely")
								.toString());
				e.printStackTrace();
			}

		}
	}

	public static boolean isApplicationOnTop(Context context) {
		boolean isActivityFound = false;

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> apps = am
				.getRunningAppProcesses();

		for (ActivityManager.RunningAppProcessInfo app : apps) {
			// Only foreground processes are checked. A match on this package's process name,
			// ignoring case, gives true.
			if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				Log.i("YakChat", "ForeGround App: " + app.processName);

				if (app.processName.equalsIgnoreCase("com.lordetra.android.yakchat")) {
					isActivityFound = true;
				}
			}
		}

		return isActivityFound;
	}

}
