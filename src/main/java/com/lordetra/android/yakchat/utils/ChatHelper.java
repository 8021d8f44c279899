/*
 * Builds a chat id from the current time to the second and the recipient, and appends the stored
 * auth token when there is one. Both branches log the id without the token.
 */
package com.lordetra.android.yakchat.utils;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatHelper {

	/***
	 * generate chatId based on timestamp + contact id + server auth token
	 * 
	 * @param recipient
	 * @return the generated chat id
	 */
	public static String generateChatID(Context mContext, String recipient) {

		// This pattern gives a fourteen-digit local timestamp, and HH is the 0-23 hour.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String gConversationID = sdf.format(new Date());

		// get server token
		String authToken = AuthenticationUtils.getAuthToken();
		// Without a usable token, the else branch builds a two-part id of the form
		// timestamp-recipient.
		if (!TextUtils.isEmpty(authToken)) {
			Log.v("YakChat",
					(new StringBuilder(String.valueOf(ChatHelper.class
							.getSimpleName())))
							.append(" GeneratedChatId:")
							.append(gConversationID).append("-")
							.append(recipient)
							.toString());
			// Three-part form: timestamp-recipient-token.
			gConversationID = (new StringBuilder(String
					.valueOf(gConversationID))).append("-").append(recipient)
					.append("-").append(authToken).toString();

		} else {
			Log.v("YakChat",
					(new StringBuilder(String.valueOf(ChatHelper.class
							.getSimpleName())))
							.append(" GeneratedChatId:")
							.append(gConversationID).append("-")
							.append(recipient).toString());
			gConversationID = (new StringBuilder(String
					.valueOf(gConversationID))).append("-").append(recipient)
					.toString();
		}

		return gConversationID;
	}

}
