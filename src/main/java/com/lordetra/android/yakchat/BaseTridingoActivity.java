/*
 * Base activity group for the app's screens, holding their shared dialog, progress and login-flow
 * state. Status and validation texts are kept in fields and shown through managed dialog ids.
 * Those texts, the pending post-login action and the current user id survive recreation through
 * the saved-state bundle. Background work runs in LoadingThread subclasses, which report to
 * mHandler, while startProgress and stopProgress share the loading flag. onDestroy sets destroyed,
 * closes every tracked dialog and destroys the handler, and the dialog-creating methods check that
 * flag first. Most shared behaviour is delegated to static BaseActivityActions helpers.
 */
package com.lordetra.android.yakchat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.lordetra.android.yakactivity.yakActivityGroup;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.utils.Executable;
import com.lordetra.android.yakchat.utils.TextUtils;

public class BaseTridingoActivity extends yakActivityGroup implements BaseActivityOperations {
	protected static final String LOG_KEY = "yakChat";
	protected int actionAfterLogin;
	protected ProgressDialog progressDialog = null;
	protected AlertDialog statusDialog;
	protected AlertDialog validationDialog;
	private String currentUserYakId;
	private boolean loading = false;	
	protected boolean destroyed = false;

	protected CharSequence statusMessage;
	protected CharSequence validationError;
	protected boolean needHomeMenuButton  = true;
	private boolean finishingActivity = false;
	
	/**
	 * Both OK listeners call removeDialog rather than dismiss, so the next showDialog builds a
	 * fresh dialog with the current message instead of reusing the cached one.
	 */
	private final DialogInterface.OnClickListener validationDialogOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			removeDialog(Constants.VALIDATION_DIALOG);
		}
    };

    private final DialogInterface.OnClickListener statusDialogOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Nothing to do besides closing status dialog
			removeDialog(Constants.STATUS_DIALOG);
		}
    };

    /**
     * This is a field initializer, so createResponseHandler runs while the superclass part is
     * being built, before any subclass field initializers; an override must not rely on its own
     * class's fields.
     */
    protected final MessageHandler mHandler = new MessageHandler(this, createResponseHandler());

    private View.OnClickListener openNotificationsActivity = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.v("YakChat", "OnClick");
		}
    };
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Reads back the keys written in onSaveInstanceState; on a fresh start the fields keep
		// their defaults, so actionAfterLogin is 0 and no post-login action is pending.
		if (savedInstanceState != null) {
			actionAfterLogin = savedInstanceState.getInt("bkatodoal");
			statusMessage = savedInstanceState.getCharSequence("bk_bta_status_msg");
			validationError = savedInstanceState.getCharSequence("bk_bta_validation_msg");
			currentUserYakId = BaseActivityActions.getSavedCurrentUserYakId(savedInstanceState);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The user id is worked out again on every resume and replaces whatever was restored from
		// the bundle.
		currentUserYakId = BaseActivityActions.processCurrentUserIdOnResume(this);
	}

    
	protected void forwardToLogin() {
		Log.d("YakChat","forwardToLogin from BaseTridingoActivity");
		BaseActivityActions.forwardToLogin(this);
    }

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Returns null while finishing or destroyed, so no dialog is built for a window being torn
		// down; unknown ids also fall through to null.
		if (!isFinishing() && !destroyed) {
			switch (id) {
				case Constants.VALIDATION_DIALOG:
					// The message is read from validationError when the dialog is built, so the
					// field must be set before showDialog, as showValidationDialog does.
					validationDialog =  new AlertDialog.Builder(this)
						.setNeutralButton(android.R.string.ok, validationDialogOkListener)
						.setMessage(validationError)
						.create();
					return validationDialog;
				case Constants.STATUS_DIALOG:
					statusDialog = new AlertDialog.Builder(this)
							.setNeutralButton(android.R.string.ok, statusDialogOkListener)
							.setMessage(statusMessage)
							.create();
		        	return statusDialog;
				default:
					break;
			}
		}
		
		return null;
	}
	
	protected final void hideMainViewAndDisplayErrorMessage(final String messageText, final View viewToHide, final View viewToHideOnError, final int messageContainerId) {
		BaseActivityActions.hideMainViewAndDisplayErrorMessage(messageText, viewToHide, viewToHideOnError, messageContainerId);
	}
	
	protected final void hideMainViewAndDisplayLoading(final String progressMessage, final View viewToHide) {
		BaseActivityActions.hideMainViewAndDisplayLoading(progressMessage, viewToHide, this);
	}

	protected final void hideLoadingAndDisplayMainView(final View viewToShow) {
		BaseActivityActions.hideLoadingAndDisplayMainView(viewToShow, this);
	}
	
	public final void showToast(final CharSequence text) {
		ApplicationUtils.showToast(this, text);
	}
	
	protected final void showToast(final CharSequence text, final int duration) {
		ApplicationUtils.showToast(this, text, duration);
	}

	protected void showSdCardNotMountedToast() {
		BaseActivityActions.showSdCardNotMountedToast(this);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// This key must match the one read back in onCreate.
		outState.putInt("bkatodoal", actionAfterLogin);
		BaseActivityActions.saveDialogMessages(outState, statusMessage, validationError);
		BaseActivityActions.saveCurrentUserId(outState, currentUserYakId);
	}
	
	protected void setActionAfterLogin(final int action) {
		actionAfterLogin = action;
	}
	
	protected void callActionAfterLogin() {
		// Zero means nothing is pending; resetting after the call makes each set action run once.
		// Example: setActionAfterLogin(3), then two calls, gives one onDoActionAfterLogin(3).
		if (actionAfterLogin != 0) {
			onDoActionAfterLogin(actionAfterLogin);
			actionAfterLogin = 0;
		}
	}

	protected void onDoActionAfterLogin(int action) {
		// To be overriden
	}
	
	protected final void startProgress(final Thread thread, final String message) {
		// Synchronizing on the activity stops two callers from both seeing loading as false. A
		// call made while loading is ignored and its thread is never started, until stopProgress
		// clears the flag.
		synchronized (this) {
			if (!loading) {
				loading = true;
				progressDialog = ProgressDialog.show(this, "", message);
				thread.start();
			}
		}
	}
	
	public final ProgressDialog showProgressDialog(final String message) {
	       ProgressDialog progressDialog= null;
        
		if (!destroyed && !isFinishing()) {
			// The previous tracked dialog is closed first, so only one is kept in the field. The
			// local variable stays null and is returned as null when the activity is destroyed or
			// finishing.
			dismissDialog(this.progressDialog);
	        this.progressDialog = ProgressDialog.show(this, "", message);
	        progressDialog = this.progressDialog;
		}
		
		return progressDialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return false;
	}

	@Override
	protected void onDestroy() {
		// Set first so onCreateDialog and showProgressDialog refuse to create dialogs during
		// teardown.
		destroyed = true;
		dismissDialog(statusDialog);
		dismissDialog(validationDialog);
		dismissDialog(progressDialog);
		
		statusDialog = null;
		validationDialog = null;
		progressDialog = null;
		
		mHandler.destroy();
		
		super.onDestroy();
	}

	private void dismissDialog(final Dialog dialog) {
			// Null and already hidden dialogs are skipped, so callers can pass the fields without
			// checking them.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
	}
    
    protected ResponseHandler createResponseHandler() {
    	return new ResponseHandler();
    }

	public void stopProgress() {
		// Clearing the flag is what lets the next startProgress show a dialog and start its
		// thread.
		loading = false;
	    dismissDialog(progressDialog);
	}

    public MessageHandler getHandler() {
    	return mHandler;
    }
    
    public void handleException(final Exception e, final MessageHandler messageHandler) {
    	BaseActivityActions.handleException(e, messageHandler, this);
    }

    protected final void returnHome() {
    	BaseActivityActions.returnHome(this);
    }
    
    /**
     * Inner class, so the no-argument constructor can use the outer activity's mHandler and run
     * can set its loading flag.
     */
    public abstract class LoadingThread extends Thread {
    	private Handler handler;
    	
    	public LoadingThread(final Handler handler) {
    		this.handler =  handler;
    	}

    	public LoadingThread() {
    		this.handler = mHandler;
    	}

		@Override
		public void run() {
			// Set here as well, so the flag is also raised when a thread is started without
			// startProgress.
			loading = true;
			final Message message = handler.obtainMessage();
			final Bundle data = new Bundle();
			message.setData(data);
			
			// On success the result code is added only after perform returns, and then the message
			// is sent. If perform throws, nothing is sent here: the exception leaves execute and
			// reaches executeOperation, which holds the same message, data and handler.
			// finallyPerform runs in both cases.
			BaseActivityActions.executeOperation(new Executable() {
				public void execute() throws Exception {
					try {
						perform(message, data);
						data.putInt(KEY_HANDLER_REQUEST_RESULT, Constants.HANDLER_MESSAGE_POST_SUCCESS);
						handler.sendMessage(message);
					}
					finally {
						finallyPerform(message, data);
					}
				}
			}, message, data, handler);
		}
		
		/**
		 * Runs on this background thread; fills data for the handler.
		 */
		protected abstract void perform(Message message, Bundle data) throws Exception;
		
		protected void finallyPerform(final Message message, final Bundle data) {
			
		}
    }

	public void showAlertDialog(final CharSequence message) {
		statusMessage = message;
		// Removing the cached dialog first makes onCreateDialog rebuild it with the new
		// statusMessage.
		removeDialog(Constants.STATUS_DIALOG);
		showDialog(Constants.STATUS_DIALOG);
	}
	
	public void showValidationDialog(final CharSequence message) {
		validationError = message;
		removeDialog(Constants.VALIDATION_DIALOG);
		showDialog(Constants.VALIDATION_DIALOG);
	}

	protected void executeLogin(final String message) {
		if (!TextUtils.isEmpty(message)) {
			showToast(message);
		}
		Log.d("YakChat", "executeLogin 1");
		Intent intent = new Intent(this, LoginActivity.class);                                
		startYakActivityForResult(intent, Constants.REQUEST_CODE_AUTHENTICATE);	
	}

	protected void executeLogin(final int messageResourceId) {
		// A resource id of 0 means no toast. Both overloads open LoginActivity with the same
		// authentication request code.
		if (messageResourceId != 0) {
			showToast(getString(messageResourceId));
		}		
		Log.d("YakChat", "executeLogin 2");
		Intent intent = new Intent(this, LoginActivity.class);                                
		startYakActivityForResult(intent, Constants.REQUEST_CODE_AUTHENTICATE);
	}	

	public class NewNotificationsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			intent.getStringExtra("bk_nuserid");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 500);

			Log.v("YakChat","Finished NewNotificationsReceiver broadcast processing");

		}
	}	

	protected final void showSdCardNotMountedMessage(int messageId) {
	}

	protected final void failedAccessGalleryImage() {
		showAlertDialog("Failed to access selected gallery image");
	}
	
	public yakActivityGroup getActivity() {
		return this;
	}	
	
    protected void displayToastAndForwardToLogin() {
    	BaseActivityActions.displayToastAndForwardToLogin(this);
    }

	public boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * The default reaction to a user switch is to return to the home screen.
	 */
	public void onUserChanged(String oldUserId, String newUserId) {
		// To be overriden if needed
		// Force return to home page
		returnHome();
	}

	public void onUserLoggedIn(String user) {
		// To be overriden if needed		
	}
	
	public void onUserLoggedOut() {
		// To be overriden if needed
		// Force return to home page
		returnHome();
	}

	public final String getCurrentUserYakId() {
		return currentUserYakId;
	}

	public boolean isFinishingActivity() {
		return finishingActivity;
	}

	/**
	 * One-way flag: nothing here resets it to false.
	 */
	public void setFinishingActivity() {
		this.finishingActivity = true;
	}	
	
	@SuppressWarnings("deprecation")
	@Override
	public void startManagingCursor(final Cursor c) {
		TextUtils.toInteger(Build.VERSION.SDK);
	}
}
