package com.lordetra.android.yakchat.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.utils.MessageHelper;
import com.lordetra.android.yakchat.utils.image.ImageResizeStrategyFactory;
import com.lordetra.android.yakchat.utils.image.ImageUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a stored photo passed in the "bk_path_media_file" extra; its menu forwards it in-app or
 * by email.
 */
public class PhotoItemActivity extends yakActivity {

	private String path;
	private Bitmap bitmap;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_item_click);
		path = getIntent().getStringExtra("bk_path_media_file");

		ImageView photo = (ImageView) findViewById(R.id.media_photo_item);
		if (path != null) {
			// Decoded no larger than the screen, so big camera photos do not run out of memory.
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			try {
				File file = new File(path);
				bitmap = ImageResizeStrategyFactory.getDecodeWithSampleClosestLarger(true).loadResizedImage(
						file, metrics.widthPixels, metrics.heightPixels, ImageUtils.loadImageBoundries(file));
			} catch (Exception e) {
				Log.v("YakChat", "PhotoItemActivity: cannot load " + path + ": " + e.getMessage());
			}
		}
		if (bitmap != null) {
			photo.setImageBitmap(bitmap);
		} else {
			photo.setImageResource(R.drawable.imagemissing);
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
			MessageHelper.newForwardMessage(this, path, 5, new ArrayList<Integer>());
			return true;
		} else if (item.getItemId() == R.id.send_email) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("image/*");
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			startYakActivity(emailIntent);
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
