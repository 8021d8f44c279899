/*
 * Builds Message, Media and ChatSession entities from plain values and persists them, either
 * through the entities' own insert/update methods or through the peer classes. The only state held
 * is the Context passed at construction, which every persistence call reuses. Each
 * message-creating method stamps the message with the current time in milliseconds, written as a
 * decimal string.
 */
package com.lordetra.android.yakchat.data;

import android.content.Context;
import android.util.Log;

import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.db.MediaPeer;
import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.entity.Media;
import com.lordetra.android.yakchat.entity.Message;

import java.util.ArrayList;

public class DataManager {
	
	private Context mContext = null;
	
	public DataManager(Context context){
		mContext = context;
	}
	
	/**
	 * Sets the fields, inserts the row and returns the same Message object that was filled in. The
	 * timestamp is the current epoch milliseconds as text, e.g. "1700000000000".
	 */
	public Message insertMessage(int chat_id, String text, String senderYid, int messageType){
		Message message = new Message();
		message.setChatId(chat_id);
		message.setText(text);
		message.setSenderYid(senderYid);
		message.setType(messageType);
		message.setTimestamp(String.valueOf(System.currentTimeMillis()));
		message.insert(mContext);
		return message;
	}
	
	/**
	 * Fills a fresh Message exactly as insertMessage does, but hands it to updateFirstMessage
	 * instead of insert.
	 */
	public Message updateFirstMessage(int chat_id, String text, String senderYid, int messageType){
		Message message = new Message();
		message.setChatId(chat_id);
	  message.setText(text);
	  message.setSenderYid(senderYid);
	  message.setType(messageType);
	  message.setTimestamp(String.valueOf(System.currentTimeMillis()));
	  message.updateFirstMessage(mContext);
	  return message;
	}
	
	/**
	 * Same as insertMessage, with the isread flag set before the insert. The verbose log reads
	 * issend from the object, and this method never sets that field.
	 */
	public Message insertReadMessage(int chat_id, String text, String senderYid, int messageType, int isread){
		Message message = new Message();
		message.setChatId(chat_id);
		message.setText(text);
		message.setSenderYid(senderYid);
		message.setType(messageType);
		message.setTimestamp(String.valueOf(System.currentTimeMillis()));
		message.setIsread(isread);
		message.insert(mContext);
        Log.v("Location", "chat_id: " + chat_id + ", messageType: " + messageType
                + ", senderYID: " + senderYid + ", issend: "+message.getIssend());
		return message;
	}
	
	public Message updateFirstReadMessage(int chat_id, String text, String senderYid, int messageType, int isread){
		Message message = new Message();
		message.setChatId(chat_id);
		message.setText(text);
		message.setSenderYid(senderYid);
		message.setType(messageType);
		message.setTimestamp(String.valueOf(System.currentTimeMillis()));
		message.setIsread(isread);
		message.updateFirstMessage(mContext);
    Log.v("Location", "chat_id: "+chat_id+", messageType: "+messageType
						+", senderYID: "+senderYid+", issend: "+message.getIssend());
		return message;
	}
	
	/**
	 * The id comes from the value returned by insert, cast to int, so a value above
	 * Integer.MAX_VALUE would wrap around.
	 */
	public Media insertMedia(int message_id, String name, String file, int isDownloaded){
		Media media = new Media();
		media.setMessageId(message_id);
		media.setName(name);
		media.setFile(file);
		media.setDownloaded(isDownloaded);
		media.setId((int)media.insert(mContext));
		return media;
	}
	
	/**
	 * Finds the media row by its message id, sets the downloaded flag to 1 and returns the result
	 * of the update.
	 */
	public boolean setMediaDownloaded(int message_id){
		MediaPeer mediaPeer = new MediaPeer(mContext);
		Media media = mediaPeer.getMediaByMessageId(message_id);
		media.setDownloaded(1);
		return media.update(mContext);
	}
	
	/**
	 * Sets the downloaded flag to 0 and returns the media object, ignoring whether the update
	 * succeeded.
	 */
	public Media setMediaNotDownloaded(int message_id){
		MediaPeer mediaPeer = new MediaPeer(mContext);
		Media media = mediaPeer.getMediaByMessageId(message_id);
		media.setDownloaded(0);
		media.update(mContext);
		return media;
	}
	
	/**
	 * Unlike the four-argument overload, this leaves the downloaded flag at whatever the Media
	 * constructor sets.
	 */
	public Media insertMedia(int message_id, String name, String file){
		Media media = new Media();
		media.setMessageId(message_id);
		media.setName(name);
		media.setFile(file);
		media.setId((int)media.insert(mContext));
		return media;
	}
	
	/**
	 * Inserts a session only when none exists under this name. It then reads the session back in
	 * both cases, so the caller always receives the stored row and not the object that was
	 * inserted.
	 */
	public ChatSession createChatSID(String chatSID){
		ChatSessionsPeer cp = new ChatSessionsPeer(mContext);
		ChatSession ch = cp.getChatByName(chatSID);
		
		if(ch != null){
			Log.v("YakChat", this.getClass().getSimpleName() + " createChatSID found chat:" + ch);
		}
		else
		{
			ChatSession ch1 = new ChatSession(chatSID);
			cp.insert(ch1);
		}

		return cp.getChatByName(chatSID);
	}
	
	public ChatSession getChatByCID(String chatCID){
		ChatSessionsPeer cp = new ChatSessionsPeer(mContext);
		return cp.getFullyPopulatedChatByCID(chatCID);
	}
	
	/**
	 * Any exception, including a missing chat, ends the loop without a trace. Participants added
	 * before the failure stay in the chat.
	 */
	public void setChatSIDParticipants(String chatSID, ArrayList<Contact> participants){
		try{
			ChatSessionsPeer csp = new ChatSessionsPeer(mContext);
			ChatSession ch = csp.getChatByName(chatSID);
			
			for (Contact c : participants) {
				ch.insertFriendInChat(mContext, c.getId(), c.getUserID(), c.getYid());
			}
		}
		catch(Exception ex)
		{
			return;
		}
	}


    /**
     * Sets issend to 1 and writes the message back.
     */
    public void changeMessageNotSend(Message message)
    {
        message.setIssend(1);
        message.update(mContext);
        return;
    }
	
}
