package com.lordetra.android.yakchat;

import android.os.Bundle;

import com.lordetra.android.yakchat.utils.Constants;

/**
 * Reacts to the result of a background operation reported through MessageHandler. Screens
 * override it through createResponseHandler; the default reports failures to the user.
 */
public class ResponseHandler {

	/**
	 * Called when the operation succeeded; the default does nothing.
	 */
	public void onSuccess(BaseActivityOperations activity, Bundle data) {
		// To be overriden
	}

	/**
	 * Turns a failure status into what the user sees: an alert for network, authorization or any
	 * other status. An authentication failure goes to
	 * BaseActivityActions.displayToastAndForwardToLogin instead of an alert.
	 */
	public void onFailure(BaseActivityOperations activity, int status, Bundle data) {
		switch (status) {
		case Constants.HANDLER_MESSAGE_POST_NETWORK_PROBLEM:
			activity.showAlertDialog(activity.getActivity().getString(R.string.message_network_problem));
			break;
		case Constants.HANDLER_MESSAGE_POST_AUTHENTICATION_REQUIRED_EXCEPTION:
			BaseActivityActions.displayToastAndForwardToLogin(activity.getActivity());
			break;
		case Constants.HANDLER_MESSAGE_POST_AUTHORIZATION_EXCEPTION:
			activity.showAlertDialog(activity.getActivity().getString(R.string.message_authorization_failed));
			break;
		// Any status not listed above gets the generic server error.
		default:
			activity.showAlertDialog(activity.getActivity().getString(R.string.message_unknown_server_error));
			break;
		}
	}
}
