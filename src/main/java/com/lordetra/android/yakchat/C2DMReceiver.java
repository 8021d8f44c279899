/*
 * Handles the push messaging service's callbacks, built on the library's base receiver, which is
 * given a fixed sender id. A message with a "message" extra starts a background download request.
 * When the app is not in the foreground, a notification is also shown. On registration, the new
 * registration id is sent to the server on its own thread.
 */
package com.lordetra.android.yakchat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.lordetra.android.yakchat.api.APIException;
import com.lordetra.android.yakchat.service.YakService;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.AuthenticationRequiredException;
import com.lordetra.android.yakchat.utils.HttpException;

public class C2DMReceiver extends C2DMBaseReceiver{
	private static final String TAG =  "C2DMReceiver";
	
    public C2DMReceiver() {
        super("push-sender@mail.example");
    }	
	@Override
	public void onError(Context context, String errorId) {
	
	}

	@Override
	protected void onMessage(final Context context, Intent intent) {
		Log.i(TAG,"onMessage called");
		
		Bundle extras = intent.getExtras();
	    String message = (String) extras.get("message");  

	    if (message!=null) {
	    	Log.i(TAG,message);
	    	
	    	// The download request runs on a new thread, so onMessage returns without waiting for
	    	// it.
	    	new Thread(new Runnable(){
	    		public void run() {
	    			UserActions.sendDownloadMessageRequestWrapper(context);
	    		}
	    	}).start();
	    }
	    
	    // This check does not depend on the null check above, so a notification is shown whenever
	    // the app is not on top, even with no message text.
	    if( !ApplicationUtils.isApplicationOnTop(context) ){
	    	YakService.showNotification(context, message);
	    }
	    
	}
	public void onRegistrered(Context context, final String registration){
		  Log.i(TAG,"registered and got key: "+registration);
		  // The upload runs on its own thread, and its three failure types are only printed, so a
		  // failed upload is not retried here.
		  new Thread(new Runnable(){
	    		public void run() {
	    			try {
						UserActions.sendPushIdToServer(context, registration);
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
