/*
 * Loads images and media files for views and callbacks. addImageView hands work to a lazily
 * created ImageDownloader. downloadSingleImage checks the small-bitmap memory cache, or runs a
 * BitmapDownloaderTask that loads the bitmap, stores it in that cache and then sets it and calls
 * ImageDownloader.postProcessImage. downloadSingleMedia runs a MediaDownloaderTask that fetches
 * the URL, records a 404 as a missing file, streams a 200 body into the file cache, and passes the
 * path to the callback. Only the latest task of each kind is kept, and cancel() stops those along
 * with the downloader.
 */
package com.lordetra.android.yakchat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.lordetra.android.yakchat.TaskResult;
import com.lordetra.android.yakchat.UserTask;
import com.lordetra.android.yakchat.cache.MemoryCacheManager;
import com.lordetra.android.yakchat.cache.file.FileCacheManager;
import com.lordetra.android.yakchat.utils.HttpUtil;
import com.lordetra.android.yakchat.utils.IOUtils;
import com.lordetra.android.yakchat.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;

public class LoadImagesTaskManager {

	/**
	 * Each start overwrites these fields, so cancel() reaches only the most recent task of each
	 * kind.
	 */
	private MediaDownloaderTask mediaDownloaderTask;
	private BitmapDownloaderTask bitmapDownloaderTask;

	ImageDownloader imageDownloader;

	public void addImageView(ImageView imageView, MediaRequest request) {

		addImageView(imageView, request, null);
	}

	public Bitmap addImageView(ImageView imageView, MediaRequest request,
			ImageLoadCallback callback) {
		// Created on first use and reused by later calls.
		if (imageDownloader == null) {
			imageDownloader = new ImageDownloader();
		}
		return imageDownloader.download(request, imageView, callback);
	}

	public void downloadSingleImage(ImageView imageView,
			MediaRequest mediaRequest, ImageLoadCallback callback) {
		Context context = imageView.getContext();

		// On a cache hit the bitmap is applied on the calling thread right away, and no task
		// starts.
		if (mediaRequest.useCache) {
			ImageDownloader.BitmapResult bitmapResult = MemoryCacheManager
					.getSmallBitmapCache().get(mediaRequest.imageUrl);
			if (bitmapResult == null) {
				startDownloaderTask(imageView, mediaRequest, callback, context);
			} else {
				updateImageView(bitmapResult.bitmap, imageView, mediaRequest, callback);
			}
		} else {
			startDownloaderTask(imageView, mediaRequest, callback, context);
		}
	}

	/**
	 * With no view, the task's weak reference holds null, so only the callback side of
	 * updateImageView runs.
	 */
	public void downloadSingleImage(Context context, MediaRequest mediaRequest,
			ImageLoadCallback callback) {
		if (mediaRequest.useCache) {
			ImageDownloader.BitmapResult bitmapResult = MemoryCacheManager
					.getSmallBitmapCache().get(mediaRequest.imageUrl);
			// With no view to update, a cache hit only hands the bitmap to the callback.
			if (bitmapResult == null) {
				startDownloaderTask(null, mediaRequest, callback, context);
			} else {
				updateImageView(bitmapResult.bitmap, null, mediaRequest, callback);
			}
		} else {
			startDownloaderTask(null, mediaRequest, callback, context);
		}
	}

	/**
	 * Media has no memory-cache check and always starts a download task.
	 */
	public void downloadSingleMedia(Context context,
			MediaRequest mediaRequest, MediaLoadCallback callback) {
		startDownloaderTask(mediaRequest, callback, context);
	}

	private void startDownloaderTask(ImageView imageView,
			MediaRequest mediaRequest, ImageLoadCallback callback,
			Context context) {
		bitmapDownloaderTask = new BitmapDownloaderTask(imageView);
		bitmapDownloaderTask.execute(mediaRequest, context, callback);
	}

	private void startDownloaderTask(MediaRequest mediaRequest,
			MediaLoadCallback callback, Context context) {
		mediaDownloaderTask = new MediaDownloaderTask();
		mediaDownloaderTask.execute(mediaRequest, context, callback);
	}

	/**
	 * A null bitmap does nothing, not even the callback; the view is set only if present and
	 * doSetImageBitmapAutomatically is true.
	 */
	private static void updateImageView(Bitmap bitmap, ImageView imageView,
			MediaRequest mediaRequest, ImageLoadCallback imageLoadCallback) {
		if (bitmap != null) {
			if (imageView != null && mediaRequest.doSetImageBitmapAutomatically) {
				imageView.setImageBitmap(bitmap);
			}
			ImageDownloader.postProcessImage(mediaRequest, imageView,
					bitmap, imageLoadCallback);

		}
	}

	/**
	 * Cancelled tasks skip their callbacks, because both onPostExecute methods check isCancelled.
	 */
	public void cancel() {
		if (imageDownloader != null) {
			imageDownloader.cancel();
		}
		if (bitmapDownloaderTask != null) {
			bitmapDownloaderTask.cancel(true);
		}

		if (mediaDownloaderTask != null) {
			mediaDownloaderTask.cancel(true);
		}
	}

	/**
	 * Only the memory cache entry under imageUrl is dropped; any cached file remains.
	 */
	public void removeImageFromMemoryCache(MediaRequest request) {
		MemoryCacheManager.getSmallBitmapCache().remove(request.imageUrl);
	}

	public static interface BitmapTransofrmer {
		public Bitmap transform(Bitmap bitmap);
	}

	public interface MediaLoadCallback {
		public void call(LoadMediaResult result);
	}

	private static class MediaDownloaderTask extends
			UserTask<Object, Void, TaskResult<String>> {
		private MediaRequest mediaRequest;
		private MediaLoadCallback mediaLoadCallback;

		public MediaDownloaderTask() {
		}

		@Override
		public TaskResult<String> doInBackground(Object... params) {
			// The argument order matches startDownloaderTask's execute call: request, context,
			// callback.
			mediaRequest = (MediaRequest) params[0];
			Context context = (Context) params[1];
			mediaLoadCallback = (MediaLoadCallback) params[2];

			// The callback filename ends up as "" if the download throws, null for a status other
			// than 200, or the cached file's absolute path.
			String path = "";

			try {
				path = downloadMediaResource(mediaRequest, context);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return new TaskResult<String>().result(path);
		}

		@Override
		public void onPostExecute(TaskResult<String> taskResult) {
			if (!isCancelled() && taskResult != null
					&& taskResult.getException() == null) {
				if (mediaLoadCallback != null)
					mediaLoadCallback.call(new LoadMediaResult(taskResult
							.getResult()));
			}
		}

		public String downloadMediaResource(MediaRequest mediaRequest,
				Context context) throws Exception {

			String path = null;

			String mediaUrl = mediaRequest.imageUrl;

			HttpResponse httpResponse = HttpUtil.doGet(mediaUrl, context);

			int sc = httpResponse.getStatusLine().getStatusCode();

			byte category = mediaRequest.fileCategory;

			// Only 404 and 200 are handled; other codes return null without recording absence.
			if (sc == 404) {
				if (Log.isLoggable("YakChat", Log.VERBOSE)) {
					Log.v("YakChat", Logger.buildString(" ",
							"YakChat", "mediaUrl failed to load (404):" + mediaUrl));
				}
				// Remember that this file is missing on the server
				FileCacheManager.saveFileAbsence(category, mediaUrl, context);
			} else if (sc == 200) {

				InputStream inputStreamFromUrl = httpResponse.getEntity()
						.getContent();
				try {
					// The file cache is keyed by category and fileId, not by URL.
					File file = FileCacheManager.putFromStream(category, mediaRequest.fileId,
							inputStreamFromUrl, context);
					path = file.getAbsolutePath();
				} finally {
					// Closed whether or not the cache write succeeds.
					IOUtils.closeQuietly(inputStreamFromUrl);
				}
			}

			return path;
		}
	}

	public static final class ImageLoadRequest {

		public ImageView imageView;
		public boolean loadFromCache;
		public ImageLoadCallback imageLoadCallback;

		public ImageLoadRequest(ImageView imageView,
				ImageLoadCallback imageLoadCallback) {
			// Defaults loadFromCache to true.
			this(imageView, imageLoadCallback, true);
		}

		public ImageLoadRequest(ImageView imageView,
				ImageLoadCallback imageLoadCallback, boolean loadFromCache) {
			this.imageView = imageView;
			this.loadFromCache = loadFromCache;
			this.imageLoadCallback = imageLoadCallback;
		}

	}

	public interface ImageLoadCallback {
		public void call(LoadImageResult result);
	}

	public static final class LoadMediaResult {
		public String filename;

		public LoadMediaResult(String filename) {
			this.filename = filename;
		}
	}

	public static final class LoadImageResult {
		public Bitmap bitmap;

		public LoadImageResult(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	private static class BitmapDownloaderTask extends
			UserTask<Object, Void, Bitmap> {
		/**
		 * The view is held weakly, so a pending download does not keep it alive; once it is
		 * collected, only the callback runs.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private MediaRequest mediaRequest;
		private ImageLoadCallback imageLoadCallback;

		public BitmapDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		public Bitmap doInBackground(Object... params) {
			mediaRequest = (MediaRequest) params[0];
			Context context = (Context) params[1];
			imageLoadCallback = (ImageLoadCallback) params[2];

			ImageDownloader.BitmapResult bitmapResult = ImageDownloader
					.downloadBitmapOrLoadFromCache(mediaRequest, context, false);
			if (bitmapResult != null) {
				// Stored under imageUrl, the same key downloadSingleImage checks, even when the
				// request's useCache was false.
				MemoryCacheManager.getSmallBitmapCache().put(
						mediaRequest.imageUrl, bitmapResult);
				return bitmapResult.bitmap;
			}

			return null;
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			if (!isCancelled() && imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				updateImageView(bitmap, imageView, mediaRequest,
						imageLoadCallback);
			}
		}

	}
}
