/*
 * Static helpers shared by the app's screens: they swap a main view with a loading or error
 * container, forward to the login screen for a result, detect login changes between resumes, save
 * dialog messages and user ids into instance state, and turn failures into handler messages.
 * executeOperation runs an Executable; when it throws, the throwable goes to one of the
 * on...Exception methods. Each of those writes a status code under KEY_HANDLER_REQUEST_RESULT into
 * the given bundle and sends the message to the handler. handleException feeds an already caught
 * throwable into that same path.
 */
package com.lordetra.android.yakchat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakactivity.yakActivityGroup;
import com.lordetra.android.yakchat.service.UnexpectedServerException;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.AuthenticationRequiredException;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.utils.Executable;
import com.lordetra.android.yakchat.utils.HttpException;
import com.lordetra.android.yakchat.utils.ServerAnswerException;

public final class BaseActivityActions {

	/**
	 * Shows the loading container found in the activity by R.id.loading_container, starts its
	 * spinner and message, then hides the main view; hideLoadingAndDisplayMainView reverses these
	 * visibility changes.
	 */
	public static final void hideMainViewAndDisplayLoading(CharSequence message, View view, yakActivityGroup activity) {
		final View loadingContainer = activity.findViewById(R.id.loading_container);
		loadingContainer.setVisibility(View.VISIBLE);
		BaseActivityActions.startLoadingAnimation(loadingContainer, message, activity);
		view.setVisibility(View.GONE);
	}

	public static void displayToastAndForwardToLogin(yakActivity activity) {
		// The login-required toast is skipped when AuthenticationUtils reports a log-out action,
		// but the forward to login happens either way.
		if(!AuthenticationUtils.isLogOutAct())
			ApplicationUtils.showToast(activity, activity.getString(R.string.please_login_first));
		forwardToLogin(activity);
	}

	public static void forwardToLogin(yakActivity activity) {
		Intent intent = new Intent(activity, LoginActivity.class);
		Log.d("YakChat", "forwardToLogin 1");
		// Started for a result with REQUEST_CODE_AUTHENTICATE so the calling screen can tell the
		// login result apart from its other results.
		activity.startYakActivityForResult(intent, Constants.REQUEST_CODE_AUTHENTICATE);	
	}

	/**
	 * Server-answer and HTTP failures both report HANDLER_MESSAGE_POST_NETWORK_PROBLEM, so the
	 * handler cannot tell them apart, and the exception itself is not put in the bundle.
	 */
	public static void onServerAnswerException(Message msg, Bundle data, ServerAnswerException ex, Handler msgHandler) {
		int responseStatus = Constants.HANDLER_MESSAGE_POST_NETWORK_PROBLEM;	
		// data must be msg's own bundle, otherwise the status would not travel with the sent
		// message.
		data.putInt(BaseActivityOperations.KEY_HANDLER_REQUEST_RESULT, responseStatus);
		msgHandler.sendMessage(msg);

	}

	public static void onHttpException(Message msg, Bundle data, HttpException ex, Handler msgHandler) {
		int responseStatus = Constants.HANDLER_MESSAGE_POST_NETWORK_PROBLEM;	
		data.putInt(BaseActivityOperations.KEY_HANDLER_REQUEST_RESULT, responseStatus);		
		msgHandler.sendMessage(msg);
	}

	public static void onAuthenticationException(Message msg, Bundle data, AuthenticationRequiredException ex, Handler msgHandler) {
		int responseStatus = Constants.HANDLER_MESSAGE_POST_AUTHENTICATION_REQUIRED_EXCEPTION; 
		data.putInt(BaseActivityOperations.KEY_HANDLER_REQUEST_RESULT, responseStatus);		
		msgHandler.sendMessage(msg);		
	}

	/**
	 * Unlike the network cases, the unexpected-server and unknown cases also store the exception
	 * message under "exception_details_msg" for the handler.
	 */
	public static void onUnexpectedServerException(Message msg, Bundle data, UnexpectedServerException ex, Handler msgHandler) {
		int responseStatus = Constants.HANDLER_MESSAGE_POST_UNKNOWN_SERVER_EXCEPTION;
		data.putInt(BaseActivityOperations.KEY_HANDLER_REQUEST_RESULT, responseStatus);
		data.putString("exception_details_msg", ex.getMessage());
		msgHandler.sendMessage(msg);
	}

	public static void onUnknownException(Message msg, Bundle data, Throwable ex, Handler msgHandler) {
		int responseStatus = Constants.HANDLER_MESSAGE_POST_UNKNOWN_FAILURE;
		data.putInt(BaseActivityOperations.KEY_HANDLER_REQUEST_RESULT, responseStatus);
		data.putString("exception_details_msg", ex.getMessage());
		msgHandler.sendMessage(msg);
	}

	/**
	 * Returns true when the operation completes. On a throwable it logs at a level chosen by type,
	 * posts the matching status and returns false. The catches run from the specific types to
	 * Exception and finally Throwable, so Errors are also reported as unknown failures instead of
	 * propagating. Example: an AuthenticationRequiredException is logged at INFO and posts
	 * HANDLER_MESSAGE_POST_AUTHENTICATION_REQUIRED_EXCEPTION.
	 */
	public static boolean executeOperation(final Executable operation, Message msg, Bundle data, Handler msgHandler) {	
		try {
			operation.execute();
			return true;
		} catch (HttpException ex) {
			// Logging is guarded by Log.isLoggable, so nothing is written when the "YakChat" tag
			// is set below the chosen level.
			if (Log.isLoggable("YakChat", Log.ERROR))
				Log.e("YakChat", ex.getMessage(), ex);				
			onHttpException(msg, data, ex, msgHandler);
		} catch (AuthenticationRequiredException ex) {
			if (Log.isLoggable("YakChat", Log.INFO))
				Log.i("YakChat", ex.getMessage(), ex);							
			onAuthenticationException(msg, data, ex, msgHandler);
		} catch (ServerAnswerException ex) {
			if (Log.isLoggable("YakChat", Log.INFO))
				Log.i("YakChat", ex.getMessage(), ex);				
			onServerAnswerException(msg, data, ex, msgHandler);
		} catch (UnexpectedServerException ex) {
			if (Log.isLoggable("YakChat", Log.ERROR))
				Log.e("YakChat", ex.getMessage(), ex);
			onUnexpectedServerException(msg, data, ex, msgHandler);
		} catch (Exception ex) {
			if (Log.isLoggable("YakChat", Log.ERROR))
				Log.e("YakChat", ex.getMessage(), ex);				
			onUnknownException(msg, data, ex, msgHandler);
		} catch (Throwable ex) {
			if (Log.isLoggable("YakChat", Log.ERROR))
				Log.e("YakChat", ex.getMessage(), ex);				
			onUnknownException(msg, data, ex, msgHandler);
		}	
		return false;
	}
	
	/**
	 * yakActivityGroup overloads mirroring the yakActivity versions above; the debug text
	 * "forwardToLogin 2" marks this path in the log.
	 */
	public static void displayToastAndForwardToLogin(yakActivityGroup activity) {
		if(!AuthenticationUtils.isLogOutAct())
			ApplicationUtils.showToast(activity, activity.getString(R.string.please_login_first));
		forwardToLogin(activity);
	}	

	public static void forwardToLogin(yakActivityGroup activity) {
		Log.d("YakChat", "forwardToLogin 2");
		Intent intent = new Intent(activity, LoginActivity.class);
		activity.startYakActivityForResult(intent, Constants.REQUEST_CODE_AUTHENTICATE);
	}
	
	public static void showSdCardNotMountedToast(yakActivityGroup activity) {
		ApplicationUtils.showToast(activity, activity.getString(R.string.sdcard_not_mounted));
	}	

	/**
	 * Unlike hideMainViewAndDisplayLoading, the caller supplies the container and the id of the
	 * TextView inside it that receives the error text, and no animation is started.
	 */
	public static void hideMainViewAndDisplayErrorMessage(String errorMessage, View view, View loadingContainer, int errorMsgViewId) {
		loadingContainer.setVisibility(View.VISIBLE);
		((TextView) loadingContainer.findViewById(errorMsgViewId)).setText(errorMessage);
		view.setVisibility(View.GONE);
	}

	public static void returnHome(BaseActivityOperations baseActivity) {		
		// The cast requires the given BaseActivityOperations to also be a yakActivityGroup;
		// otherwise it throws ClassCastException.
		yakActivityGroup act = (yakActivityGroup) baseActivity;
		Intent intent = new Intent(act, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The home screen is home already.
		if (!(act instanceof MainActivity))
			act.startYakActivity(intent);
	}

	public static final void hideLoadingAndDisplayMainView(View view, yakActivityGroup activity) {
		activity.findViewById(R.id.loading_container).setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);
	}


	public static final void startLoadingAnimation(View loadingContainer, CharSequence message, yakActivityGroup activity) {
		final View imgView = loadingContainer.findViewById(R.id.loading_icon);
		// The rotation animation is loaded anew on each call and started on the loading icon
		// inside the given container.
		final Animation rotateIndefinitely = AnimationUtils.loadAnimation(activity, R.anim.rotate_indefinitely);
		imgView.startAnimation(rotateIndefinitely);
		((TextView) loadingContainer.findViewById(R.id.loading_message)).setText(message);
	}

	public static void changeLoadingMessage(CharSequence charSequence, yakActivity activity) {
		((TextView) activity.findViewById(R.id.loading_message)).setText(charSequence);
	}

	/**
	 * Both command-container getters return the footer view itself cast to LinearLayout; a footer
	 * of another type throws ClassCastException.
	 */
	public static LinearLayout getRightCommandsContainer(View footerContainer) {
		return (LinearLayout)footerContainer;
	}	

	public static LinearLayout getLeftCommandsContainer(View footerContainer) {
		return (LinearLayout)footerContainer;
	}

	public static void changeLoadingMessage(CharSequence charSequence, View loadingContainer) {
		((TextView) loadingContainer.findViewById(R.id.loading_message)).setText(charSequence);
	}	

	/**
	 * The active container is shown first and skipped in the loop, so listing it among the
	 * inactive ones does not hide it again; a null entry in the list would throw.
	 */
	public static void activateView(View activeContainer, View... inactiveContainers) {
		activeContainer.setVisibility(View.VISIBLE);
		for (View v : inactiveContainers)
			if (v != activeContainer)
				v.setVisibility(View.GONE);

	}
	/**
	 * Shared by saveCurrentUserId and getSavedCurrentUserYakId, so saving and restoring use the
	 * same key.
	 */
	private static final String BUNDLE_KEY_CURRENT_USER_YAK_ID = "bk_current_user_YakId";

	
	/**
	 * Compares the id the activity last knew with the current authenticated id and fires at most
	 * one callback. null to "a" calls onUserLoggedIn("a"), "a" to null calls onUserLoggedOut(),
	 * and "a" to "b" calls onUserChanged("a","b"). Both null, or equal ids, fire nothing. The
	 * current id is returned so the caller can keep it for the next resume.
	 */
	public static <A extends BaseActivityOperations> String processCurrentUserIdOnResume(A activity) {
		final String oldUserId = activity.getCurrentUserYakId();
		final String currentUserId = AuthenticationUtils.getUserId();

		if (oldUserId == null && currentUserId != null) {
			activity.onUserLoggedIn(currentUserId);
		}
		else if (oldUserId != null && currentUserId == null) {
			activity.onUserLoggedOut();
		}
		else if (oldUserId != null && currentUserId != null && !currentUserId.equals(oldUserId)) {
			activity.onUserChanged(oldUserId, currentUserId);
		}
		return currentUserId;
	}

	/**
	 * Null messages are not written, so a restored bundle only has keys for the messages that were
	 * present.
	 */
	public static void saveDialogMessages(Bundle outState, CharSequence statusMsg, CharSequence errorMsg) {
		if (statusMsg != null) {
			outState.putCharSequence("bk_bta_status_msg", statusMsg);
		}
		if (errorMsg != null) {
			outState.putCharSequence("bk_bta_validation_msg", errorMsg);
		}
	}

	public static void saveCurrentUserId(Bundle outState, String currentUserYakId) {
		if (currentUserYakId != null) {
			outState.putString(BUNDLE_KEY_CURRENT_USER_YAK_ID, currentUserYakId);
		}		
	}
	
	/**
	 * Returns null when nothing was stored, which is the case when saveCurrentUserId was given a
	 * null id.
	 */
	public static String getSavedCurrentUserYakId(Bundle savedInstanceState) {
		return savedInstanceState.getString(BUNDLE_KEY_CURRENT_USER_YAK_ID);
	}
	
	/**
	 * Routes the given throwable through executeOperation so it is reported to the handler.
	 */
	public static <A extends BaseActivityOperations> void handleException(final Throwable t, MessageHandler msgHandler, final A activity) {
		// The message is obtained from msgHandler so it targets that handler. It also gets a fresh
		// bundle, which is passed on as data, so the status written by executeOperation travels
		// with the sent message.
		final Message msg = msgHandler.obtainMessage();
		msg.setData(new Bundle());
		// Rethrowing from inside an Executable makes executeOperation classify the throwable
		// exactly as if an operation had thrown it.
		executeOperation(new Executable() {			
			@Override
			public void execute() throws Throwable {
				throw t;				
			}}, msg, msg.getData(), msgHandler);			

	}	
	
}
