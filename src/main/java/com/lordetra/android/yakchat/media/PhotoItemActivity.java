/*
 * Shows the photo named in the intent extra, decoded scaled to the screen, and falls back to a
 * placeholder when there is no path or decoding fails. The decoded bitmap is kept in a field so
 * onDestroy can free it.
 */
package com.lordetra.android.yakchat.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.utils.image.ImageResizeStrategyFactory;
import com.lordetra.android.yakchat.utils.image.ImageUtils;

import java.io.File;

/**
 * Shows a stored photo passed in the "bk_path_media_file" extra.
 */
public class PhotoItemActivity extends MediaItemActivity {

	private Bitmap bitmap;

	public PhotoItemActivity() {
		super(ProtocolConstants.MESSAGE_TYPE_PHOTO, "image/*");
	}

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
				// The file's bounds are loaded first and handed to the resize strategy together
				// with the screen's pixel width and height.
				bitmap = ImageResizeStrategyFactory.getDecodeWithSampleClosestLarger(true).loadResizedImage(
						file, metrics.widthPixels, metrics.heightPixels, ImageUtils.loadImageBounds(file));
			} catch (Exception e) {
				// Any failure leaves bitmap null, which selects the placeholder below.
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
	protected void onDestroy() {
		super.onDestroy();
		// recycle frees the pixel memory at once instead of waiting for garbage collection; the
		// field is cleared so nothing uses the recycled bitmap.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
