/*
 * Auth listener whose success and failure callbacks both do nothing.
 */
package com.lordetra.android.yakchat.share.facebook;

public class SampleAuthListener implements SessionEvents.AuthListener{
	
    public void onAuthSucceed() {
    }

    public void onAuthFail(String error) {
    }

}
