/*
 * Builds a fresh attach dialog on every click and wires each of its four options to an intent with
 * its own request code. Choosing one closes the dialog and starts that intent for a result through
 * the activity group, so the request code comes back with the captured media.
 */
package com.lordetra.android.yakchat.listners;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.lordetra.android.yakactivity.yakActivityGroup;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.media.AudioActivity;
import com.lordetra.android.yakchat.media.CamcorderActivity;
import com.lordetra.android.yakchat.media.GeoActivity;
import com.lordetra.android.yakchat.media.MediaFunctions;
import com.lordetra.android.yakchat.utils.Constants;

/**
 * The chat's attach button: a dialog (attach_dialog) that starts the camera, the camcorder, the
 * audio recorder or the location screen for a result; the chat sends what it returns through
 * MediaFunctions.sendCapturedMedia.
 */
public class AttachClickListener implements View.OnClickListener {

	private yakActivityGroup mActivity;

	public AttachClickListener(yakActivityGroup activity) {
		this.mActivity = activity;
	}

	public void onClick(View v) {
		final Dialog dialog = new Dialog(mActivity);
		dialog.setContentView(R.layout.attach_dialog);
		dialog.setTitle("Attach");
		// The camera intent names the fixed photo file as its output, so the picture lands where
		// sendCapturedMedia later looks for it; the path is resolved when the dialog opens.
		bind(dialog, R.id.use_camera, new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
				MediaStore.EXTRA_OUTPUT, Uri.fromFile(MediaFunctions.getPhotoFile(mActivity))),
				Constants.TAKE_PHOTO_CODE);
		bind(dialog, R.id.take_video, new Intent(mActivity, CamcorderActivity.class), Constants.TAKE_VIDEO_CODE);
		bind(dialog, R.id.voice_clip, new Intent(mActivity, AudioActivity.class), Constants.TAKE_AUDIO_CODE);
		bind(dialog, R.id.share_location, new Intent(mActivity, GeoActivity.class), Constants.TAKE_MAP_CODE);
		dialog.show();
	}

	/**
	 * The intent is built before the dialog shows and captured by the listener, so each option
	 * always starts that same intent.
	 */
	private void bind(final Dialog dialog, int id, final Intent intent, final int requestCode) {
		dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				mActivity.startYakActivityForResult(intent, requestCode);
			}
		});
	}
}
