/*
 * Declares boolean flags for whether a notification was shown, and the preference key strings for
 * the new message, notification, receipt and sent message ringtones.
 */
package com.lordetra.android.yakchat.api.constants;

/**
 * Tone constant class
 * This class contains constant of tone related 
 */
public interface ToneConstants {
	public static final boolean NOTIFICATION_DISPLAYED      = true;
	public static final boolean NOTIFICATION_NOT_DISPLAYED	= false;
	public static final String  NEW_MESSAGE_RINGTONE_PREF 	= "NewMessRingtonePref";
	public static final String  NOTIFICATION_RINGTONE_PREF 	= "NotificationRingtonePref";
	public static final String  RECEIPT_RINGTONE_PREF 		= "ReceiptRingtonePref";
	public static final String  MESS_SENT_RINGTONE_PREF 	= "MessSentRingtonePref";
}
