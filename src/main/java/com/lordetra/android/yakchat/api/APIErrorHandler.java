/*
 * Turns a server or network fail code into a dialog title and message and shows them in an
 * AlertDialog. Both constructors run parseMessage at once, so the code fixes the text from the
 * start, though the setters can replace it before showErrorMessage. For code 2050, when setYakID
 * was called first, the dialog adds a button that asks YakServerClient to email the password for
 * that ID. The outcome of that request is reported in a second dialog. showErrorMessage resets the
 * ID afterwards, so it must be set again before each show.
 */
package com.lordetra.android.yakchat.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.lordetra.android.yakchat.MyApplication;
import com.lordetra.android.yakchat.service.YakServerClient;
import com.lordetra.android.yakchat.utils.CustomOnClickListener;
import com.lordetra.android.yakchat.utils.HttpException;
import com.lordetra.android.yakchat.utils.TextUtils;

public class APIErrorHandler {

	private Context mContext;
	/**
	 * Set only through setYakID; a non-null value together with code 2050 selects the dialog with
	 * the password button.
	 */
	private String yakID = null;	
	private int mFailCode = 0;
	private String errMsg = "APIException";
	private String errDesc = "APIException";
	
	public APIErrorHandler(Context mContext, int failCode) {		
		this.mContext = mContext;
		mFailCode = failCode;
		parseMessage(failCode);
	}
	/**
	 * The text code goes through TextUtils.toInteger, and the resulting number drives both the
	 * message and the 2050 check.
	 */
	public APIErrorHandler(Context mContext, String failCode) {		
		this.mContext = mContext;
		mFailCode = TextUtils.toInteger(failCode);
		parseMessage(mFailCode);
	}
	
	public void showErrorMessage(){
		
		// Code 2049 has the same title but no email on record, so only 2050 offers the fetch
		// button.
		if(mFailCode == 2050 && this.yakID != null) {
			Log.d("YakChat","showErrorMEssage, YakID is [" + yakID + "]");

			new AlertDialog.Builder(mContext)
			.setTitle(errMsg)
			.setMessage(errDesc)   
			.setNeutralButton("Fetch Password", new CustomOnClickListener(this.yakID) { // fetch password for this user
				public void onClick(DialogInterface dialog, int which) {
					
					// Runs only when the button is pressed, using a client built from the
					// application context rather than mContext.
					YakServerClient yClient = new YakServerClient( MyApplication.getAppContext() );
					try {
						yClient.getPasswordEmailed( this.customString );	
						
						new AlertDialog.Builder(mContext)
						.setTitle("Request Sent")
						.setMessage("Email request has been sent, please check your email for your password.")
						.setPositiveButton("OK", null)
						.show();
						
					} catch (APIException e) {
						// A failed request gets its own dialog before the trace is printed.
						new AlertDialog.Builder(mContext)
						.setTitle("Request Error")
						.setMessage("Email request has failed.")
						.setPositiveButton("OK", null)
						.show();
						e.printStackTrace();
					} catch (HttpException e) {
						// An HttpException is only printed, so the user sees no dialog for it.
						e.printStackTrace();
					}									
				}
			})
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {                    		 
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			})
			.show();
		} else {

			new AlertDialog.Builder(mContext)
			.setTitle(errMsg)
			.setMessage(errDesc)                      		 
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			})
			.show();
		}
		// Cleared after either dialog, so a later call without setYakID takes the plain branch
		// even for 2050.
		this.yakID = null;
	}
	
	/**
	 * Every branch, the default included, sets both errMsg and errDesc, so the "APIException"
	 * initial values never survive construction.
	 */
	private void parseMessage(int errNo){
		switch(errNo){
  		case 2231:
  			errMsg = "No information";
  			errDesc = "This contact has not yet signed up to YAK.\n\nIf you believe they have, " +
  			"check with them that they signed up with the same Yak ID you used for them in your friends list.";
  			break;
  		  			
  		case 2232:
  			errMsg = "Contact Hidden";
  			errDesc = "This contact is hiding their location from you";
  			break;
  	  		
  		case 2233:
  			errMsg = "Contact Hidden";
  			errDesc = "This contact is hiding their location from everyone";
  			break;
  		
  		case 2234:
  			errMsg = "Friendship not approved";
  			errDesc = "This contact has not approved your friend request yet";
  			break;
  			
  		case 2235:
  			errMsg = "No location for contact";
  			errDesc = "This contact has not shared their location yet.";
  			break;
  			
  		case 2236:
  			errMsg = "No locations available";
  			errDesc = "None of your contacts have revealed their locations.\n\nAny friend requests must be approved and your friends must share their location.";
  			break;
  		
  		case 2238:
  			errMsg = "Blank Yak ID";
  			errDesc = "The Yak ID sent is blank, possibly because you're reinstalling on a device that you've had Yak on before - don't worry about this error unless it occurs often.";
  			break;

  		case 2039:
  			errMsg = "Service Fault";
  			errDesc = "A service on the YAK server has failed. Please try again.";
  			break;
  		
  		case 2229:
  			errMsg = "YAK Server Error";
  			errDesc = "There has been a database error";
  			break;
  			
  		case 2240:
  			errMsg = "Upgrade";
  			errDesc = "Please upgrade to the latest version of YAK from the App Store, this version is now out of date.";
  			break;	

      	case 2241:
      		errMsg = "To List";
      		errDesc = "This message is sent to some people who are not your friends, they may not receive the message.";
      		break;	

  		case 2243:
      		errMsg = "No Such User";
      		errDesc = "The Yak ID that you have sent a message to does not exist, this message will not be delivered.";
      		break;	

      	case 2049:
      		errMsg = "Invalid Password";
      		errDesc = "There is already an account for this user but your password does not match. We do not have an email address for this user to remind you of the password." +
      		"\n\nPlease enter the correct password or choose a Yak ID that has not already been taken.\n";
      		break;	

      	case 2050:
      		errMsg = "Invalid Password";
      		errDesc = "There is already an account for this user but your password does not match." +
      		"\n\nPlease enter the correct password or choose a Yak ID that has not already been taken." +
      		"\n\nWe have an email address on record, we can email the owner login details.\n";
      		break;	
      		
      	case 2244:
      		errMsg = "Blocked";
      		errDesc = "This Yak ID has blocked incoming messages from you.";
      		break;

      	case 2061:
      		errMsg = "Invalid Data";
      		errDesc = "The data sent in contact details or notes contains invalid characters, contact support@messenger.example";
      		break;
      		
      	case 2245:
      		errMsg = "YAK ID Length";
      		errDesc = "This Yak ID is too long, please use less than 60 letters.";
      		break;
      		
      	case 2242:
      		errMsg = "Chat Limit";
      		errDesc = "The maximum number of people in a chat has been reached.";
      		break;
      		
      	case 2230:
      		errMsg = "YAK Server Error";
      		errDesc = "The database is temporarily unavailable";
      		break;  

      	// 2010 and 9018 share one message, as do 2065 and 9012 below.
      	case 2010: // FALLTHROUGH
      	case 9018:
      		errMsg = "Server Busy";
      		errDesc = "The YAK server is busy, please try again.";
      		break;

      	case 2011:
      		errMsg = "Server Busy";
      		errDesc = "A timeout has occured on the server, please try again.";
      		break;
      		
      	case 7000:
      		errMsg = "Send Media";
      		errDesc = "The media failed to be sent to the server.\n\nPlease ensure you have reception and try again.\n\n"
      			+ "if the problem persists please contact support@messenger.example.\n";
      		break;	
      		
      	case 7001:
      		errMsg = "Get Media";
      		errDesc = "A failure occured trying to download media sent to you.\n\nPlease ensure you have reception and try again.\n\n"
      			+ "if the problem persists please contact support@messenger.example.\n";
      		break;	
      		
  		// Codes 101 to 103 describe local network failures: name lookup, timeout and failure to
  		// connect.
  		case 101:
  			errMsg = "Network Issue";
  			errDesc = "The host android.messenger.example cannot be resolved by DNS, please check your network reception and DNS servers - also ensure your firewall allows outbound connections to ports 9040 and 9041.";
  			break;
  			
    	case 102:
    		errMsg = "Network Timeout";
    		errDesc = "Connection to the Yak Server has timed out, please check your reception and network settings.";
    		break;
    		
    	case 103:
    		errMsg = "Network Error";
    		errDesc = "The Yak Server cannot be connected to, please check your network is enabled.\n\nAlso ensure your firewall allows outbound connections to ports 9040 and 9041.";
    		break;

    	case 2065: // FALLTHROUGH
    	case 9012:
    		errMsg = "Network Timeout";
    		errDesc = "The network timed out during a request, please check reception.";
    		break;
    		
      	// Codes 9999 down to 9996 report the service as down for maintenance, unavailable,
      	// suspended, or forbidden to this device.
      	case 9999:
    		errMsg = "System Down";
    		errDesc = "The YAK system is temporarily down for maintenance.";
    		break;
      			
      	case 9998:
    		errMsg = "System Down";
    		errDesc = "The YAK system is temporarily unavailable.";
    		break;
      	
      	case 9997:
    		errMsg = "System Suspended";
    		errDesc = "The YAK system has been suspended until further notice, please accept our apologies.";
    		break;	
      		
      	case 9996:
    		errMsg = "Device Forbidden";
    		errDesc = "This device is forbidden from using Yak.";
    		break;	
      		
  		// An unknown code such as 1234 gives the title "Server Error" and "An error of type: 1234
  		// has occured ".
  		default:
  			errMsg = "Server Error";
  			errDesc = "An error of type: " + errNo + " has occured ";
  		}
	}
	
	public String getErrDesc() {
		return errDesc;
	}
	/**
	 * The setters replace the text chosen by parseMessage and take effect only if called before
	 * showErrorMessage.
	 */
	public void setErrDesc(String errDesc) {
		this.errDesc = errDesc;
	}
	public String getErrMsg() {
		return errMsg;
	}
	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
	public String getYakID() {
		return yakID;
	}
	public void setYakID(String yakID) {
		Log.d("YakChat", "setYakID setting YAKID to " + yakID);
		this.yakID = yakID;
	}
	
}
