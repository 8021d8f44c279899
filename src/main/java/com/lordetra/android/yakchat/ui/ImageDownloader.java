package com.lordetra.android.yakchat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.lordetra.android.yakchat.UserTask;
import com.lordetra.android.yakchat.cache.MemoryCache;
import com.lordetra.android.yakchat.cache.MemoryCacheManager;
import com.lordetra.android.yakchat.cache.file.FileCacheManager;
import com.lordetra.android.yakchat.cache.file.FileResult;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.HttpUtil;
import com.lordetra.android.yakchat.utils.IOUtils;
import com.lordetra.android.yakchat.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.WeakHashMap;

import org.apache.http.HttpResponse;

/**
 * Loads the image of a MediaRequest into an ImageView: from the memory cache at once, otherwise
 * from the file cache or the server (HttpUtil) on a worker thread. A view that was given another
 * request meanwhile is not touched by the older result.
 */
public class ImageDownloader {

	/**
	 * The request each view waits for; read and written on the UI thread only.
	 */
	private final WeakHashMap<ImageView, MediaRequest> pendingViews = new WeakHashMap<ImageView, MediaRequest>();
	/**
	 * Loads started and not yet finished. Each load removes itself in onPostExecute, and cancel()
	 * empties the list.
	 */
	private final ArrayList<BitmapLoaderTask> tasks = new ArrayList<BitmapLoaderTask>();

	/**
	 * A loaded image; an empty result (no bitmap, no drawable) means the image is missing on the
	 * server.
	 */
	public static class BitmapResult {
		public Bitmap bitmap;
		public Drawable drawable;

		public BitmapResult(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public boolean isEmpty() {
			return bitmap == null && drawable == null;
		}
	}

	/**
	 * Shows the image of the request in imageView. Returns the bitmap when it is in the memory
	 * cache; otherwise shows the loading indication, loads it in the background and returns null.
	 */
	public Bitmap download(MediaRequest request, ImageView imageView,
			LoadImagesTaskManager.ImageLoadCallback callback) {
		// With useCache false the memory cache is neither read here nor filled by the task.
		BitmapResult cached = request.useCache ? getFromMemoryCache(request) : null;
		if (cached != null) {
			// Dropping the pending entry makes an older load still running for this view leave it
			// alone.
			pendingViews.remove(imageView);
			if (cached.isEmpty()) {
				showNoImage(request, imageView);
				return null;
			}
			// Skips setting a bitmap the view already shows.
			if (request.doSetImageBitmapAutomatically && !isSameImage(cached, imageView)) {
				imageView.setImageBitmap(cached.bitmap);
			}
			postProcessImage(request, imageView, cached.bitmap, callback);
			return cached.bitmap;
		}

		// Registered before the task starts so onPostExecute can tell whether a recycled view
		// still waits for this request.
		pendingViews.put(imageView, request);
		showLoading(request, imageView);
		BitmapLoaderTask task = new BitmapLoaderTask(imageView, request, callback);
		tasks.add(task);
		// Loads run in parallel on the pool, not one after another.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageView.getContext());
		return null;
	}

	/**
	 * Stops every pending load of this downloader; their views are left as they are.
	 */
	public void cancel() {
		for (BitmapLoaderTask task : tasks) {
			task.cancel(true);
		}
		tasks.clear();
		pendingViews.clear();
	}

	/**
	 * Runs after the bitmap has been shown (imageView may be null): hides the background unless
	 * the request keeps it, then reports the bitmap to the callback.
	 */
	public static void postProcessImage(MediaRequest request, ImageView imageView, Bitmap bitmap,
			LoadImagesTaskManager.ImageLoadCallback callback) {
		// The background is removed only when showLoading set one (resource > 0) and the request
		// does not keep it.
		if (imageView != null && !request.showBackgroundDespite && request.backgroundDrawableResource > 0) {
			imageView.setBackgroundDrawable(null);
		}
		if (callback != null) {
			callback.call(new LoadImagesTaskManager.LoadImageResult(bitmap));
		}
	}

	/**
	 * Loads the image of the request from the file cache, or downloads it into the file cache
	 * (straight from the stream when there is no sd card). A 404 is remembered as an absence and
	 * gives an empty result; null on any other failure. Runs on a worker thread. With
	 * putToMemoryCache the result is also put into the request's memory cache (an empty one into
	 * the non-existent image cache).
	 */
	public static BitmapResult downloadBitmapOrLoadFromCache(MediaRequest request, Context context,
			boolean putToMemoryCache) {
		String url = request.imageUrl;
		byte category = request.fileCategory;
		BitmapResult result = null;
		try {
			Bitmap bitmap = null;
			boolean absent = false;
			FileResult fileResult = FileCacheManager.get(category, url, context);
			// A 404 recorded earlier skips the network entirely.
			if (fileResult != null && fileResult.isFilePermanentlyAbsent()) {
				absent = true;
			} else if (fileResult != null && fileResult.getFile() != null) {
				bitmap = BitmapFactory.decodeFile(fileResult.getFile().getAbsolutePath());
			}

			// A file-cache miss or an undecodable cached file both fall through to the download.
			if (!absent && bitmap == null) {
				HttpResponse response = HttpUtil.doGet(url, context);
				int sc = response.getStatusLine().getStatusCode();
				if (sc == 404) {
					Logger.v("image not found (404):", url);
					FileCacheManager.saveFileAbsence(category, url, context);
					absent = true;
				} else if (sc == 200) {
					InputStream is = response.getEntity().getContent();
					try {
						// With an sd card the bytes go to the file cache first and are decoded
						// from there. Without one the image is decoded from the stream and kept on
						// disk nowhere.
						if (ApplicationUtils.isSdcardPresent()) {
							File file = FileCacheManager.putFromStream(category, url, is, context);
							if (file != null) {
								bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
							}
						} else {
							bitmap = BitmapFactory.decodeStream(is);
						}
					} finally {
						IOUtils.closeQuietly(is);
					}
				} else {
					// Any other status gives a null result, which is not cached, so the next
					// request tries again.
					Logger.w("image load failed, status", sc, url);
				}
			}

			// The transformer runs after caching, so the file holds the untransformed image and
			// every load transforms it again.
			if (bitmap != null && request.bitmapTransformer != null) {
				bitmap = request.bitmapTransformer.transform(bitmap);
			}
			if (absent) {
				result = new BitmapResult(null);
			} else if (bitmap != null) {
				result = new BitmapResult(bitmap);
			}
		} catch (Exception e) {
			Logger.e(e, "failed to load image", url);
		}

		// Failures (null) are not cached. Only images and recorded absences are.
		if (putToMemoryCache && result != null) {
			if (result.isEmpty()) {
				MemoryCacheManager.getNonExistentBitmapCache().put(url, result);
			} else {
				getMemoryCache(request).put(url, result);
			}
		}
		return result;
	}

	/**
	 * True when the view already shows the image of this result.
	 */
	public static boolean isSameImage(BitmapResult result, ImageView imageView) {
		Drawable current = imageView.getDrawable();
		// Compares bitmap identity, not pixels.
		if (result.bitmap != null) {
			return current instanceof BitmapDrawable
					&& ((BitmapDrawable) current).getBitmap() == result.bitmap;
		}
		return current != null && current == result.drawable;
	}

	private static MemoryCache<BitmapResult> getMemoryCache(MediaRequest request) {
		return request.memoryCache != null ? request.memoryCache : MemoryCacheManager.getSmallBitmapCache();
	}

	private static BitmapResult getFromMemoryCache(MediaRequest request) {
		// Checked first so a recorded absence shows no-image without consulting the bitmap cache.
		BitmapResult result = MemoryCacheManager.getNonExistentBitmapCache().get(request.imageUrl);
		if (result == null) {
			result = getMemoryCache(request).get(request.imageUrl);
		}
		return result;
	}

	private static void showLoading(MediaRequest request, ImageView imageView) {
		if (request.backgroundDrawableResource > 0) {
			imageView.setBackgroundResource(request.backgroundDrawableResource);
		}
		if (request.loadingIndicationDrawableBitmap != null) {
			imageView.setImageBitmap(request.loadingIndicationDrawableBitmap);
		} else if (request.loadingIndicationDrawableResource > 0) {
			imageView.setImageResource(request.loadingIndicationDrawableResource);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	/**
	 * Without a no-image drawable the image is cleared and the background stays visible.
	 */
	private static void showNoImage(MediaRequest request, ImageView imageView) {
		if (request.noImageDrawable != null) {
			imageView.setImageDrawable(request.noImageDrawable);
		} else if (request.noImageDrawableResourceId > 0) {
			imageView.setImageResource(request.noImageDrawableResourceId);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	private class BitmapLoaderTask extends UserTask<Object, Void, BitmapResult> {
		private final ImageView imageView;
		private final MediaRequest request;
		private final LoadImagesTaskManager.ImageLoadCallback callback;

		BitmapLoaderTask(ImageView imageView, MediaRequest request,
				LoadImagesTaskManager.ImageLoadCallback callback) {
			this.imageView = imageView;
			this.request = request;
			this.callback = callback;
		}

		@Override
		public BitmapResult doInBackground(Object... params) {
			return downloadBitmapOrLoadFromCache(request, (Context) params[0], request.useCache);
		}

		@Override
		public void onPostExecute(BitmapResult result) {
			// Removed before the checks so stale and cancelled tasks also leave the list.
			tasks.remove(this);
			// Cancelled, or the view has been given another request since.
			if (isCancelled() || pendingViews.get(imageView) != request) {
				return;
			}
			pendingViews.remove(imageView);
			// A failed load (null) looks like a missing image but is not remembered.
			if (result == null || result.isEmpty()) {
				showNoImage(request, imageView);
			} else {
				if (request.doSetImageBitmapAutomatically) {
					imageView.setImageBitmap(result.bitmap);
				}
				postProcessImage(request, imageView, result.bitmap, callback);
			}
		}
	}
}
