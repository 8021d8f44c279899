/*
 * Plays the video named in the intent extra in a VideoView with playback controls, starting at
 * once when a path is given and stopping playback when the screen is destroyed.
 */
package com.lordetra.android.yakchat.media;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;

/**
 * Plays a stored video passed in the "bk_path_media_file" extra.
 */
public class VideoItemActivity extends MediaItemActivity {

	private VideoView videoView;

	public VideoItemActivity() {
		super(ProtocolConstants.MESSAGE_TYPE_VIDEO, "video/*");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_item_activity);
		path = getIntent().getStringExtra("bk_path_media_file");

		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		if (path != null) {
			videoView.setVideoPath(path);
			videoView.start();
		}
	}

	@Override
	protected void onDestroy() {
		// Playback is stopped before the base class tears the screen down, so the view's player is
		// not left running.
		videoView.stopPlayback();
		super.onDestroy();
	}
}
