/*
 * Shows a camcorder preview with start, stop and cancel image buttons, and drives the recorder
 * that CamcorderPreview hands out. Start prepares and starts that recorder once and swaps the
 * start image for the stop image. Stop and cancel run the same steps: they stop the recorder only
 * if recording began, release it and finish. The two differ only in the result code sent back, OK
 * or CANCELED. The recording flag is the state the three listeners share.
 */
package com.lordetra.android.yakchat.media;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.R;

import java.io.IOException;

public class CamcorderActivity extends yakActivity {

	private CamcorderPreview camcorderPreview;
	private ImageView imageStartRecording;
	private ImageView imageStopRecording;
	/**
	 * Set to true before prepare and back to false if prepare or start throws, so a later tap can
	 * retry and stop() is never called on a recorder that did not start.
	 */
	private boolean recording = false;
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);			
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		setContentView(R.layout.camcorder_preview);
		camcorderPreview = (CamcorderPreview) findViewById(R.id.camcorder_preview);
		
		imageStartRecording = (ImageView) findViewById(R.id.img_start_recording);
		imageStartRecording.setImageResource(R.drawable.start);
		imageStartRecording.setOnClickListener(mStartRecordingListener);
		
		imageStopRecording = (ImageView) findViewById(R.id.img_stop_recording);
		imageStopRecording.setImageResource(R.drawable.stop);									
		imageStopRecording.setOnClickListener(mStopRecordingListener);
		
		ImageView imageCancel = (ImageView) findViewById(R.id.img_cancel);
		imageCancel.setImageResource(R.drawable.cancel);									
		imageCancel.setOnClickListener(mCancelListener);

	}
		
	private View.OnClickListener mStartRecordingListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Ignores taps while already recording, so the recorder is not prepared twice.
			if (!recording) {
				recording = true;
				try {
					camcorderPreview.getRecorder().prepare();
					// Only a prepared recorder is started; a failed prepare or start leaves the
					// screen as it was.
					camcorderPreview.getRecorder().start();
					imageStartRecording.setVisibility(View.GONE);
					imageStopRecording.setVisibility(View.VISIBLE);
				} catch (IllegalStateException e) {
					recording = false;
					e.printStackTrace();
				} catch (IOException e) {
					recording = false;
					e.printStackTrace();
				}
			}
		}
	};
	
	private View.OnClickListener mStopRecordingListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (recording) {
				camcorderPreview.getRecorder().stop();
			}			
			// Release runs whether or not recording started, so leaving before recording still
			// frees the recorder.
			camcorderPreview.getRecorder().release();			
			setResult(RESULT_OK);
			finish();
		}
	};
	
	private View.OnClickListener mCancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (recording) {
				camcorderPreview.getRecorder().stop();
			}			
			camcorderPreview.getRecorder().release();			
			setResult(RESULT_CANCELED);
			finish();
		}
	};
}
