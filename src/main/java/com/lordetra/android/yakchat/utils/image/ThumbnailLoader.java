package com.lordetra.android.yakchat.utils.image;

import android.content.Context;
import android.widget.ImageView;

import com.lordetra.android.yakchat.db.MediaPeer;
import com.lordetra.android.yakchat.entity.Media;
import com.lordetra.android.yakchat.entity.Message;

/**
 * Shows the thumbnail of a photo or location message: the message's media file, loaded by
 * ImageLoader.
 */
public final class ThumbnailLoader {

	private ThumbnailLoader() {
	}

	public static void setImageAsync(ImageView imageView, Message message, Context context) {
		// Database lookup on the calling thread. A message without media gives a null path, which
		// only clears the view.
		Media media = new MediaPeer(context).getMediaByMessageId(message.getId());
		ImageLoader.setImageAsync(imageView, media == null ? null : media.getFile());
	}
}
