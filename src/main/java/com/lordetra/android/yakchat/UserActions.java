package com.lordetra.android.yakchat;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lordetra.android.yakchat.api.APIException;
import com.lordetra.android.yakchat.api.CC_Record;
import com.lordetra.android.yakchat.api.Record;
import com.lordetra.android.yakchat.api.YC_Record;
import com.lordetra.android.yakchat.service.YakServerClient;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.AuthenticationRequiredException;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.HttpException;
import com.lordetra.android.yakchat.utils.ServerAnswerException;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Static wrappers that each build a fresh YakServerClient from the given Context and pass one
 * request to it. Exceptions from the client propagate to the caller, except in syncWithServer and
 * sendDownloadMessageRequestWrapper, which catch them.
 */
public class UserActions {
	
	
	/**
	 * @param friendYakId 
	 * @param friendYakName
	 * @param friendId
	 * @param myContext
	 * @throws AuthenticationRequiredException 
	 * @throws APIException 
	 * @throws HttpException
	 */
	public static final CC_Record addFriend(String friendYakId, String friendYakName, String friendId,Context myContext)  throws APIException,  HttpException, AuthenticationRequiredException{	
		// Each call gets its own client, so no client state is shared between calls.
		YakServerClient yClient = new YakServerClient(myContext);
		return yClient.addFriend(friendYakId, friendYakName, friendId);
	}
	
	/**
	 * The current friendYakName and the newFriendYakName are both passed to the client as separate
	 * arguments.
	 */
	public static final CC_Record renameFriend(String friendYakId, String friendYakName, String friendId,Context myContext, String newFriendYakName)  throws APIException,  HttpException, AuthenticationRequiredException{	
		YakServerClient yClient = new YakServerClient(myContext);
		return yClient.renameFriend(friendYakId, friendYakName, friendId, newFriendYakName);
	}
	
	/**
	 * @param friendYakId
	 * @param friendYakName
	 * @param friendId
	 * @param myContext
	 * @return
	 * @throws APIException
	 * @throws HttpException
	 * @throws AuthenticationRequiredException
	 */
	public static final YC_Record deleteFriend(String friendYakId, String friendYakName, String friendId,Context myContext)  throws APIException,  HttpException, AuthenticationRequiredException{	
		YakServerClient yClient = new YakServerClient(myContext);
		return yClient.deleteFriend(friendYakId, friendYakName, friendId);
	}
	
	/**
	 * Sends a sync message to the server and logs how long it took.
	 * @param myContext App Context
	 * @param fromService whether the call comes from the service
	 * @return true if operation was successfully.
	 */
	public static final boolean sendSyncMessageWrapper(Context myContext, boolean fromService) throws APIException, HttpException,AuthenticationRequiredException, ServerAnswerException{
		// This stays false unless the client reports success. An exception leaves the method
		// before the duration is logged.
		boolean success = false;
		YakServerClient yClient = new YakServerClient(myContext);
		MyApplication myApplication = ((MyApplication)myContext.getApplicationContext());

		// Wall-clock timing around the server call, used only for the log line below.
		long start=System.currentTimeMillis();
		if (yClient.sendSyncMessage(fromService)) {
			success = true;
		}
		long end=System.currentTimeMillis();
		// The duration uses integer division to whole seconds, so 2500 ms logs as 2 and anything
		// under 1000 ms logs as 0.
		Log.v("YakChat",myContext.getClass().getSimpleName() + "All Send duration=" + (end-start)/1000);
		return success;
	}

	/**
	 * Sends a download message request to the server and logs how long it took.
	 * @param mContext
	 * @return
	 * @throws APIException
	 * @throws HttpException
	 * @throws AuthenticationRequiredException
	 * @throws ServerAnswerException
	 */
	public static final boolean sendDownloadMessageRequest(Context mContext) throws APIException, HttpException,AuthenticationRequiredException, ServerAnswerException{
		// The result is false unless the client reports success. A thrown exception skips the
		// timing log.
		boolean success = false;
		YakServerClient yClient = new YakServerClient(mContext);

		long start=System.currentTimeMillis();
		if (yClient.sendDownloadMessageRequest()) {
			success = true;
		}
		long end=System.currentTimeMillis();
		// This uses the same whole-second truncation as sendSyncMessageWrapper, so 999 ms logs as
		// 0.
		Log.v("YakChat",mContext.getClass().getSimpleName() + "All Send duration=" + (end-start)/1000);
		return success;
	}
	
	/**
	 * Change user status text and send it to server.
	 * @param statusText user status text
	 * @param myContext
	 * @return result of the update
	 * @throws AuthenticationRequiredException 
	 * @throws ServerAnswerException 
	 * @throws HttpException 
	 * @throws APIException 
	 */
	public static final boolean changeUserStatusText (String statusText, Context myContext) throws APIException,HttpException,AuthenticationRequiredException, ServerAnswerException {
		YakServerClient yClient = new YakServerClient(myContext);
		// The status is sent together with the currently logged-in user name, read at call time.
		String name = AuthenticationUtils.getLoggedinUserName();
		return yClient.updateYakContact(statusText,name);

	}
	/**
	 * Saves user name and email changes on the server.
	 * @param name
	 * @param eMail
	 * @param myContext
	 * @return
	 * @throws APIException
	 * @throws HttpException
	 * @throws AuthenticationRequiredException
	 * @throws ServerAnswerException
	 */
	public static final boolean saveUserChanges (String name, String eMail, Context myContext) throws APIException,HttpException,AuthenticationRequiredException, ServerAnswerException {
		YakServerClient yClient = new YakServerClient(myContext);
		return yClient.updateYakUser(name, eMail);
	}
	/**
	 * Block/unblock friend
	 * @param friendYakId 
	 * @param friendYakName 
	 * @param friendId
	 * @param doBlockFriend true - block friend, false - unblock 
	 * @param friendStatus block status
	 * @param myContext 
	 * @return Vector<Record> with result of operation
	 * @throws APIException
	 * @throws HttpException
	 * @throws AuthenticationRequiredException
	 */
	public static final Vector<Record> blockFriend(String friendYakId, String friendYakName, String friendId,Boolean doBlockFriend,String friendStatus, Context myContext)  throws APIException,  HttpException, AuthenticationRequiredException{	
		YakServerClient yClient = new YakServerClient(myContext);
		// The argument order differs between the two methods: here doBlockFriend is last and
		// friendStatus comes before it.
		return yClient.doBlockFriend(friendYakId, friendYakName, friendId, friendStatus, doBlockFriend);
	}

	/**
	 * Loads current user settings from the server.
	 * @param context
	 * @throws AuthenticationRequiredException 
	 * @throws HttpException 
	 * @throws APIException 
	 */
	public static void loadSettingsFromServer(Context context) throws AuthenticationRequiredException, APIException, HttpException{
		YakServerClient yClient = new YakServerClient(context);
		yClient.loadSettingsFromServer();

	}
	
	/**
	 * Asks the server to rejoin all group chats of the user.
	 * @param context
	 * @return
	 * @throws AuthenticationRequiredException 
	 * @throws HttpException 
	 * @throws APIException 
	 */
	public static boolean rejoinAllChats(Context context) throws AuthenticationRequiredException, APIException, HttpException{
		YakServerClient yClient = new YakServerClient(context);
		return yClient.rejoinAllGroupChats();

	}
	
	/**
	 * @param int_number
	 * @param home_number
	 * @param base_email
	 * @param alternative_email
	 * @param context
	 * @throws AuthenticationRequiredException 
	 * @throws HttpException 
	 * @throws APIException 
	 */
	public static ArrayList<HashMap<String,String>> loadAddressBookFromServer(String int_number, String home_number, String base_email, String alternative_email, Context context) throws AuthenticationRequiredException, APIException, HttpException{
		YakServerClient yClient = new YakServerClient(context);
		return yClient.loadAddressBookFromServer(int_number, home_number, base_email,alternative_email);

	}
	
	/**
	 * @param allowOrNot
	 * @param context
	 * @throws AuthenticationRequiredException 
	 * @throws HttpException 
	 * @throws APIException 
	 */
	public static void allowAccessOrNo(String allowOrNot, Context context) throws AuthenticationRequiredException, APIException, HttpException{
		YakServerClient yClient = new YakServerClient(context);
        String hideLastSeen;

		// The server call carries both flags together. The hide-last-seen flag is read from the
		// "prefs" store as "Y" or "N" so it is re-sent unchanged alongside the new access value.
		// The flag defaults to "N" when it is unset.
		if (yakSharedPreferences.getBoolean("prefs", "HideLastSeenChekBoxPref", false))
			hideLastSeen = "Y";
		else
			hideLastSeen = "N";

		yClient.allowAccessOrNo(allowOrNot, hideLastSeen);

	}
	

	/**
	 * @param hideLastSeen
	 * @param context
	 * @throws AuthenticationRequiredException 
	 * @throws HttpException 
	 * @throws APIException 
	 */
	public static void hideLastSeen(String hideLastSeen, Context context) throws AuthenticationRequiredException, APIException, HttpException{
		YakServerClient yClient = new YakServerClient(context);
		String allowAccess;
		// This mirrors allowAccessOrNo. The stored allow-access flag, read from "ADRESS_BOOK_PREF"
		// and defaulting to "N", is re-sent so that only hideLastSeen changes.
		if (yakSharedPreferences.getBoolean("ADRESS_BOOK_PREF", "allow_access", false))
			allowAccess = "Y";
		else
			allowAccess = "N";

        // The same client call serves both settings, with access first and last-seen second.
        yClient.allowAccessOrNo(allowAccess, hideLastSeen);

	}
	
	
	/***
	 * @param int_number
	 * @param home_number
	 * @param base_email
	 * @param alternative_email
	 * @param all_data
	 * @param context
	 * @throws AuthenticationRequiredException 
	 * @throws HttpException 
	 * @throws APIException 
	 */
	public static void sendAddressBookToServer(String int_number, String home_number, String base_email, String alternative_email,ArrayList<String> all_data,  Context context) throws AuthenticationRequiredException, APIException, HttpException {
		YakServerClient yClient = new YakServerClient(context);
		yClient.sendAddressBookToServer(int_number, home_number, base_email, alternative_email, all_data);
	}
	
	
	/**
	 * The sync runs only when no update is in progress and a user is logged in; otherwise the call
	 * does nothing. Failures are printed rather than thrown, so callers get no signal of an error.
	 */
	public static void syncWithServer(Context mContext, boolean fromService) {
		Log.v("YakChat","syncWithServer called");

		if (! ApplicationUtils.isUpdateInProgress(mContext) && AuthenticationUtils.isLoggedIn()) {
			try {
				if (sendSyncMessageWrapper(mContext, fromService)) {
					// Both broadcasts go out only when the sync reports success. Receivers of
					// these actions refresh counters and new-message counts.
					Intent intent = new Intent("RECEIVED_COUNTERS_ACTION");
					mContext.sendBroadcast(intent);
					Intent changeCounterNewMessagesIntent = new Intent("CHANGE_COUNTER_NEW_MESSAGES_ACTION");
					mContext.sendBroadcast(changeCounterNewMessagesIntent);
					Log.v("YakChat",mContext.getClass().getSimpleName() + " sendBroadcast:" + "RECEIVED_COUNTERS_ACTION");
					

				}

			} catch (APIException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (AuthenticationRequiredException e) {
				e.printStackTrace();
			} catch (ServerAnswerException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * This follows the same guard and error handling as syncWithServer. The in-progress state is
	 * read twice, once for the log and once for the guard, so the two reads can differ.
	 */
	public static void sendDownloadMessageRequestWrapper(Context mContext) {
    	Log.v("YakChat","sendDownloadMessageRequestWrapper called ALLREADY RUNNING: " + ApplicationUtils.isUpdateInProgress(mContext));
    	
		if (!ApplicationUtils.isUpdateInProgress(mContext) && AuthenticationUtils.isLoggedIn()) {
			try {
				// The counter broadcasts are sent only on a successful download request.
				if((sendDownloadMessageRequest(mContext)))
				{
					Intent intent = new Intent("RECEIVED_COUNTERS_ACTION");
					mContext.sendBroadcast(intent);
					Intent changeCounterNewMessagesIntent = new Intent("CHANGE_COUNTER_NEW_MESSAGES_ACTION");
					mContext.sendBroadcast(changeCounterNewMessagesIntent);
					Log.v("YakChat",mContext.getClass().getSimpleName() + " sendBroadcast:" + "RECEIVED_COUNTERS_ACTION");
				}
			} catch (APIException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (AuthenticationRequiredException e) {
				e.printStackTrace();
			} catch (ServerAnswerException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	 /**
     * Send PushId To Server.
     * @param context
     * @param pushId
     * @throws AuthenticationRequiredException 
     * @throws HttpException 
     * @throws APIException 
     */
	public static void sendPushIdToServer(Context context, String pushId) throws AuthenticationRequiredException, APIException, HttpException{
		YakServerClient yClient = new YakServerClient(context);
		// Only whether a push id is present is logged, never the id itself.
		Log.v("YakChat",context.getClass().getSimpleName() + " pushId set:" + (pushId != null));

		// A null pushId is passed through to the client as-is.
		yClient.sendPushIdToServer(pushId);
	}

	
	
	
	 /**
     * Deletes my id from the server.
     * @param context
     * @throws AuthenticationRequiredException 
     * @throws HttpException 
     * @throws APIException 
     */
	public static void deleteMyIdFromServer(Context context) throws AuthenticationRequiredException, APIException, HttpException{
		YakServerClient yClient = new YakServerClient(context);
		yClient.deleteMyIdFromServer();
	}
}
