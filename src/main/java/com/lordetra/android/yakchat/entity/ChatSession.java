/*
 * Represents one chat session as held in the chat table and links it to its participants, messages
 * and membership rows in chat_friends. Reads of friends, messages and counts go through
 * ChatSessionsPeer and are keyed by the numeric id, while inserts write directly through the
 * shared DBHelper database. The numeric id must be set before any of those calls, because a
 * session built from a sid alone keeps id 0. Equality and hashing use only the trimmed sid, and
 * ordering uses the timestamp parsed as a long.
 */
package com.lordetra.android.yakchat.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.db.DBHelper;
import com.lordetra.android.yakchat.db.GroupPeer;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatSession implements Comparable<ChatSession>
{

	public static final String ID = "_id";
	public static final String SID = "sid"; // chat session id
	public static final String LAST_UPDATE = "timestamp";
	public static final String MESSAGES_DOWNLOADED = "messages_downloaded";
	public static final String IS_LEAVE = "isleave";

	/**
	 * Row id in the chat table; it stays 0 until setId is called, and insert does not assign it.
	 */
	private int id = 0;

	private String sid;
	private ArrayList<Contact> participants = new ArrayList<Contact>();

	/**
	 * Kept as a string of epoch milliseconds so compareTo can parse it; both short constructors
	 * fill it with the current time.
	 */
	private String lastUpdate;

	private int messages_downloaded = 0;

	/**
	 * Not written by generateContentValues, so insert does not store it.
	 */
	private int isleave = 0;

	public ChatSession()
	{
		setTimeStamp(String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * The title argument becomes the sid and is trimmed, so a null title throws
	 * NullPointerException.
	 */
	public ChatSession(
		int chatId,
		String title,
		ArrayList<Contact> participants,
		String timeStamp,
		int messages_downloaded)
	{
		setId(chatId);
		setSId(title);
		setParticipants(participants);
		setTimeStamp(timeStamp);
		setMessagesDownloaded(messages_downloaded);

	}

	public ChatSession(String cid)
	{
		this.setSId(cid);
		this.setTimeStamp(String.valueOf(System.currentTimeMillis()));
	}

	public ArrayList<Contact> getParticipants()
	{
		return participants;
	}

	/**
	 * Skips null entries and contacts whose id is 0 or negative; a list of [id 5, null, id 0]
	 * gives [5].
	 */
	public ArrayList<Integer> getParticipantsIds()
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Contact c : getParticipants())
		{
			if (c == null)
			{
				continue;
			}
			if (c.getId() > 0)
			{
				ids.add(c.getId());
			}
		}
		return ids;
	}

	public void setParticipants(ArrayList<Contact> participants)
	{
		this.participants = participants;
	}

	/**
	 * Replaces the list with the database rows for this id; getFriendsInChat returns an empty list
	 * on SQLiteException, so a failed read clears the participants.
	 */
	public void populateParticipants(Context context)
	{
		setParticipants((ArrayList<Contact>) getFriendsInChat(context));
	}

	public String getTimeStamp()
	{
		return lastUpdate;
	}

	public void setTimeStamp(String timeStamp)
	{
		lastUpdate = timeStamp;
	}

	public String getParticipantsJoined()
	{
		// Capacity guesses about seven characters per name; names are joined with ", ", so Ann and
		// Bo give "Ann, Bo".
		StringBuilder sb = new StringBuilder(getParticipants().size() * 7);
		Iterator<Contact> e = getParticipants().iterator();
		while (e.hasNext())
		{
			sb.append(e.next().getName());
			if (e.hasNext()) sb.append(", ");
		}

		return sb.toString();
	}

	public String getParticipantsJoined(Context context)
	{
		StringBuilder sb = new StringBuilder(getParticipants().size() * 7);

		Iterator<Contact> e = getParticipants().iterator();
		ArrayList<Integer> contactIds = new ArrayList<Integer>();

		while (e.hasNext())
		{
			final Contact contact = e.next();
			sb.append(contact.getName());
			if (e.hasNext()) sb.append(", ");
			// Participant ids are collected alongside the names so GroupPeer can look up a group
			// matching these contacts.
			contactIds.add(contact.getId());
		}

		// The AutoSenseGroupChekBoxPref preference defaults to true; when it is on and a group
		// matches, the group name replaces the list, for example "Family (Group)".
		if (yakSharedPreferences.getBoolean("prefs", "AutoSenseGroupChekBoxPref", true))
		{
			GroupPeer gp = new GroupPeer(context);
			Group gr = gp.getGroupByContacts(contactIds);
			if (gr != null)
			{
				return gr.getName() + " (Group)";
			}
			else
			{
				return sb.toString();
			}
		}
		else
		{
			return sb.toString();
		}

	}

	public void addParticipant(Contact participant)
	{
		participants.add(participant);
	}

	public String getSId()
	{
		return sid;
	}

	public void setSId(String cid)
	{
		// Trimming makes " abc " and "abc" the same sid for equals and hashCode; a null cid throws
		// NullPointerException.
		this.sid = cid.trim();
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getMessagesDownloaded()
	{
		return messages_downloaded;
	}

	public void setMessagesDownloaded(int messages_downloaded)
	{
		this.messages_downloaded = messages_downloaded;
	}

	public int getIsleave()
	{
		return isleave;
	}

	public void setIsleave(int isleave)
	{
		this.isleave = isleave;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof ChatSession)
		{
			Log.v(
				"YakChat",
				"ChatSession:"
					+ (((ChatSession) o).getSId()) + " vs "
					+ getSId());
			// Equality is by sid alone; a session with a null sid on the other side throws.
			return ((ChatSession) o).getSId().equals(getSId());
		}
		else
		{
			Log.v(
				"YakChat",
				"NOT Equals ChatSession:"
					+ o + " vs "
					+ getSId());
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return (getSId() == null) ? 0 : getSId().hashCode();
	}

	@Override
	public String toString()
	{
		return getId() + ":" + getSId() + ":" + getParticipantsJoined() + ":"
			+ getTimeStamp() + ":"
			+ getIsleave();
	}

	/**
	 * Returns Friends in chat.
	 * @param context
	 * @return List of contacts
	 */
	public List<Contact> getFriendsInChat(Context context)
	{
		List<Contact> list;
		try
		{
			// A new peer is built per call, and an SQLiteException is logged and turned into an
			// empty list instead of being passed on.
			ChatSessionsPeer peer = new ChatSessionsPeer(context);
			list = peer.getFriendsOfChat(this.getId());
		} catch (SQLiteException e)
		{
			Log.e("YakChat", this.getClass().getSimpleName()
				+ " SQLiteException in getFriendsInChat", e);
			list = new ArrayList<Contact>();
		}
		return list;
	}

	/**
	 * Returns Messages in chat.
	 * @param context null value leads to error
	 * @return List of messages
	 */
	public List<Message> getMessagesInChat(Context context)
	{
		List<Message> list;
		try
		{
			ChatSessionsPeer peer = new ChatSessionsPeer(context);
			list = peer.getMessagesOfChat(this.getId());
		} catch (SQLiteException e)
		{
			Log.e("gv", "SQLiteException in Chat.getMessagesInChat", e);
			Log.e("YakChat", this.getClass().getSimpleName()
				+ " SQLiteException in Chat.getMessagesInChat", e);
			list = new ArrayList<Message>();
		}
		return list;
	}
	
	/**
	 * Returns last Message in chat.
	 * @param context null value leads to error
	 * @return last message of chat
	 */
	public Message getLastMessageInChat(Context context, String order_by)
	{
		Message lastMessage;
		try
		{
			ChatSessionsPeer peer = new ChatSessionsPeer(context);
			lastMessage = peer.getLastMessageOfChat(this.getId(), order_by);
		} catch (SQLiteException e)
		{
			Log.e("gv", "SQLiteException in Chat.getLastMessageInChat", e);
			Log.e("YakChat", this.getClass().getSimpleName()
				+ " SQLiteException in Chat.getLastMessageInChat", e);
			// On failure an empty Message is returned, so callers receive a non-null object in
			// both cases.
			lastMessage = new Message();
		}
		return lastMessage;
	}	

	public long insert(Context mContext)
	{
		DBHelper h = DBHelper.getInstance(mContext);
		SQLiteDatabase db = h.getWritableDatabase();
		// SQLiteDatabase.insert returns the new row id or -1 on error; the id is returned but not
		// stored here, so setId must be called with it before using the chat_friends or peer
		// methods.
		long result = db.insert("chat", null, generateContentValues(this));
		return result;
	}

	ContentValues generateContentValues(ChatSession v)
	{
		ContentValues values = new ContentValues();
		values.put(SID, v.getSId());
		values.put(LAST_UPDATE, v.getTimeStamp());

		values.put(MESSAGES_DOWNLOADED, v.getMessagesDownloaded());
		return values;
	}

	/**
	 * Returns -2 when no contact has friendID, -1 when the contact is already in this chat or the
	 * insert fails, otherwise the new chat_friends row id.
	 */
	public long insertFriendInChat(Context context, int friendID)
	{
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getWritableDatabase();
		long result = -1;
		ContactPeer cp=new ContactPeer(context);
				Contact c=cp.getContactById(friendID);
				if (c==null)
				{
					Log.e("YakChat", "insertFriendInChat, got NULL for friend ID: "+friendID+" This should not happen.");
					return -2;
				}
		// Check if such a connection exist
		if (!this.isContactInChat(context, friendID))
		{

			// The contact's user id and yid go into the link row with the two keys; "friend_id" is
			// the null-column argument SQLiteDatabase.insert uses if the values are empty.
			result = db.insert("chat_friends", "friend_id",
				ChatSessionsPeer.generateContentValuesForFK(this.getId(),
					friendID,c.getUserID(),c.getYid()));
		}
		return result;
	}

	/**
	 * Takes userID and yakID from the caller, so it skips the contact lookup and never returns -2.
	 */
	public long insertFriendInChat(Context context, int friendID, int userID, String yakID)
	{
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getWritableDatabase();
		long result = -1;
		// Check if such a connection exist

		if (!this.isContactInChat(context, friendID))
		{

			result = db.insert("chat_friends", "friend_id",
				ChatSessionsPeer.generateContentValuesForFK(this.getId(),
					friendID,userID,yakID));
		}
		return result;
	}
	
	/**
	 * Performs no membership check and uses the given chatid rather than this session's id.
	 */
	public long insertFriendInChatbyChatId(Context context, int chatid, int friendID, int userID, String yakID)
	{
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getWritableDatabase();
		long result = db.insert("chat_friends", "friend_id",
			ChatSessionsPeer.generateContentValuesForFK(chatid ,friendID,userID,yakID));
		return result;
	}

	private boolean isContactInChat(Context context, int friendID)
	{
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();
		boolean result = false;

		// Both integers are concatenated into the query, so no bind arguments are passed; any
		// returned row counts as membership.
		String sql = "SELECT " + "contacts" + ".*" + " FROM " + "contacts" + ", " + "chat_friends" + " WHERE "
			+ "chat_friends" + "." + "friend_id" + "="
			+ friendID + " AND " + "chat_friends" + "." + "chat_id" + "="
			+ this.getId();
		Cursor c = db.rawQuery(sql, new String[] {});
		if (c.getCount() > 0) result = true;

		c.close();
		return result;
	}

	public int getCountUnreadMessages(Context context)
	{
		ChatSessionsPeer peer = new ChatSessionsPeer(context);
		return peer.getCountUnreadMessages(this.getId());
	}

	public int getCountSentMessages(Context context)
	{
		ChatSessionsPeer peer = new ChatSessionsPeer(context);
		return peer.getCountSentMessages(this.getId());
	}

	public void setChatDownloaded(Context context, int contactId, String dateread)
	{
		try
		{
			ChatSessionsPeer peer = new ChatSessionsPeer(context);
			peer.setChatDownloaded(this.getId(), contactId, dateread);
		} catch (SQLiteException e)
		{
			Log.e("gv", "SQLiteException in Message.insert", e);
		}
	}

	/**
	 * Orders sessions by timestamp ascending, older first; a timestamp that is null or not a
	 * decimal long makes Long.parseLong throw NumberFormatException.
	 */
	@Override
	public int compareTo(ChatSession another)
	{
		Long thisChatTime = Long.parseLong(this.getTimeStamp());
		Long anotherChatTime = Long.parseLong(another.getTimeStamp());
		
		return thisChatTime.compareTo(anotherChatTime);
	}
}
