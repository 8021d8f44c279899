/*
 * Describes one image or media load: source URL, file id and category, cache use, placeholder
 * drawables and flags the loaders read. Every constructor chains to the nine-argument one. There,
 * -1 marks an unset drawable resource and requestId joins fileId with the category.
 */
package com.lordetra.android.yakchat.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.lordetra.android.yakchat.cache.MemoryCache;

public class MediaRequest {
	public static final byte NORMAL_PRIORITY = 0;
	/**
	 * priority starts at NORMAL_PRIORITY unless set.
	 */
	public static final byte HIGH_PRIORITY = 10;

	public String imageUrl;
	public String largeImageUrl;

	public String fileId;

	public String localImagePath;

	public String mimeType;

	public boolean useCache;

	public int backgroundDrawableResource;
	public int loadingIndicationDrawableResource;
	public Bitmap loadingIndicationDrawableBitmap;

	public boolean showBackgroundDespite;
	public int noImageDrawableResourceId;
	public Drawable noImageDrawable;

	public byte fileCategory;
	public MemoryCache<ImageDownloader.BitmapResult> memoryCache;
	public LoadImagesTaskManager.BitmapTransofrmer bitmapTransformer;

	public boolean addToTheEndOfQueue = false;

	/**
	 * When false, LoadImagesTaskManager leaves the view alone and only post-processes the bitmap.
	 */
	public boolean doSetImageBitmapAutomatically = true;

	public byte priority = NORMAL_PRIORITY;

	public String requestId;

	public MediaRequest(String imageUrl, String mimeType, String fileId, byte type, boolean useCache, int backgroundDrawableResource,
			int loadingIndicationDrawableResource,
			boolean showBackgroundDespite,
			int noImageDrawableResourceId) {
		this.imageUrl = imageUrl;
		this.mimeType = mimeType;
		this.fileId = fileId;
		this.fileCategory = type;
		// getRequestId runs here, so a null fileId makes construction fail.
		this.requestId = getRequestId(fileId, type);
		this.useCache = useCache;

		this.backgroundDrawableResource = backgroundDrawableResource;
		this.loadingIndicationDrawableResource = loadingIndicationDrawableResource;
		this.loadingIndicationDrawableBitmap = null;

		this.showBackgroundDespite = showBackgroundDespite;
		this.noImageDrawableResourceId = noImageDrawableResourceId;
	}

	/**
	 * Copies only URL, mime type, file id, category and cache flag; drawables go back to -1 and
	 * all other fields to their defaults.
	 */
	public MediaRequest(MediaRequest mediaRequest) {
		this(mediaRequest.imageUrl, mediaRequest.mimeType, mediaRequest.fileId,
				mediaRequest.fileCategory, mediaRequest.useCache);
	}

	public MediaRequest(String imageUrl, String mimeType, String fileId, byte type, boolean useCache) {
		this(imageUrl, mimeType, fileId, type, useCache, -1, -1, false, -1);
	}

	/**
	 * Appends the category's decimal digits: fileId "ab" with type 13 gives "ab13", as does "ab1"
	 * with type 3.
	 */
	public static String getRequestId(String fileId, byte type) {
		return new StringBuilder(fileId).append(type).toString();
	}

	public MediaRequest(String imageUrl, String mimeType, String fileId, byte type, boolean useCache, int backgroundDrawableResource) {
		// Loading indicator and no-image resources stay -1, and showBackgroundDespite stays false.
		this(imageUrl, mimeType, fileId, type, useCache, backgroundDrawableResource, -1, false, -1);
	}

	public MediaRequest(String imageUrl, String mimeType, String fileId, byte type, boolean useCache, int backgroundDrawableResource,
			int loadingIndicationDrawableResource) {
		this(imageUrl, mimeType, fileId, type, useCache, backgroundDrawableResource, loadingIndicationDrawableResource, false, -1);
	}
}
