/*
 * Opens a viewer activity for a media message when its view is tapped. The constructors store the
 * activity, media type and message id, plus message text for location messages. onClick loads the
 * media record for that message id, picks the photo, video, audio or map activity by type,
 * attaches the file path or the parsed location, and starts it through yakContextActivity.
 */
package com.lordetra.android.yakchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lordetra.android.yakactivity.yakContextActivity;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.db.MediaPeer;
import com.lordetra.android.yakchat.entity.Media;
import com.lordetra.android.yakchat.media.AudioItemActivity;
import com.lordetra.android.yakchat.media.GeoActivity;
import com.lordetra.android.yakchat.media.PhotoItemActivity;
import com.lordetra.android.yakchat.media.VideoItemActivity;
import com.lordetra.android.yakchat.utils.TextUtils;

public class ViewMediaMessageClickListener implements View.OnClickListener {

	/**
	 * Protocol message type constant; it selects the target activity in onClick.
	 */
	private int mediaType;
	private String messageId;
	/** Reference to Activity */
	private Activity mActivity;
	/**
	 * Used only for location messages, where it is parsed into a location; the three-argument
	 * constructor leaves it null.
	 */
	private String messageText;

    
	public ViewMediaMessageClickListener (Activity activity, int mediaType, String messageId) {
		this.mediaType = mediaType;
		this.messageId = messageId;

		this.mActivity = activity;
	}

	public ViewMediaMessageClickListener (Activity activity, int mediaType, String messageId, String messageText) {
		this.mediaType = mediaType;
		this.messageId = messageId;

		this.mActivity = activity;
		this.messageText = messageText;
	}
	public void onClick(View v){
		Intent intent = null;
		MediaPeer mp = new MediaPeer(v.getContext());
		// The id is stored as a string but the media lookup takes an integer; m is null when no
		// record matches.
		Media m = mp.getMediaByMessageId(TextUtils.toInteger(messageId));
		switch (mediaType) {
			case ProtocolConstants.MESSAGE_TYPE_PHOTO :
				intent = new Intent(mActivity, PhotoItemActivity.class);
				if (m!=null){
					intent.putExtra("bk_path_media_file", m.getFile());
				}
				break;
			case ProtocolConstants.MESSAGE_TYPE_VIDEO :
				intent = new Intent(mActivity, VideoItemActivity.class);
				if (m!=null){
					intent.putExtra("bk_path_media_file", m.getFile());
				}
				break;
			case ProtocolConstants.MESSAGE_TYPE_AUDIO :
				intent = new Intent(mActivity, AudioItemActivity.class);
				if (m!=null){
					intent.putExtra("bk_path_media_file", m.getFile());
				}
				break;
			case ProtocolConstants.MESSAGE_TYPE_LOCATION :
				intent = new Intent(mActivity, GeoActivity.class);
				// Location data comes from the message text, not from the media record.
				ProtocolConstants.MessageTypeLocation loc = new ProtocolConstants.MessageTypeLocation(messageText);
				Bundle b = new Bundle();
		        b.putSerializable("bk_map_location", loc);
		        intent.putExtras(b);

				break;
			default:
				
		}

		// The launch needs a media record even for location messages; without one the tap does
		// nothing.
		if (m!=null){
			yakContextActivity.startYakActivity(mActivity, intent);
		}
	}
	
}
