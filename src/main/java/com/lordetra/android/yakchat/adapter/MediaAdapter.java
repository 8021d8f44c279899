/*
 * Binds media message rows, showing a thumbnail or placeholder, the sender, a sent or received
 * label and a formatted timestamp. The choice depends on the row's type column. newView only
 * inflates the layout, and bindView looks up its views again on each call. Thumbnails are loaded
 * through ImageLoader.setImageAsync, and passing null to it clears a recycled image. The sent or
 * received label compares the sender with the logged-in user's YAK id.
 */
package com.lordetra.android.yakchat.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.utils.image.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	/**
	 * Scratch values overwritten on every bind; they carry nothing between rows.
	 */
	private long time = 0;
	private String currentTimeString;

	public MediaAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = LayoutInflater.from(context);

	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		// Views are found on each bind, since this adapter keeps no holder.
		ImageView mediaImage = (ImageView) view.findViewById(R.id.media_image);
		TextView whoSendName = (TextView) view
				.findViewById(R.id.who_send_name);
		TextView sendOrReceive = (TextView) view
				.findViewById(R.id.send_or_recieve);
		TextView timeWhenSend = (TextView) view
				.findViewById(R.id.time_when_send);
		String type = c.getString(c.getColumnIndex("type"))
				.trim();
		if (c != null) {
			// Rows of type 8 show nothing, so their recycled views are cleared.
			if (!type.equals(Integer.toString(ProtocolConstants.MESSAGE_TYPE_LOCATION))) {
				// 5: image with thumbnail, 6: video, 7: audio
				if (type.equals(Integer.toString(ProtocolConstants.MESSAGE_TYPE_PHOTO))) {
					String thumbPath = c.getString(
							c.getColumnIndex("file")).trim();
					setThumbnail(thumbPath, mediaImage, context);
				} else if (type.equals(Integer
						.toString(ProtocolConstants.MESSAGE_TYPE_VIDEO))) {
					// Clears any bitmap left from a previous row, or still loading for it, before
					// setting the placeholder.
					setThumbnail(null, mediaImage, context);
					mediaImage.setImageResource(R.drawable.img_video);
				} else if (type.equals(Integer
						.toString(ProtocolConstants.MESSAGE_TYPE_AUDIO))) {
					setThumbnail(null, mediaImage, context);
					mediaImage.setImageResource(R.drawable.img_audio);
				}
				if (whoSendName != null) {
					whoSendName.setText(c.getString(c
							.getColumnIndex("sender_yid")));
				}
				if (sendOrReceive != null) {
					sendOrReceive.setText(sentOrReceived(c, context));
				}
				if (timeWhenSend != null) {
					// The timestamp is treated as milliseconds because Date(long) takes
					// milliseconds, so "60000" is one minute after the epoch. It is formatted with
					// the date_time_format string resource.
					time = Long.parseLong(c.getString(c
							.getColumnIndex("timestamp")));
					currentTimeString = new SimpleDateFormat(
							context.getString(R.string.date_time_format)).format(new Date(
							time));
					timeWhenSend.setText(currentTimeString);
				}
			} else {
				setThumbnail(null, mediaImage, context);
				whoSendName.setText("");
				sendOrReceive.setText("");
				timeWhenSend.setText("");
			}
		}
	}

	private void setThumbnail(String thumbPath, ImageView mediaImage,
			Context context) {
		// The context parameter is not used, and only the view and path reach the loader.
		ImageLoader.setImageAsync(mediaImage, thumbPath);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.item_tab_media, parent, false);
	}

	private String sentOrReceived(Cursor cursor, Context context) {
		String senderYid = cursor.getString(cursor
				.getColumnIndex("sender_yid"));
		String userYakId = AuthenticationUtils.getAuthenticationContext().userYakId;
		// A null sender_yid does not equal the user id, so it yields "received".
		if (userYakId.equals(senderYid)) {
			return "sent";
		} else {
			return "received";
		}
	}

}
