/*
 * Binds a contacts cursor to friend-list rows, setting the name, status text, a status dot, a
 * last-seen line and an avatar. The avatar comes from AvatarDownloader2 or falls back to a
 * placeholder. At construction it also builds a map from contact id to blocked flag, which
 * isBlocked and setBlocked read and update. newView inflates each row and stores a ViewHolder in
 * its tag; bindView reads the holder back and fills it from the cursor's current row. Clicks on
 * the row and on its time text open FriendsOnItemClickListener with the row id, and avatar clicks
 * go to AvatarViewClickListener.
 */
package com.lordetra.android.yakchat.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.listners.AvatarViewClickListener;
import com.lordetra.android.yakchat.listners.FriendsOnItemClickListener;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.image.AvatarDownloader2;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

import java.util.Date;
import java.util.HashMap;

public class ContactsAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	private Context baseContext;
	private Context activityContext;
	public AvatarDownloader2 imageLoader;
	/**
	 * Holder for the row being built or bound; it is overwritten on every newView and bindView
	 * call, so it is only meaningful inside one call.
	 */
	private ViewHolder holder;
	private Activity activity;
	/**
	 * Contact id to blocked flag; it is filled from the initial cursor and afterwards changes only
	 * through setBlocked.
	 */
	private HashMap<Long, Boolean> blocked = new HashMap<Long, Boolean>();

	public ContactsAdapter(Context context, Context activityContext, Cursor c, Activity activity) {
		super(context, c);
		mInflater = LayoutInflater.from(context);
		this.activityContext = activityContext;
		this.baseContext = context;
		initBlockItems(c);
		imageLoader = new AvatarDownloader2(baseContext);
		this.activity = activity;

	}

	/**
	 * While the map is empty every id reports false; once it has entries, an id that was never
	 * recorded returns null from the map lookup.
	 */
	public Boolean isBlocked(long contactId) {
		if (!blocked.isEmpty())
			return blocked.get(contactId);
		else
			return false;

	}

	public void setBlocked(Long contactId, Boolean contactBlocked){
		blocked.put(contactId, contactBlocked);
	}

	/**
	 * Reads column 0 as the contact id and column 5 as the blocked flag, where "Y" means blocked.
	 * A null, closed or empty cursor leaves the map untouched.
	 */
	public void initBlockItems(Cursor c) {
		if ( (c == null) || (c.isClosed()) || (c.getCount() == 0)  )
			return;
		int lines = c.getCount();
		c.moveToFirst();

		// Runs once per row, so it visits positions 0 to getCount()-1 after moveToFirst.
		for (int i=1; i< lines+1; i++) {
			setBlocked((long) c.getInt(0), c.getString(5).equals("Y")? true : false);
			c.moveToNext();

		}
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {

		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.item_tab_friends, null);
			holder = new ViewHolder();
			holder.username = (TextView) v.findViewById(R.id.namefriendtext);
			holder.status = (TextView) v.findViewById(R.id.statustext);
			holder.timetext = (TextView) v.findViewById(R.id.timetext);
			holder.avatar = (ImageView) v.findViewById(R.id.friendicon);
			holder.statusImg = (ImageView) v.findViewById(R.id.statusicon);

			v.setTag(holder);
		}

		holder = (ViewHolder) v.getTag();
		
		// Avatars are shown unless the preference is off.
		if (yakSharedPreferences.getBoolean("prefs", "ShowContactPhotosCheckBoxPref",true)){
			holder.avatar.setVisibility(View.VISIBLE);

		} else {
			holder.avatar.setVisibility(View.GONE);

		}
		
		if (c != null) {
			String status = c.getString(c.getColumnIndex("status")).trim();
			c.getString(c.getColumnIndex("blocked")).trim();

			int online = c.getInt(c.getColumnIndex("online"));

			Log.v("YakChat", "ONLINE IS " + online);

			if (holder.username != null) {
				holder.username.setText(c.getString(c.getColumnIndex("name")).trim());
			}

			// A blocked "Y" always wins. If chat state is enabled, online == 1 gives a green dot,
			// status S or X gives grey, and anything else gives red. With chat state disabled,
			// online is ignored: S or X gives green, anything else red.
			if (holder.statusImg != null) {

				if (c.getString(c.getColumnIndex("blocked")).equals("Y")) {
					holder.statusImg.setImageResource(R.drawable.contact_blocked);
				} else {
					if (!yakSharedPreferences.getBoolean("prefs","disableChatState", false)) {

						if (online == 1) {
							holder.statusImg.setImageResource(R.drawable.greendot);

						} else {
							if ((status.equals("S")) || (status.equals("X"))) {
								holder.statusImg.setImageResource(R.drawable.greydot);

							} else {
								holder.statusImg.setImageResource(R.drawable.reddot);
							}

						}

					} else

					if ((status.equals("S")) || (status.equals("X"))) {
						holder.statusImg.setImageResource(R.drawable.greendot);
					} else {
						holder.statusImg.setImageResource(R.drawable.reddot);
					}

				}
			}

			if (holder.status != null) {
				holder.status.setText(c.getString(c.getColumnIndex("statusText")).trim());
			}

			String profilePic = null;
			if (holder.avatar != null) {
				// Looks up the full Contact by _id for each bound row to get its profile picture
				// path.
				ContactPeer cp = new ContactPeer(context);
				int contactId = c.getInt(c.getColumnIndex("_id"));
				Contact contact = cp.getContactById(contactId);

				profilePic = contact.getProfilePic();

				if (TextUtils.isEmpty(profilePic)) {
					holder.avatar.setImageResource(R.drawable.icon_contact_small);
				} else {
					putAvatarImage(holder.avatar, profilePic, c.getString(c.getColumnIndex("yid")), context);
				}

				holder.avatar.setOnClickListener(new AvatarViewClickListener(context, activityContext,  c.getString(c.getColumnIndex("_id")),  c.getString(c.getColumnIndex("yid")),false));

			}

			if (holder.timetext != null) {

				// Checks run in order: online, then "-1" (withheld), then "" (unregistered), then
				// a number of seconds, e.g. "60" becomes 60000 ms. A value that fails
				// Integer.parseInt, such as one above 2147483647, matches no branch and sets no
				// text.
				String lastlog = c.getString(c.getColumnIndex("lastLogin")).trim();

				if (online == 1) {
					holder.timetext.setText("Online");
				} else if (lastlog != null && lastlog.equals("-1")){

					holder.timetext.setText("Last login time withheld");

				} else if (lastlog != null && lastlog.equals("")) {

					holder.timetext.setText("Friends YAK ID not registered");

				} else if (lastlog != null && !lastlog.equals("") && !lastlog.equals("-1") && isIntNumber(lastlog)) {

					// lastLogin is stored in seconds
					Date llogin = new Date(Long.parseLong(lastlog) * 1000);

					holder.timetext.setText("Last seen " + ApplicationUtils.formatDate(llogin, context));

				}

			}

			if (TextUtils.isEmpty(profilePic)) {
				holder.avatar.setImageResource(R.drawable.icon_contact_small);
			}
		}

		// CursorAdapter's getItemId returns the _id of the row at that position, so both listeners
		// receive the contact id.
		v.setOnClickListener(new FriendsOnItemClickListener(context, ContactsAdapter.this.getItemId(c.getPosition())));
		holder.timetext.setOnClickListener(new FriendsOnItemClickListener(context, ContactsAdapter.this.getItemId(c.getPosition())));
		holder.timetext.setLongClickable(true);
		v.setLongClickable(true);

		v.setTag(holder);

	}

	private void putAvatarImage(ImageView iv, String profilePic, String yakId, Context context) {
		// Builds the profile download address from the yid, with spaces escaped as %20. It tags
		// the avatar view with that address and passes both the address and the local profilePic
		// path to the downloader.
		String imageUrl = ("http://profiles.example/profile-download.php?email=" + yakId).replace(" ", "%20");
		iv.setTag(imageUrl);
		imageLoader.DisplayImage(imageUrl, profilePic, this.activity, iv);

	}

	/**
	 * Accepts only strings that Integer.parseInt can parse, so it rejects decimals, blanks and
	 * values outside the int range.
	 */
	private boolean isIntNumber(String num) {
		boolean isIntNum;
		try {
			Integer.parseInt(num);
			isIntNum = true;

		} catch (NumberFormatException nfe) {
			isIntNum = false;

		}

		return isIntNum;
	}

	public static class ViewHolder {
		public ImageView avatar;
		public TextView username;
		public TextView status;
		public TextView timetext;
		public ImageView statusImg;
		public boolean blocked;
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Inflates against the parent without attaching, and tags the row with a new holder that
		// bindView later reads back.
		View v = LayoutInflater.from(context).inflate(R.layout.item_tab_friends, parent, false);
		holder = new ViewHolder();
		holder.username = (TextView) v.findViewById(R.id.namefriendtext);
		holder.status = (TextView) v.findViewById(R.id.statustext);
		holder.timetext = (TextView) v.findViewById(R.id.timetext);
		holder.avatar = (ImageView) v.findViewById(R.id.friendicon);
		holder.statusImg = (ImageView) v.findViewById(R.id.statusicon);
		v.setTag(holder);

		return v;
	}
}
