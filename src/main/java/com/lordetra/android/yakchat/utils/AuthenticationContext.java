package com.lordetra.android.yakchat.utils;

import android.content.Context;

import java.io.Serializable;

/**
 * Snapshot of the stored login values. The fields are public and mutable; changing them does not
 * write back to the stored preferences.
 */
public final class AuthenticationContext implements Serializable {

    private static final long serialVersionUID = 744482880205964008L;

    public String authToken;
    public String userYakId;
    public String username;
    public String password;
    public String email;

    public AuthenticationContext(String authToken, String userYakId, String username,
            String password, String email) {
        this.authToken = authToken;
        this.userYakId = userYakId;
        this.username = username;
        this.password = password;
        this.email = email;
    }

    /**
     * 
     * @param applicationContext
     *            the current application context.
     * @return the authentication context, or null if the user is not logged in.
     */
    public static final AuthenticationContext get(Context applicationContext) {
        // Built from stored preferences. Null whenever the acc_ready flag is not set.
        return AuthenticationUtils.getAuthenticationContext();
    }

}
