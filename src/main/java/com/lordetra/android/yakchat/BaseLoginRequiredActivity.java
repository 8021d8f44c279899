/*
 * Base screen that builds its content only once a login is confirmed. On each resume it asks
 * LoginRequiredActivityRestrictionDelegator, passing a serializable state object that survives
 * recreation through the instance-state bundle. A non-null AuthenticationContext means the user is
 * authenticated. Login-dependent resources are then set up on every such resume, and the view only
 * on the first one per instance.
 */
package com.lordetra.android.yakchat;

import android.os.Bundle;

import com.lordetra.android.yakchat.utils.AuthenticationContext;

public abstract class BaseLoginRequiredActivity extends BaseTridingoActivity {

	private static final String STATE_KEY = "_login_required_state_";
	
	
	protected BaseLoginRequiredState loginRequiredState;	
	
	boolean viewAlreadyInitialized = false;
		
	/**
	 * 
	 * @param authenticationContext
	 */
	protected abstract void initializeLoggedInView(AuthenticationContext authenticationContext);
	
	/**
	 * 
	 * @param authenticationContext
	 */
	protected void initializeLoggedInResources(AuthenticationContext authenticationContext) {
		// do nothing
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset on each creation, so a recreated instance builds its logged-in view again on its
		// first authenticated resume.
		viewAlreadyInitialized = false;
		if (savedInstanceState != null) {
			// Restores the state saved by onSaveInstanceState under STATE_KEY, keeping the
			// forwarded-to-login flag and user id across recreation.
			loginRequiredState = (BaseLoginRequiredState) savedInstanceState.getSerializable(STATE_KEY);	
		} else {
			this.loginRequiredState = new BaseLoginRequiredState();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A null result leaves the screen uninitialized for this resume.
		final AuthenticationContext authenticationContext = LoginRequiredActivityRestrictionDelegator.onLoginRequiredResume(this, loginRequiredState);
		if (authenticationContext != null) {
			// Runs on every authenticated resume and always before the one-time
			// initializeLoggedInView.
			initializeLoggedInResources(authenticationContext);
			if (!viewAlreadyInitialized) {
				viewAlreadyInitialized = true;
				initializeLoggedInView(authenticationContext);			
			}
		}		
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_KEY, loginRequiredState);
	}

	public LoginRequiredActivityRestrictionDelegator.LoginRequiredState getLoginRequiredState() {
		return loginRequiredState;
	}

	public void setViewAlreadyInitialized(boolean b) {
		this.viewAlreadyInitialized = b;
	}

	/**
	 * Serializable holder that the delegator reads and writes through the LoginRequiredState
	 * interface; it is stored whole in the saved-instance bundle.
	 */
	protected static class BaseLoginRequiredState implements LoginRequiredActivityRestrictionDelegator.LoginRequiredState {

		private static final long serialVersionUID = 8455703329603508026L;
		
		private boolean alreadyForwardedToLogin;

		private String userYakId;		

		@Override
		public boolean alreadyForwardedToLogin() {
			return alreadyForwardedToLogin;
		}

		@Override
		public void setAlreadyForwardedToLogin(boolean alreadyForwardedToLogin) {
			this.alreadyForwardedToLogin = alreadyForwardedToLogin;
		}

		@Override
		public String getUserYakId() {
			return userYakId;
		}

		@Override
		public void setUserYakId(String userYakId) {
			this.userYakId = userYakId;
		}

	}
}
