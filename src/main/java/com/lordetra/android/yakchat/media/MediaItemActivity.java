/*
 * Shared base of the media viewers: a subclass passes its message type and MIME type at
 * construction and sets path in onCreate, after which the options menu forwards that file.
 */
package com.lordetra.android.yakchat.media;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.utils.MessageHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * A stored media file passed in the "bk_path_media_file" extra; the menu forwards it in-app or by
 * email.
 */
abstract class MediaItemActivity extends yakActivity {

	protected String path;
	private final int messageType;
	private final String mimeType;

	MediaItemActivity(int messageType, String mimeType) {
		this.messageType = messageType;
		this.mimeType = mimeType;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_item_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Until a subclass has set path, no menu item is handled.
		if (path == null)
			return false;
		if (item.getItemId() == R.id.send_yak_contact) {
			MessageHelper.newForwardMessage(this, path, messageType, new ArrayList<Integer>());
			return true;
		} else if (item.getItemId() == R.id.send_email) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType(mimeType);
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			startYakActivity(emailIntent);
			return true;
		}
		return false;
	}
}
