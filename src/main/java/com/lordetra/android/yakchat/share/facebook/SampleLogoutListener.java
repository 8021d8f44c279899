/*
 * Logout listener whose begin and finish callbacks both do nothing.
 */
package com.lordetra.android.yakchat.share.facebook;

public class SampleLogoutListener implements SessionEvents.LogoutListener{
	
	public void onLogoutBegin() {
    }
    
    public void onLogoutFinish() {        
    }

}
