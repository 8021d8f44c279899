/*
 * Records a voice clip into the file from MediaFunctions.getAudioFile, lets the user play it back,
 * and finishes with RESULT_OK on Attach or RESULT_CANCELED on Cancel. One MediaRecorder and one
 * MediaPlayer serve the whole screen, and the recording and playing flags say which one is active.
 * The button helpers keep the two apart by disabling Play and Attach while recording, and Record
 * and Attach while playing. Each stop path calls stop and then reset, so the same recorder or
 * player can be set up again on the next press.
 */
package com.lordetra.android.yakchat.media;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

import java.io.File;
import java.io.IOException;

public class AudioActivity extends yakActivity {

	private Context mContext;
	private AudioRecorder audioRecorder;
	private Button btnStartStopRecording;
	private Button btnStartStopPlaying;
	private Button btnAttach;
	private File file;
	/**
	 * The player is created with the activity, so onCreate can attach its completion listener
	 * before any Play press.
	 */
	private MediaPlayer mp = new MediaPlayer();
	private boolean recording = false;
	private boolean playing = false;
	private MediaRecorder recorder;
	private String audioLength;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		setContentView(R.layout.audio_preview);
		mContext = getApplicationContext();
        file = MediaFunctions.getAudioFile(mContext);
        // The maximum length comes from preferences as a string of milliseconds and defaults to
        // 180000, which is three minutes once passed to setMaxDuration.
        audioLength = yakSharedPreferences.getString("prefs", "AudioLengthListPref", "180000");     
        recorder = new MediaRecorder();

		btnStartStopRecording = (Button) findViewById(R.id.record_audio);
		btnStartStopRecording.setOnClickListener(mStartStopRecordingListener);

		btnStartStopPlaying = (Button) findViewById(R.id.play_audio);
		btnStartStopPlaying.setOnClickListener(mStartStopPlayingListener);
		
		Button btnCancel = (Button) findViewById(R.id.cancel_audio);
		btnCancel.setOnClickListener(mCancelListener);
		
		btnAttach = (Button) findViewById(R.id.attach);
		btnAttach.setOnClickListener(mAttachListener);
		
		// When playback ends by itself, the screen returns to its idle state and the player is
		// reset so that setDataSource can be called again.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				playing = false;
				makeStartPlayingButton();
				enableStartStopRecordingButton();
				enableAttachButton();
                mp.stop();
                mp.reset();
			}
		});

		// Reaching the maximum duration is handled like a Stop press, so the button does not stay
		// on Stop after the recorder has stopped; other info codes are ignored.
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			public void onInfo (MediaRecorder mr, int what, int extra) {
				switch (what) {
				case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
					recording = false;
					makeStartRecordingButton();
					enableStartStopPlayingButton();
					enableAttachButton();
		            recorder.stop();
				    recorder.reset();			}
			};			
		});
	}

    private OnClickListener mStartStopRecordingListener = new OnClickListener() {
		public void onClick(View v) {
    		if (!recording) {
    			try {
    	            // Source, format, encoder and output file are set in the order MediaRecorder
    	            // requires before prepare; the clip is 3GP with AMR narrowband audio.
    	            recorder.setAudioSource( MediaRecorder.AudioSource.MIC);
    	            recorder.setOutputFormat( MediaRecorder.OutputFormat.THREE_GPP );
    	            recorder.setAudioEncoder( MediaRecorder.AudioEncoder.AMR_NB );
    	            recorder.setOutputFile(file.toString());
    	            recorder.setMaxDuration(Integer.valueOf(audioLength));
     	            recorder.prepare();
    	            recorder.start();
        			// The flag and buttons change once the recorder has started; if prepare or
        			// start throws, the recorder is reset and the UI stays as it was.
        			recording = true;
    				makeStopRecordingButton();
    				disableStartStopPlayingButton();
    				disableAttachButton();
    			} catch (IllegalStateException e) {
    				recorder.reset();
    				e.printStackTrace();
    			} catch (IOException e) {
    				recorder.reset();
    				e.printStackTrace();
    			}
    		} else {
    			// The flag and buttons return to idle, the recorder is stopped, and reset puts it
    			// back in the state where it can be configured again.
    			recording = false;
    			makeStartRecordingButton();
    			enableStartStopPlayingButton();
    			enableAttachButton();
    			recorder.stop();
    			recorder.reset();
    		}
		}
	};

	private OnClickListener mStartStopPlayingListener = new OnClickListener() {
		public void onClick(View v) {
    		if (!playing) {
    			try {
					// setDataSource works only on a player in its idle state, which the resets
					// after each stop and each failure provide.
					mp.setDataSource(file.toString());
			    	mp.prepare();
			    	mp.start();            	    			
    				playing = true;
    				disableStartStopRecordingButton();
        	    	makeStopPlayingButton();
    				disableAttachButton();
    			} catch (IllegalStateException e) {
    				mp.reset();
    				e.printStackTrace();
    			} catch (IOException e) {
    				mp.reset();
    				e.printStackTrace();       
    			}
    		} else {
    			playing = false;
    			makeStartPlayingButton();
    			enableStartStopRecordingButton();
    			enableAttachButton();
                mp.stop();
				mp.reset();
    		}
		}
	};

	private OnClickListener mCancelListener = new OnClickListener() {
		public void onClick(View v) {
    		// Only an active recorder is stopped; release then frees it whatever its state.
    		if (recording) {
    			recorder.stop();
    		}
    		if (playing) {
    			mp.stop();
    			mp.reset();
    		}
    		recorder.release();
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	private OnClickListener mAttachListener = new OnClickListener() {
		public void onClick(View v) {
    		// Attach only frees the recorder; the recorded file is left where it was written.
    		recorder.release();
			setResult(RESULT_OK);
			finish();
		}
	};
	
	@Override
	protected void onDestroy() {
		// Leaving by Back or by the system frees the recorder and the player too (release twice
		// is harmless).
		recorder.release();
		mp.release();
		super.onDestroy();
	}
	
	/**
	 * The make helpers switch the text and colour between the start and stop look; the enable and
	 * disable helpers switch the colour and the enabled state.
	 */
	private void makeStopRecordingButton() {
    	btnStartStopRecording.setText("Stop");
		btnStartStopRecording.setBackgroundResource(R.drawable.red_button);
    }

	private void makeStartRecordingButton() {
		btnStartStopRecording.setText("Record");
		btnStartStopRecording.setBackgroundResource(R.drawable.dark_blue_button);
    }
	
	private void enableStartStopRecordingButton() {
		btnStartStopRecording.setBackgroundResource(R.drawable.dark_blue_button);
    	btnStartStopRecording.setEnabled(true);
    }
	
	private void disableStartStopRecordingButton() {
		btnStartStopRecording.setBackgroundResource(R.drawable.dark_gray_button);
    	btnStartStopRecording.setEnabled(false);
    }

	private void makeStopPlayingButton() {
    	btnStartStopPlaying.setText("Stop");
		btnStartStopPlaying.setBackgroundResource(R.drawable.red_button);
    }

	private void makeStartPlayingButton() {
		btnStartStopPlaying.setText("Play");
		btnStartStopPlaying.setBackgroundResource(R.drawable.dark_blue_button);
    }
	   
	private void enableStartStopPlayingButton() {
		btnStartStopPlaying.setBackgroundResource(R.drawable.dark_blue_button);
    	btnStartStopPlaying.setEnabled(true);
	}

	private void disableStartStopPlayingButton() {
		btnStartStopPlaying.setBackgroundResource(R.drawable.dark_gray_button);
    	btnStartStopPlaying.setEnabled(false);
	}

	private void enableAttachButton() {
		btnAttach.setBackgroundResource(R.drawable.dark_green_button);
    	btnAttach.setEnabled(true);
	}

	private void disableAttachButton() {
    	btnAttach.setBackgroundResource(R.drawable.dark_gray_button);
    	btnAttach.setEnabled(false);
	}}
