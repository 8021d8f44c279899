/*
 * Lets the user pick a picture with the system content picker, shows it as a preview, and writes
 * or removes the stored wallpaper file only when Save is pressed. onCreate shows the current file,
 * or a placeholder. Choose opens the picker, and onActivityResult decodes the result through
 * decodeScreenSized into chosenWallpaper. Clear sets the cleared flag, and Save passes both to
 * saveWallpaper before finishing. Cancel finishes without touching the file.
 */
package com.lordetra.android.yakchat.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Picks the background picture of the chat list and media screens. Save writes it to
 * wallpaper.jpg in the app's files directory (or removes that file after Clear), which
 * ChatSessionsActivity, MediaActivity and ChatSessionsAdapter read.
 */
public class WallpaperActivity extends yakActivity {

	/**
	 * name of the wallpaper file in the app's files directory
	 */
	private final String wallpaperFilename = "wallpaper.jpg";

	private ImageView preview;
	/**
	 * Picked but not yet saved image. It is null before any pick and after Clear.
	 */
	private Bitmap chosenWallpaper;
	/**
	 * True from Clear until the next successful pick. It only matters to saveWallpaper when no
	 * image is pending.
	 */
	private boolean cleared = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_wallpaper);

		preview = (ImageView) findViewById(R.id.wallpaper_image);
		File file = new File(getFilesDir(), wallpaperFilename);
		// decodeFile returns null for an unreadable file, so a damaged wallpaper also falls back
		// to the placeholder.
		Bitmap current = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (current != null) {
			preview.setImageBitmap(current);
		} else {
			preview.setImageResource(R.drawable.no_image);
		}

		findViewById(R.id.choose_wallpaper).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startYakActivityForResult(intent, Constants.SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		});
		findViewById(R.id.clear_wallpaper).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clear only marks the choice; the file is deleted on Save, so Cancel keeps the
				// old wallpaper.
				chosenWallpaper = null;
				cleared = true;
				preview.setImageResource(R.drawable.no_image);
			}
		});
		findViewById(R.id.save_wallpaper).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveWallpaper();
				// Finishes even when saving failed, after the failure toast.
				finish();
			}
		});
		findViewById(R.id.cancel_wallpaper).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other request codes, a cancelled picker and a result without a URI.
		if (requestCode != Constants.SELECT_IMAGE_ACTIVITY_REQUEST_CODE || resultCode != Activity.RESULT_OK
				|| data == null || data.getData() == null)
			return;
		Bitmap bitmap = decodeScreenSized(this, data.getData());
		if (bitmap == null) {
			Toast.makeText(this, "Failed to access selected gallery image", Toast.LENGTH_SHORT).show();
			return;
		}
		chosenWallpaper = bitmap;
		// A new pick overrides an earlier Clear.
		cleared = false;
		preview.setImageBitmap(bitmap);
	}

	/**
	 * Decodes the picked image sampled down to about the screen size, since the readers load the
	 * file at full size. MyDetailsActivity decodes the picked profile picture with it too.
	 */
	static Bitmap decodeScreenSized(Context context, Uri uri) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// The first pass reads only the dimensions into bounds, without allocating pixels.
			bounds.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			// This stream has been consumed, so the full decode opens the URI again.
			in.close();

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int scale = 1;
			// Doubles the sample size while the halved image would still cover the screen in both
			// dimensions. For example, with a 4320x7680 image on a 1080x1920 screen, scale 2 and
			// then 4 pass, and 8 stops at 540 < 1080, giving 4. A 4000x3000 image fails at 1500 <
			// 1920 and keeps 1.
			while (bounds.outWidth / (scale * 2) >= metrics.widthPixels
					&& bounds.outHeight / (scale * 2) >= metrics.heightPixels) {
				scale *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			Log.v("YakChat", "WallpaperActivity: cannot read " + uri + ": " + e.getMessage());
			return null;
		}
	}

	private void saveWallpaper() {
		// A pick clears cleared and Clear nulls chosenWallpaper, so at most one branch applies;
		// with neither, nothing changes.
		if (chosenWallpaper != null) {
			try {
				FileOutputStream out = openFileOutput(wallpaperFilename, MODE_PRIVATE);
				// Rewrites the file as JPEG at quality 90.
				chosenWallpaper.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (Exception e) {
				Log.v("YakChat", "WallpaperActivity: cannot write " + wallpaperFilename + ": " + e.getMessage());
				Toast.makeText(this, "Failed to save the wallpaper", Toast.LENGTH_SHORT).show();
			}
		} else if (cleared) {
			deleteFile(wallpaperFilename);
		}
	}
}
