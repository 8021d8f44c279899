package com.lordetra.android.yakchat;

import com.lordetra.android.yakchat.utils.AuthenticationContext;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;

import java.io.Serializable;

/**
 * Keeps a screen that needs a logged in user behind the login: the first resume without a user
 * opens the login screen, and coming back from it still without one closes the screen.
 */
public final class LoginRequiredActivityRestrictionDelegator {

	public interface LoginRequiredState extends Serializable {
		boolean alreadyForwardedToLogin();

		void setAlreadyForwardedToLogin(boolean alreadyForwardedToLogin);

		String getUserYakId();

		void setUserYakId(String userYakId);
	}

	private LoginRequiredActivityRestrictionDelegator() {
	}

	/**
	 * @return the logged in user's context, or null when nobody is logged in.
	 */
	public static AuthenticationContext onLoginRequiredResume(BaseLoginRequiredActivity activity, LoginRequiredState state) {
		// The logged-in state is checked on every resume, since a logout can happen while the
		// screen is hidden.
		final AuthenticationContext context = AuthenticationUtils.getAuthenticationContext();
		if (context == null) {
			if (!state.alreadyForwardedToLogin()) {
				state.setAlreadyForwardedToLogin(true);
				BaseActivityActions.displayToastAndForwardToLogin(activity);
			} else {
				activity.finish();
			}
			return null;
		}
		// The flag is reset, so a later logout forwards to the login screen again instead of
		// closing this screen.
		state.setAlreadyForwardedToLogin(false);
		// A different user than at the last resume makes the view be built again; the first resume
		// stores the id without a reset.
		if (state.getUserYakId() != null && !state.getUserYakId().equals(context.userYakId)) {
			activity.setViewAlreadyInitialized(false);
		}
		state.setUserYakId(context.userYakId);
		return context;
	}
}
