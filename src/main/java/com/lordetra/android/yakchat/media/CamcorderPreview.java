package com.lordetra.android.yakchat.media;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Camera preview of CamcorderActivity. It owns one MediaRecorder, set up to record 3GP video with
 * AMR-NB sound into MediaFunctions.getVideoFile; the activity prepares, starts, stops and releases
 * it.
 */
public class CamcorderPreview extends SurfaceView implements SurfaceHolder.Callback {

	private final MediaRecorder recorder = new MediaRecorder();

	public CamcorderPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MediaRecorder needs this order: sources before the output format, encoders and the
		// output file after it, and all of them before prepare.
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(MediaFunctions.getVideoFile(context).getAbsolutePath());
		getHolder().addCallback(this);
	}

	public MediaRecorder getRecorder() {
		return recorder;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		recorder.setPreviewDisplay(holder.getSurface());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Frees the camera when the screen goes away without Stop or Cancel (release twice is
	 * harmless).
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		recorder.release();
	}
}
