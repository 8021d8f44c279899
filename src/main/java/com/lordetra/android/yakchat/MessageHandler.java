/*
 * Runs on the main looper whichever thread creates it. Each message stops the screen's progress,
 * then goes to onSuccess for HANDLER_MESSAGE_POST_SUCCESS and to onFailure with its status
 * otherwise.
 */
package com.lordetra.android.yakchat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lordetra.android.yakchat.utils.Constants;

/**
 * Delivers the status that a background operation put under KEY_HANDLER_REQUEST_RESULT to the
 * screen's ResponseHandler, on the UI thread.
 */
public class MessageHandler extends Handler {

	private BaseActivityOperations activity;
	private final ResponseHandler responseHandler;

	public MessageHandler(BaseActivityOperations activity, ResponseHandler responseHandler) {
		super(Looper.getMainLooper());
		this.activity = activity;
		this.responseHandler = responseHandler;
	}

	@Override
	public void handleMessage(Message msg) {
		// After destroy, or once the screen is gone or finishing, results are dropped without
		// stopping progress.
		if (activity == null || activity.isDestroyed() || activity.isFinishingActivity()) {
			return;
		}
		activity.stopProgress();
		Bundle data = msg.getData();
		int status = data.getInt(BaseActivityOperations.KEY_HANDLER_REQUEST_RESULT);
		if (status == Constants.HANDLER_MESSAGE_POST_SUCCESS) {
			responseHandler.onSuccess(activity, data);
		} else {
			responseHandler.onFailure(activity, status, data);
		}
	}

	public void destroy() {
		// A null token clears every queued message and callback.
		removeCallbacksAndMessages(null);
		activity = null;
	}
}
