/*
 * Builds MediaRequest objects for post thumbnails, user avatars and comment thumbnails and hands
 * them to a LoadImagesTaskManager, which performs the load. It also evicts a comment thumbnail
 * from the task manager, file and small-bitmap caches. The comment load and removal derive the
 * same 64x64 URL and category, so they address the same entries. A lazily computed pixel size
 * caches the 64dp thumbnail dimension.
 */
package com.lordetra.android.yakchat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.cache.MemoryCache;
import com.lordetra.android.yakchat.cache.MemoryCacheManager;
import com.lordetra.android.yakchat.cache.file.FileCacheManager;
import com.lordetra.android.yakchat.cache.file.FileCategory;
import com.lordetra.android.yakchat.exception.HttpErrorCodeException;
import com.lordetra.android.yakchat.service.UnexpectedServerException;
import com.lordetra.android.yakchat.ui.ImageDownloader;
import com.lordetra.android.yakchat.ui.ImageDownloader.BitmapResult;
import com.lordetra.android.yakchat.ui.LoadImagesTaskManager;
import com.lordetra.android.yakchat.ui.MediaRequest;
import com.lordetra.android.yakchat.utils.image.ImageUtils;

public final class ImageViewLoaderHelper {

    /**
     * Null until the first getPostThumbSizePixels call; after that it stays fixed for the process,
     * whatever context later calls pass.
     */
    private static Integer POST_THUMB_SIZE_PIXELS;
    private static Integer POST_THUMB_SIZE_DIP = 64;

    public static void  loadPostThumbnail (ImageView imageView, String postId,
            LoadImagesTaskManager loadImagesTaskManager, Context context) throws  AuthenticationRequiredException {
        // Clears any background left from a previous use of the view before the new load is
        // queued.
        imageView.setBackgroundDrawable(null);
        // Called only so that the cached pixel size is filled; its return value is not used here.
        getPostThumbSizePixels(context);
        
        MediaRequest mediaRequest = new MediaRequest(TextUtils.getChatPhotoRequest(postId, context),
        		"", postId, FileCategory.MESSAGE_PHOTO_THUMB, true,
            R.drawable.image_border, R.drawable.loading);
        
        loadImagesTaskManager.addImageView(imageView, mediaRequest);
    }

    private static ImageDownloader.BitmapResult getBitmapFromCache (String path,
            MemoryCache<BitmapResult> cache) {
        // The non-existent-bitmap cache is checked first, so an entry there wins over the given
        // cache; null means neither cache holds the path.
        BitmapResult hr = MemoryCacheManager.getNonExistentBitmapCache().get(path);
        if (hr == null) {
            hr =  cache.get(path);
        }
        return hr;
    }

    /**
     * Returns true whenever a result exists, including an empty one, which shows EmptyImageResId.
     * A bitmap is preferred over a drawable, and the view is left untouched when it already shows
     * the same image. False means nothing was cached.
     */
    private final static boolean checkAndSetBitmapResult (BitmapResult hr,
            ImageView imageView, int EmptyImageResId) {
        if (hr != null) {
            if (!hr.isEmpty()) {
                if (!ImageDownloader.isSameImage(hr, imageView)) {
                    if (hr.bitmap != null) {
                        imageView.setImageBitmap(hr.bitmap);
                    } else {
                        imageView.setImageDrawable(hr.drawable);
                    }
                } else {
                    if (Log.isLoggable("image_downloader", Log.VERBOSE)) {
                        Log.v("image_downloader", "skipped loading of vig image");
                    }
                }
            } else {
                imageView.setImageResource(EmptyImageResId);
            }

            return true;
        } else {
            return false;
        }
    }

    private static int getPostThumbSizePixels(Context context) {
        if (POST_THUMB_SIZE_PIXELS == null) {
            // The float pixel value is truncated by the int cast; for example, 64dp at density 1.5
            // gives 96.
            POST_THUMB_SIZE_PIXELS = (int) ApplicationUtils.dipToPixels(POST_THUMB_SIZE_DIP, context);
        }
        return POST_THUMB_SIZE_PIXELS;
    }
    
    public static Bitmap loadPostImage(String postId, String imageId, int width, int height, Context context) {
      
    	String postPictureUrl = null;
    	Bitmap postBitmap = null;
        
        try {
        	// Any of the three caught exceptions is printed and swallowed, so the caller gets null
        	// on failure.
        	postBitmap = ImageUtils.loadPhotoBitmap(postPictureUrl, context);
        } catch (HttpException e) {
          e.printStackTrace();
        } catch (UnexpectedServerException e) { 
          e.printStackTrace();
        } catch (HttpErrorCodeException e) {
          e.printStackTrace();
        } 
        return postBitmap;
      }
    
    public static void loadUserAvatar (ImageView imageView, String userId, String screenName,
      LoadImagesTaskManager loadImagesTaskManager,
      boolean vignette, LoadImagesTaskManager.ImageLoadCallback cb, Context context,
      boolean doSingleDownload) {
      
    	// Only spaces become %20; for example, "a b" becomes "a%20b" and other characters pass
    	// through unchanged. A null screenName throws here.
    	screenName = screenName.replace(" ","%20");
        MediaRequest mediaRequest = new MediaRequest(TextUtils.getUserAvatarUrl(
        		screenName, context), "", userId,
        		FileCategory.USER_AVATAR, vignette, R.drawable.icon_contact_small,
            R.drawable.icon_contact_small);
        mediaRequest.addToTheEndOfQueue = true;
        // With doSingleDownload the request goes to downloadSingleImage; otherwise it is queued
        // through addImageView, with the callback in both cases.
        if (doSingleDownload)
          loadImagesTaskManager.downloadSingleImage(imageView, mediaRequest, cb);
        else
          loadImagesTaskManager.addImageView(imageView, mediaRequest, cb);

    }
    
    /**
     * Convenience overload: no callback, and the request is queued rather than downloaded singly.
     */
    public static void loadUserAvatar (ImageView imageView, String userId, String screenName,
            LoadImagesTaskManager loadImagesTaskManager,
            boolean vignette, Context context) {
        ImageViewLoaderHelper.loadUserAvatar(imageView, userId, screenName, loadImagesTaskManager,
            vignette, null, context, false);
    }

    public static void loadCommentThumbnail (ImageView imageView, String commentId,
            LoadImagesTaskManager loadImagesTaskManager, Context context) {

        imageView.setVisibility(View.VISIBLE);
        
        // The 64x64 size and category 2 must match removeCommentThumbnailFromCache, or the removal
        // would target different cache entries.
        String thumbUrl = TextUtils.getLoadCommentThumbUrl(context, commentId, 64, 64);
        MediaRequest mediaRequest = new MediaRequest(thumbUrl, "", commentId,
        		(byte) 2, true);
        
        loadImagesTaskManager.addImageView(imageView, mediaRequest);
    }

    public static void removeCommentThumbnailFromCache (String commentId,
            LoadImagesTaskManager loadImagesTaskManager, Context context) {
        String thumbUrl = TextUtils.getLoadCommentThumbUrl(context, commentId, 64, 64);
        MediaRequest mediaRequest = new MediaRequest(thumbUrl, "", commentId,
        		(byte) 2, true);
        // Evicts the same URL from the task manager's memory cache, the file cache and the
        // small-bitmap cache, so no copy is found on the next load.
        loadImagesTaskManager.removeImageFromMemoryCache(mediaRequest);
        FileCacheManager.removeCachedItem((byte) 2, context, thumbUrl);
        MemoryCacheManager.getSmallBitmapCache().remove(thumbUrl);
    }
}
