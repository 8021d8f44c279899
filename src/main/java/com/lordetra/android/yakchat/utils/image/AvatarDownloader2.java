package com.lordetra.android.yakchat.utils.image;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.cache.MemoryCacheManager;
import com.lordetra.android.yakchat.cache.file.FileCacheManager;
import com.lordetra.android.yakchat.cache.file.FileCategory;
import com.lordetra.android.yakchat.ui.ImageDownloader;
import com.lordetra.android.yakchat.ui.MediaRequest;

import java.util.HashMap;

/**
 * Shows contact avatars in list rows through ImageDownloader (memory and "avs" file cache). The
 * default contact icon stands in while loading and when the user has no avatar.
 */
public class AvatarDownloader2 {

	/**
	 * Avatar URL to the profile picture name last shown for it; a new name means a new picture, so
	 * the cached one is dropped. UI thread only.
	 */
	private static final HashMap<String, String> PROFILE_PICS = new HashMap<String, String>();

	private final Context context;
	/**
	 * One downloader per instance. Its stale-result tracking covers only views loaded through this
	 * instance.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();

	public AvatarDownloader2(Context context) {
		this.context = context;
	}

	public void DisplayImage(String url, String profilePic, Activity activity, ImageView imageView) {
		// put returns the previously shown name. The first sighting of a URL (null) drops nothing.
		String shownPic = PROFILE_PICS.put(url, profilePic);
		if (shownPic != null && !shownPic.equals(profilePic)) {
			// Cleared from the memory, absence and file caches so the next load fetches the new
			// picture rather than the old one or a remembered 404.
			MemoryCacheManager.getSmallBitmapCache().remove(url);
			MemoryCacheManager.getNonExistentBitmapCache().remove(url);
			FileCacheManager.removeCachedItem(FileCategory.USER_AVATAR, context, url);
		}
		MediaRequest request = new MediaRequest(url, "", profilePic, FileCategory.USER_AVATAR, true,
				-1, R.drawable.icon_contact_small, false, R.drawable.icon_contact_small);
		request.addToTheEndOfQueue = true;
		imageDownloader.download(request, imageView, null);
	}
}
