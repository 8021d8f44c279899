package com.lordetra.android.yakchat.media;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays a stored video passed in the "bk_path_media_file" extra; its menu forwards it in-app or
 * by email.
 */
public class VideoItemActivity extends yakActivity {

	private String path;
	private VideoView videoView;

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
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_item_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (path == null)
			return false;
		if (item.getItemId() == R.id.send_yak_contact) {
			MessageHelper.newForwardMessage(this, path, 6, new ArrayList<Integer>());
			return true;
		} else if (item.getItemId() == R.id.send_email) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("video/*");
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			startYakActivity(emailIntent);
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		videoView.stopPlayback();
		super.onDestroy();
	}
}
