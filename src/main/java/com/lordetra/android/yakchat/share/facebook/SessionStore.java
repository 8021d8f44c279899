package com.lordetra.android.yakchat.share.facebook;

import android.content.Context;

import com.facebook.android.Facebook;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

/**
 * Provides persistent storage for Facebook Session
 * {@link SessionStore#save(Facebook, Context) } {@link SessionStore#restore(Facebook, Context) }
 */
public class SessionStore {

    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    private static final String KEY = "facebook-session";

    /**
     * Stores Facebook session token and expiry to Preferences
     */
    public  static boolean save(Facebook session, Context context) {
       
        // Both values go under the same preference class KEY, so clear() removes token and expiry
        // together.
        yakSharedPreferences.setString(KEY, TOKEN, session.getAccessToken());
        yakSharedPreferences.setLong(KEY, EXPIRES, session.getAccessExpires());        
        // Always returns true; a failed write is not reported here.
        return true;
    }

    /**
     * Restores a Facebook Session from Preferences
     */
    public static boolean restore(Facebook session, Context context) {
       
    	// With nothing stored, the token is null and the expiry 0, so isSessionValid decides
    	// whether a restored session is usable.
    	session.setAccessToken(yakSharedPreferences.getString(KEY, TOKEN, null));
        session.setAccessExpires(yakSharedPreferences.getLong(KEY, EXPIRES, 0L));
        return session.isSessionValid();
    }

    /**
     * Clears a Session from the persistent Preferences store
     */
    public static void clear(Context context) {
    	
        yakSharedPreferences.clearPreferenceClass(KEY);
    }
}
