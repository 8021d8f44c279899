/*
 * Plays back and shares a saved audio file whose path arrives in the "bk_path_media_file" intent
 * extra. The play button swaps its own click listener: playClickListener starts a fresh
 * MediaPlayer and hands the button to stopClickListener, while a Stop press or the end of playback
 * hands it back. The other buttons close the screen, forward the file as an audio message, or send
 * it through an ACTION_SEND intent.
 */
package com.lordetra.android.yakchat.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.entity.MultiAutoCompleteItem;
import com.lordetra.android.yakchat.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;

public class AudioItemActivity extends yakActivity {

	private Context mContext = this;
	private MediaPlayer mMediaPlayer;
	private String path;
	protected static final String TAG = "MediaPlayer";
	private Button playBtn;
	
	View.OnClickListener playClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// Any earlier player is released before a new one is made, so repeated plays do
				// not leave players open.
				killMediaPlayer();
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(path);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				// The listener swap comes after start, so if setDataSource, prepare or start
				// throws, the error is logged and the button keeps playClickListener and its Play
				// look.
				mMediaPlayer.setOnCompletionListener(stopPlayingListener);
				makeStopPlayingButton();
				playBtn.setOnClickListener(stopClickListener);
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
			}
		}
	};

	MediaPlayer.OnCompletionListener stopPlayingListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {   
			mp.stop();
			makeStartPlayingButton();
			playBtn.setOnClickListener(playClickListener);
		}
	};

    View.OnClickListener stopClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Stops without releasing; the player is released on the next Play or in onDestroy.
			mMediaPlayer.stop();
			makeStartPlayingButton();
			playBtn.setOnClickListener(playClickListener);
		}
	};

	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener forwardYakClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Forwards the file path with the audio message type and an empty list of integers.
			MessageHelper.newForwardMessage(mContext, path,ProtocolConstants.MESSAGE_TYPE_AUDIO, new ArrayList<Integer>());
		}
	};
	
	View.OnClickListener forwardEmailClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Uri audioUri = Uri.fromFile(new File(path));
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("mime/type");
			// The file is attached as a file URI in EXTRA_STREAM.
			emailIntent.putExtra(Intent.EXTRA_STREAM, audioUri);
			startYakActivity(emailIntent);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics= getResources().getDisplayMetrics();
		int width= metrics.widthPixels;
		int height= metrics.heightPixels;
		int minim=width;
		if (minim>height)
			minim=height;
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		setContentView(R.layout.audio_item_click);
		playBtn = (Button) findViewById(R.id.play_audio);
		Button cancelBtn = (Button) findViewById(R.id.cancel_audio);
		Button forwardYak = (Button) findViewById(R.id.send_audio_yak);
		Button forwardEmail = (Button) findViewById(R.id.send_audio_email);		
		// getExtras is read without a check, so the activity must be started with this extra.
		path = getIntent().getExtras().getString("bk_path_media_file");
		playBtn.setOnClickListener(playClickListener);
		cancelBtn.setOnClickListener(cancelClickListener);
		forwardYak.setOnClickListener(forwardYakClickListener);
		forwardEmail.setOnClickListener(forwardEmailClickListener);
	}
	
	/**
	 * Release errors are printed and swallowed, and the field keeps its reference after release.
	 */
	private void killMediaPlayer() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private void makeStopPlayingButton() {
    	playBtn.setText("Stop");
		playBtn.setBackgroundResource(R.drawable.red_button);
    }

	private void makeStartPlayingButton() {
		playBtn.setText("Play");
		playBtn.setBackgroundResource(R.drawable.dark_blue_button);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		killMediaPlayer();
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		System.gc();
	}

}
