/*
 * Renders the chat-session list, one row per ChatSession, showing avatar, unread count,
 * read-receipt envelope, a preview of the last message, participant names and time. Rows reuse
 * convertView, with a ViewHolder cached in the view tag to avoid repeated lookups. For each row,
 * getView queries ChatSessionsPeer, ContactPeer and the session's own methods for counts, read
 * state and the newest message. Taps on the text, time, counter and envelope open the session
 * through ChatViewClickListener, and long presses go to ChatViewLongClickListener. Avatar taps go
 * to AvatarViewClickListener, which receives the isGroupChat value computed for that same row.
 */
package com.lordetra.android.yakchat.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.entity.Message;
import com.lordetra.android.yakchat.listners.AvatarViewClickListener;
import com.lordetra.android.yakchat.listners.ChatViewClickListener;
import com.lordetra.android.yakchat.listners.ChatViewLongClickListener;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.image.AvatarDownloader2;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;
import com.lordetra.android.yakchat.view.ChatSessionsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class ChatSessionsAdapter extends ArrayAdapter<ChatSession> {

	private ArrayList<ChatSession> items;
	private Context mContext;
	private Context activityContext;
	private Activity mActivity;
	public AvatarDownloader2 imageLoader;
	/**
	 * Written by getView for each row just before the avatar listener is built, so it reflects the
	 * row being rendered.
	 */
	private boolean isGroupChat;
	private ChatSessionsActivity chatSessionActivity;
	
	
	 
 	/**
 	 * Caches a row's child views in its tag, so a recycled row skips the findViewById lookups.
 	 */
 	public static class ViewHolder{
 		public ImageView avatar;
 		public ImageView envelopeImg;
 		public TextView messageCounter;
 		public TextView messageText;
 		public TextView username;
 		public TextView timetext;
 }

        /**
         * The first context is used for inflation, resources and database peers. activityContext
         * and chatSessionActivity are passed on to the click listeners, and the Activity is handed
         * to the avatar loader.
         */
        public ChatSessionsAdapter(Context c, Context activityContext, ChatSessionsActivity chatSessionActivity, int textViewResourceId, ArrayList<ChatSession> items, Activity activity) {
		super(c, textViewResourceId, items);
		this.items = items;
		mContext = c;
		this.chatSessionActivity = chatSessionActivity;
		this.mActivity = activity;
		this.activityContext = activityContext;
                imageLoader =new AvatarDownloader2(c);		
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView; 
	        ViewHolder holder;
	        if (v == null) {
	        	LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	v = vi.inflate(R.layout.item_chat_session, null);
	        	holder=new ViewHolder();
	        	
	        	holder.avatar=(ImageView) v.findViewById(R.id.friendsicon);
	        	holder.envelopeImg =(ImageView)v.findViewById(R.id.message_downloaded);
	        	holder.messageCounter=(TextView)v.findViewById(R.id.newmessages);
	        	holder.username=(TextView)v.findViewById(R.id.textnames);
	        	holder.messageText =(TextView)v.findViewById(R.id.textmessage);
	        	holder.timetext=(TextView)v.findViewById(R.id.texttime);
	        	v.setTag(holder); 
	        }
	        else
	        	holder=(ViewHolder) v.getTag(); 
	         
	        
	        
			  // When a wallpaper.jpg file exists in the app's files directory, the row and
			  // avatar-status backgrounds are set to white.
			  File filesDir = mContext.getFilesDir();
			  File wallpaperFile = new File(filesDir, "wallpaper.jpg");
			  
			  if (wallpaperFile.exists()) {
				LinearLayout bg, bg2;
				bg = (LinearLayout) v.findViewById(R.id.chatcelllayout);
				bg2 = (LinearLayout) v.findViewById(R.id.friendsiconlayoutstatus);
				bg.setBackgroundColor(mContext.getResources().getColor(R.color.white));
				bg2.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			
			  }
		        ChatSession o = items.get(position);
	        if (o != null) {

	                // show/hide avatar
	                if (yakSharedPreferences.getBoolean("prefs", "ShowContactPhotosCheckBoxPref", true)) {
	                	holder.avatar.setVisibility(View.VISIBLE);
	                } else {
	                	holder.avatar.setVisibility(View.GONE);
	                }

	                // showmessage sent status
	                if (yakSharedPreferences.getBoolean("prefs", "ReadReceiptsCheckBoxPref", false)) {
	                	
	                	ChatSessionsPeer chatp = new ChatSessionsPeer(mContext);
	                        if (chatp.getMessageWasReaded(o.getId()) == 1) {
	                                holder.envelopeImg.setImageResource(R.drawable.envelope_open2);
	                        } else {
	                                holder.envelopeImg.setImageResource(R.drawable.envelope_closed2);
	                        }
	                        // The envelope shows only for a session with sent messages.
	                        if (o.getCountSentMessages(mContext) > 0) {
	                        	holder.envelopeImg.setVisibility(View.VISIBLE);

	                        } else
	                        	holder.envelopeImg.setVisibility(View.GONE);

	                }else
	                	holder.envelopeImg.setVisibility(View.GONE);
	 
	                // load and show unread message number
	                int countUnreadMessages = o.getCountUnreadMessages(mContext);
	                // A zero unread count hides the counter instead of showing "0".
	                if (countUnreadMessages > 0) {
	                	holder.messageCounter.setText(String.valueOf(countUnreadMessages));
	                	holder.messageCounter.setVisibility(View.VISIBLE);
	                } else
	                	holder.messageCounter.setVisibility(View.GONE);

	                // set participant(s) avatar
	                String profilePic = null;
	                ArrayList<Contact> participantsInChat = o.getParticipants();
	                int participantCount= participantsInChat.size();
	               
	                // More than one participant gets the group icon. A single participant gets the
	                // contact's profile picture only when the contact exists locally and the
	                // picture name is non-empty; otherwise the default contact icon is used. No
	                // participants also gets the default icon.
	                if (participantCount>1){
	                	holder.avatar.setImageResource(R.drawable.icon_group_contacts_small);
	                	isGroupChat = true;
	                	
	                }
	                else 
	                	if (participantCount==1){
	                		Contact contact=null;
	                            ContactPeer cp = new ContactPeer(mContext);
	                            String yakId = participantsInChat.get(0).getYid();
	                            if (yakId != null) {
	                                  contact = cp.getContactByYID(yakId);
	                                  if (contact != null) {
	                                			  profilePic = contact.getProfilePic();
	                                  	}
	                              }
	                	
	                	isGroupChat = false;
	                	
	                	if ((contact!=null)&&(profilePic!=null)&&(!TextUtils.isEmpty(profilePic))){
						putAvatarImage(holder.avatar, profilePic, yakId, mContext, position);
					} else {
						 holder.avatar.setImageResource(R.drawable.icon_contact_small);
					}	
	                			
	                	}
	                	else{
	                		holder.avatar.setImageResource(R.drawable.icon_contact_small);
	                	}
	                
	                Message message;

	               // Both listeners are built per row and bound to this session, via its SId or
	               // the session object, so recycled views never keep a previous session's
	               // handlers.
	               ChatViewClickListener chatViewClickListener = new ChatViewClickListener(mContext, o
	                                .getSId());
	                ChatViewLongClickListener chatViewLongClickListener =new ChatViewLongClickListener(mContext, activityContext , chatSessionActivity,o);
	                // A session with no participants has no avatar to preview.
	                if (participantCount > 0)
	                	holder.avatar.setOnClickListener(new AvatarViewClickListener(mContext,activityContext, String.valueOf(o.getParticipantsIds().get(0)), o.getParticipants().get(0).getYid(),isGroupChat));
	                else
	                	holder.avatar.setOnClickListener(null);
	                holder.messageText.setOnClickListener(chatViewClickListener);
	                holder.messageText.setOnLongClickListener(chatViewLongClickListener);
	                holder.timetext.setOnClickListener(chatViewClickListener);
	                holder.timetext.setOnLongClickListener(chatViewLongClickListener);
	                holder.messageCounter.setOnClickListener(chatViewClickListener);
	                holder.messageCounter.setOnLongClickListener(chatViewLongClickListener);
	                holder.envelopeImg.setOnClickListener(chatViewClickListener);
	                holder.envelopeImg.setOnLongClickListener(chatViewLongClickListener);
	                  

	                // The newest message is found by ordering on timestamp descending; null means
	                // the session has none, which the preview text below handles.
	                message = o.getLastMessageInChat(mContext, "timestamp DESC");

	                if (holder.messageText != null) {
	                        if (message == null)
	                        	holder.messageText.setText("No messages in this chat session");
	                        else {
	                                switch (message.getType()) {
	                                case ProtocolConstants.MESSAGE_TYPE_PHOTO:
	                                	holder.messageText.setText("[Photo]");
	                                        break;
	                                case ProtocolConstants.MESSAGE_TYPE_VIDEO:
	                                	holder.messageText.setText("[Video]");
	                                        break;
	                                case ProtocolConstants.MESSAGE_TYPE_AUDIO:
	                                	holder.messageText.setText("[Audio]");
	                                        break;
	                                case ProtocolConstants.MESSAGE_TYPE_LOCATION:
	                                	holder.messageText.setText("[Location]");
	                                        break;

	                                default:
	                                        String text = message.getText();
	                                        int len = text.length();
	                                        // Text longer than 120 characters is cut to its first
	                                        // 120 plus "...". For example, a 150-character message
	                                        // shows 123 characters, while a message of exactly 120
	                                        // is shown whole.
	                                        if (len > 120) {
	                                        	holder.messageText.setText(text.substring(0, Math.min(
	                                                        120, len))
	                                                        + "...");
	                                        }else {
	                                        	holder.messageText.setText(text);
	                                        }
	                                        break;
	                                }
	                                
	                        }
	                }

	                // set participants names
	                
	                
	                		if (holder.username != null) {
	                				holder.username.setText(o.getParticipantsJoined(mContext));
	                					}
	                // set message time
	                
	                				if (message != null && o.getTimeStamp() != null && message.getTimestamp() != null) {
	                					Date mtime = new Date(Long.parseLong(message
	                							.getTimestamp()));
	                					holder.timetext.setText(ApplicationUtils.formatDate(mtime, mContext));
	                					
	                						}
	                					
	        		
	        		
	        		        }
	        return v;
	}

	
	/**
	 * Builds the avatar download URL from the yak id with spaces replaced by %20. It stores that
	 * URL as the view's tag, then passes the URL and profile-picture name to AvatarDownloader2 for
	 * display.
	 */
	private void putAvatarImage(ImageView iv, String profilePic, String yakId, Context context, int position) {
		
			Log.i("Custom Log: ", "YakID" + yakId + " - " + profilePic + " pos " + position);
			//build URL for download profile photo and download image via yak API 
			String urlString = ("http://avatars.example/" + "profile-download.php?" + "email=" + yakId).replace(" ", "%20");
			iv.setTag(urlString);
			imageLoader.DisplayImage(urlString, profilePic, mActivity, iv);

	}
	
	/**
	 * Returns the session's own id rather than the position, so each row's id follows its session.
	 */
	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	
	
	
}
