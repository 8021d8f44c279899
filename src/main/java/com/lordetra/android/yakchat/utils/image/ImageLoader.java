package com.lordetra.android.yakchat.utils.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.lordetra.android.yakchat.UserTask;
import com.lordetra.android.yakchat.cache.MemoryCacheManager;
import com.lordetra.android.yakchat.ui.ImageDownloader.BitmapResult;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.WeakHashMap;

/**
 * Shows a downscaled local image file in an ImageView, decoded off the UI thread.
 */
public final class ImageLoader {

	private static final int THUMB_SIZE_DIP = 100;

	/**
	 * The path each view shows last; a decode finished for an older path is not shown. UI thread
	 * only.
	 */
	private static final WeakHashMap<ImageView, String> VIEW_PATHS = new WeakHashMap<ImageView, String>();

	private ImageLoader() {
	}

	/**
	 * Shows the image at path in imageView; a null or empty path only clears the view.
	 */
	public static void setImageAsync(final ImageView imageView, final String path) {
		// Recorded before the cache check so a decode still running for an older path will not
		// overwrite this view.
		VIEW_PATHS.put(imageView, path);
		BitmapResult cached = path == null ? null : MemoryCacheManager.getSmallBitmapCache().get(path);
		if (cached != null && cached.bitmap != null) {
			imageView.setImageBitmap(cached.bitmap);
			return;
		}
		// Cleared first so a recycled view does not show its previous image while decoding.
		imageView.setImageBitmap(null);
		if (path == null || path.length() == 0) {
			return;
		}

		// 100 dip, e.g. 200 px at density 2.0.
		final int size = (int) ApplicationUtils.dipToPixels(THUMB_SIZE_DIP, imageView.getContext());
		new UserTask<Object, Void, Bitmap>() {
			@Override
			public Bitmap doInBackground(Object... params) {
				File file = new File(path);
				if (!file.exists()) {
					return null;
				}
				try {
					return ImageUtils.rotateAndScaleToBitmap(file, file, size, size,
							ImageResizeStrategyFactory.getDecodeWithSampleClosestLarger(true));
				} catch (IOException e) {
					Logger.e(e, "failed to load image", path);
					return null;
				}
			}

			@Override
			public void onPostExecute(Bitmap bitmap) {
				// A failed decode is not cached, so the next call retries. The view stays empty.
				if (bitmap == null) {
					return;
				}
				// Cached even if the view has moved on, so a later call for this path is served at
				// once.
				MemoryCacheManager.getSmallBitmapCache().put(path, new BitmapResult(bitmap));
				if (path.equals(VIEW_PATHS.get(imageView))) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
