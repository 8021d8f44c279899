package com.lordetra.android.yakchat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.entity.Message;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ChatSessionsPeer {
	public final static String TABLE_NAME = "chat";
	public final static String FK_TABLE_NAME = "chat_friends";
	public final static String FK_CHAT_ID = "chat_id";
	public final static String FK_FRIEND_ID = "friend_id";
	public final static String FK_YID = "yid";
	public final static String FK_USERID = "userID";
 	
	public final static String FK_DOWNLOADED_TABLE_NAME = "downloaded_chat_contact";
	public final static String FK_DOWNLOADED_CHAT_ID = "chat_id";
	public final static String FK_DOWNLOADED_CONTACT_ID = "contact_id";
	public final static String FK_DOWNLOADED_DATEREAD = "dateread";
	
	public final static String FK_DOWNLOADED_MESSAGES_TABLE_NAME = "message"; 

	private Context context;
	private DBHelper hloc;
	private SQLiteDatabase dbloc;
	
	public ChatSessionsPeer(Context context) {
		this.context = context;
	}

	ChatSession populate(Cursor c) {
		ChatSession v = new ChatSession();
		v.setId(c.getInt(c.getColumnIndex("_id")));
		v.setSId(c.getString(c.getColumnIndex("sid")));
		v.setTimeStamp(c.getString(c.getColumnIndex("timestamp")));
		v.setMessagesDownloaded(c.getInt(c.getColumnIndex("messages_downloaded")));

		return v;
	}

	private ChatSession getFullyPopulatedChatSession(Cursor c){
		ChatSession v = new ChatSession();
		v.setId(c.getInt(c.getColumnIndex("_id")));
		v.setSId(c.getString(c.getColumnIndex("sid")));
		v.setTimeStamp(c.getString(c.getColumnIndex("timestamp")));
		v.setMessagesDownloaded(c.getInt(c.getColumnIndex("messages_downloaded")));
		// Runs one extra query per chat to load its participants; populate() skips this step.
		v.setParticipants(this.getFriendsOfChat(v.getId()));

		return v;
	}
	
	/**
	 * Метод найдет первый найденный чат по его идентификатору
	 * 
	 * @param SID
	 *            идентификатор чата в виде строки, для поиска
	 * @param chatId
	 *            идентификатор чата, если строка не задана
	 * 
	 * @return чат
	 */
	public ChatSession getChatById(String SID, int chatId) {
		ChatSession chat = null;
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();
		Cursor c;
		// Both branches match the _id column. When SID is given it is compared against _id, not
		// against the sid column, and chatId is ignored.
		if (SID != null) {
			c = db.query(ChatSessionsPeer.TABLE_NAME, null, "_id=?", new String[] { SID }, null, null, null);
		} else {
			c = db.query(ChatSessionsPeer.TABLE_NAME, null, "_id=?", new String[] { String.valueOf(chatId) }, null, null, null);
		}

		// Only the first row is used; the break stops the loop after one populate.
		while (c.moveToNext()) {
			chat = populate(c);
			break;
		}
		c.close();

		return chat;
	}
	
	/**
	 * Метод найдет последний найденный чат по его комплексному идентификатору
	 * 
	 * @param chatSID
	 *            Комплексный идентификатор чата, для поиска
	 * 
	 * @return чат
	 */
	public ChatSession getChatByName(String chatSID) {
		ChatSession chat = null;
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();
		Cursor c = db.query(ChatSessionsPeer.TABLE_NAME, null, "sid=?", new String[] { chatSID }, null, null, null);

		// Every matching row is read and the last one wins. Each row also loads its participants,
		// so duplicate sids cost one extra query each.
		while (c.moveToNext()) {
			chat = getFullyPopulatedChatSession(c);
		}
		c.close();

		return chat;
	}
	
	/**
	 * Метод найдет первый найденный чат по идентификатору друга, если в нём только один участник ( с одним другом)
	 * 
	 * @param aloneFriendID
	 *            Идентификатор друга
	 * 
	 * @return чат
	 */
	public ChatSession getChatByAloneFriendID(int aloneFriendID) {
		ChatSession chat = null;
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();
				
		String sql = 
			"SELECT chat.* " +
					"FROM chat, chat_friends " +
							"WHERE chat._id=chat_friends.chat_id "
								+ "AND chat_friends.friend_id="+ aloneFriendID;
			Cursor c = db.rawQuery(sql, new String[] {});
			Boolean mIsChatWithAloneFriend = false; // если нашли чат с одним агентом
			while (c.moveToNext()) {
				chat = populate(c);
				
				// чат найден
				// пытаемся проверить, сколько агентов в чате, что бы гарантировать один агент в чате
				String sqlCount = 
				"SELECT COUNT(chat_id) AS cnt " +
						"FROM chat_friends " +
							"WHERE chat_friends.chat_id="+ chat.getId();
				
				Cursor countCursor = db.rawQuery(sqlCount, new String[] {});
				
				int mCounter = 0;
				
				// если найден 
				if (countCursor.moveToNext()) {
					mCounter = countCursor.getInt(0);
					// если один агент
					if (mCounter == 1) {
						mIsChatWithAloneFriend = true;
						
						countCursor.close();
						
						break;
					}
				}
				
				countCursor.close();
				
			}
			// если не нашли чат с одним агентом
			if (!mIsChatWithAloneFriend) {
				chat = null;
			}
		
		c.close();

		return chat;
	}
	
	/**
	 * Метод найдет первый найденный чат по идентификаторам участников
	 * 
	 * @param friendsIds
	 *            массив идентификаторов друзей для поиска чата, в котором они находятся
	 * 
	 * @return чат
	 */
	public ChatSession getChatByFriendsIds(String[] friendsIds) {
		ChatSession chat = null;
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();
		
		int countIds = 0;
		// Builds one "?" per id, so three ids give "?,?,?". An empty array gives "IN ()", and the
		// ids are bound positionally from the same array. Only chats that hold every one of the
		// ids are kept.
		String sFriendsIds = "";
		for(String friend_id : friendsIds) {
			if(countIds > 0)
				sFriendsIds += ",";
				
			sFriendsIds += "?";
			countIds++;
		}
				
		String sql = 
			"SELECT chat.* " +
					"FROM chat, chat_friends " +
							"WHERE chat._id=chat_friends.chat_id "
								+ "AND chat_friends.friend_id IN ("+ sFriendsIds +") "
								+ "GROUP BY chat._id HAVING COUNT(*)=" + countIds;
		Cursor c = db.rawQuery(sql, friendsIds);
		Boolean mIsFoundChatWithNeededFriends = false;
		
		while (c.moveToNext()) {
			chat = populate(c);
			
			// чат найден
			// пытаемся проверить, сколько агентов в чате, что бы гарантировать необходимое количество агентов
			String sqlCount = 
					"SELECT COUNT(chat_id) AS cnt " +
							"FROM chat_friends " +
								"WHERE chat_friends.chat_id="+ chat.getId();
			
			Cursor countCursor = db.rawQuery(sqlCount, new String[] {});
			
			
			int mCounter = 0;
			
			// если найден 
			if (countCursor.moveToNext()) {
				mCounter = countCursor.getInt(0);
				
				// если найдено нужное количество участников в диалоге
				if (mCounter == friendsIds.length) {
					mIsFoundChatWithNeededFriends = true;
					
					countCursor.close();
					
					break;
				}
			}
			
			countCursor.close();
			
		}
		// если не нашли чат с нужными участниками
		if (!mIsFoundChatWithNeededFriends) {
			chat = null;
		}
		
		c.close();

		return chat;
	}
	
	/**
	 * Дозаполнение чата данными. Сейчас ничего не делает.
	 * 
	 * @param chat
	 *            чат для заполнения
	 */
	private void fillChatWithData(ChatSession chat ) {
	}
	
	/**
	 * Извлечение чата с базы по комплексному идентификатору.
	 * 
	 * @param chatCID
	 *            комплексный идентификатор сессии. Сервер определяет эту сессию.
	 * 
	 * @return чат
	 */
	public ChatSession getFullyPopulatedChatByCID(String chatCID) {
		ChatSession chat = getChatByName(chatCID);
		
		if (chat != null) {
			fillChatWithData(chat);
		}
		
		return chat;
	}
	
	public List<ChatSession> getAllChatSessions() {
		LinkedList<ChatSession> chats = new LinkedList<ChatSession>();
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();
		Cursor c = db.query(ChatSessionsPeer.TABLE_NAME, null, null, new String[] {}, null, null, null);
				

		while (c.moveToNext()) {
			ChatSession v = getFullyPopulatedChatSession(c);			
			chats.add(v);
		}
		c.close();

		return chats;
	}
	
	public ArrayList<ChatSession> getAllChatSessionsArray() {
		ArrayList<ChatSession> chats = new ArrayList<ChatSession>();
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();

		// DISTINCT removes duplicate chats produced by the join with message, and chats with no
		// messages are left out entirely. Ordering by m.timestamp puts chats with newer messages
		// earlier, but which message timestamp SQLite uses for a collapsed row is not fixed by
		// this query.
		String sql = 
				"SELECT DISTINCT c.* FROM chat c, message m "
						+ "WHERE c._id = m.chat_id "
						+ "ORDER BY m.timestamp DESC";
		 
		 Cursor c = db.rawQuery(sql, new String[] {});
		 Log.v(" chatSessionDebug(ChatSessionPeer) ", "get Cursor: "+ c.toString());
			
		while (c.moveToNext()) {
			// Выводим только те диалоги, в которых находятся другие пользователи
			if(!getFriendsOfChat(c.getInt(c.getColumnIndex("_id"))).isEmpty()) {
				ChatSession v = getFullyPopulatedChatSession(c);			
				chats.add(v);
			}
		}
		c.close();

		return chats;
	}	
	
	/**
	 * Keeps the helper and database in fields. The returned cursor is not closed here, so the
	 * caller must close it.
	 */
	public Cursor getAllChatsCursor(){
		hloc = DBHelper.getInstance(context);
		dbloc = hloc.getReadableDatabase();
		// An empty projection array is passed here, unlike the null used elsewhere for "all
		// columns".
		Cursor c = dbloc.query(ChatSessionsPeer.TABLE_NAME, new String[] {}, null, new String[] {}, null, null, null);		
		
		return c;		
	}
	
	public ArrayList<Contact> getFriendsOfChat(int chatId) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();

		String sql = 
			"SELECT contacts.* " +
					"FROM contacts, chat_friends " +
							"WHERE contacts._id=chat_friends.friend_id "
								+ "AND chat_friends.chat_id="+ String.valueOf(chatId);

		Cursor c = db.rawQuery(sql, new String[] {});

		while (c.moveToNext()) {
			contacts.add(ContactPeer.populate(c));
		}
		c.close();

		return contacts;
	}
	
	
	
	public List<Message> getMessagesOfChat(int chatId) {
		LinkedList<Message> messages = new LinkedList<Message>();
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();

		String sql = 
				"SELECT message.* " +
						"FROM message " +
								"WHERE message.chat_id="+ chatId;
		
		Cursor c = db.rawQuery(sql, new String[] {});

		while (c.moveToNext()) {
			messages.add(MessagePeer.populate(c));
		}
		c.close();

		return messages;
	}

	/**
	 * Получить последнее сообщение в диалоге
	 * @param chatId
	 * @param order_by  - способ сортировки, DESC чтобы получить последнее
	 * @return собщение
	 */
	public Message getLastMessageOfChat(int chatId, String order_by) {
		Message message = null;
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();
				
		String sql = 
				"SELECT message.* " +
						"FROM message " +
								"WHERE message.chat_id="+ chatId
										+ " ORDER BY " + order_by;
		
		Cursor c = db.rawQuery(sql, new String[] {});

		while (c.moveToNext()) {
			message = MessagePeer.populate(c);
			break;
		}
		c.close();

		return message;
	}

	/**
	 * Without the id, "_id" is left out so the database can assign it on insert. update() passes
	 * true, which writes the same _id back.
	 */
	ContentValues generateContentValues(ChatSession v, boolean withId) {
		ContentValues values = new ContentValues();
		if (withId)
			values.put("_id", v.getId());
		values.put("sid", v.getSId());
		values.put("timestamp", v.getTimeStamp());		
		values.put("messages_downloaded", v.getMessagesDownloaded());
		
		return values;
	}
	
	public int insert(ChatSession v) {
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getWritableDatabase();
		long result = db.insert(ChatSessionsPeer.TABLE_NAME, null, generateContentValues(v, false));
		// Converts the long row id returned by insert. An insert failure gives -1, and an id
		// beyond the int range makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(String.valueOf(result));
	}

	public static ContentValues generateContentValuesForFK(int chatId, int friendId, int userID, String yakID) {		
		ContentValues values = new ContentValues();
		values.put(FK_CHAT_ID, chatId);
		values.put(FK_FRIEND_ID, friendId);
		values.put(FK_USERID, userID);
		values.put(FK_YID, yakID);
		
		return values;
	}

	public long update(ChatSession v) {
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getWritableDatabase();
		long result = db.update(ChatSessionsPeer.TABLE_NAME, generateContentValues(v, true), "_id=?", new String[] { String.valueOf(v.getId()) });		
		return result;
	}
	
	/**
	 * Обновление поля "покинуть диалог"
	 */
	public long updateLeaveStatus(ChatSession v,int status) {
		ContentValues values = new ContentValues();
		values.put("isleave", status);
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getWritableDatabase();
		long result = db.update(ChatSessionsPeer.TABLE_NAME, values, "_id=?", new String[] { String.valueOf(v.getId()) });	
		return result;
	}
		
	/**
	 * Вернуться во все покинутые диалоги
	 */
	public long rejoinAllChat() {
		ContentValues values = new ContentValues();
		values.put("isleave", 0);
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getWritableDatabase();
		// Only rows with isleave exactly 1 are reset to 0; other nonzero statuses stay as they
		// are. Returns the number of rows changed.
		long result = db.update(ChatSessionsPeer.TABLE_NAME, values, "isleave=1", null);	
		
		return result;
	}

	
	/**
	 * Находится ли в диалоге
	 */
	public int getLeaveStatus(ChatSession v) {
		int leaveStatus = 0;
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();

		String sql = "SELECT isleave FROM " + ChatSessionsPeer.TABLE_NAME
				+ " WHERE  _id=?";
				
		Cursor c = db.rawQuery(sql, new String[] {String.valueOf(v.getId())});
		
		//если нашли диалог
		while (c.moveToNext()) {
			leaveStatus = c.getInt(0);
		}
		c.close();
		
		return leaveStatus;
	}
	
	public int delete(int chatId) {
		// Deletes the participant links and the read receipts before the chat row itself, then the
		// messages last. Only the count of deleted message rows is returned, so a chat with no
		// messages reports 0 even when its chat row was removed.
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getWritableDatabase();
		
		db.delete(ChatSessionsPeer.FK_TABLE_NAME, FK_CHAT_ID +"=?", new String[] {String.valueOf(chatId)});
		db.delete(ChatSessionsPeer.FK_DOWNLOADED_TABLE_NAME, FK_DOWNLOADED_CHAT_ID +"=?", new String[] {String.valueOf(chatId)});
		
		db.delete(ChatSessionsPeer.TABLE_NAME, "_id=?", new String[] { String.valueOf(chatId) });
		
		
		return db.delete(ChatSessionsPeer.FK_DOWNLOADED_MESSAGES_TABLE_NAME, "chat_id=?", new String[] {String.valueOf(chatId)});

	}
	/**
	 * Удаление участника из диалога
	 * @param chatId ИД диалога
	 * @param friendId с кем диалог
	 * 
	 * @return количество удалённых записей
	 */
	public long deleteFriendInChat(String chatId, int friendId) {
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getWritableDatabase();		
		// chatId is bound as a string and compared with the chat_id column.
		long result = db.delete(ChatSessionsPeer.FK_TABLE_NAME, FK_CHAT_ID + "=? AND " + FK_FRIEND_ID + "=?", new String[] { chatId, String.valueOf(friendId) });
		
		return result;
	}

	/**
	 * Метод, который возвращает идентификатор чата по комплексному идентификатору.
	 * @param chatCID
	 * @return идентификатор чата по комплексному идентификатору
	 */
	public String getChatIdByCID(String chatCID) {
		
		ChatSession chat = getChatByName(chatCID);
		// getChatByName returns null when no chat has this sid, so getId() then throws
		// NullPointerException.
		int id=chat.getId();
		
		return String.valueOf(id).trim();
	}

	public boolean chatExists(int chatId) {
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();
		Cursor c = db.query(ChatSessionsPeer.TABLE_NAME, new String[] { "_id" }, "_id=?", new String[] { String.valueOf(chatId) }, null, null, null);
		boolean result = false;

		if (c.moveToNext()) {
			result = true;
		}
		c.close();
		
		return result;
	}
	

	public int getCountUnreadMessages() {
		
		int countUnreadMessages = 0;
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();

		// Counts unread messages across all chats that still exist; messages whose chat row is
		// gone are not joined and not counted.
		String sql = 
				"SELECT COUNT(*) AS cnt FROM message a, chat b "
				+" WHERE a.chat_id = b._id"
				+" AND a.isread=0";
		Cursor c = db.rawQuery(sql, new String[] {});

		while (c.moveToNext()) {
			countUnreadMessages = c.getInt(0);
		}
		c.close();

		return countUnreadMessages;
	}

	
	/**
	 * Получить количество не прочитанных сообщений в диалоге
	 * @param chatId - ИД диалога
	 * @return количество не прочитанных сообщений в диалоге
	 */
	public int getCountUnreadMessages(int chatId) {
		
		int countUnreadMessages = 0;
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();

		String sql = 
				"SELECT COUNT(*) AS cnt FROM message"
				+" WHERE message.chat_id="+ chatId
				+" AND message.isread=0";
		Cursor c = db.rawQuery(sql, new String[] {});

		while (c.moveToNext()) {
			countUnreadMessages = c.getInt(0);
		}
		c.close();

		return countUnreadMessages;
	}
	
	/**
	 * Получить количество отправленых сообщений в диалоге
	 * @param chatId - ИД диалога
	 * @return количество отправленых сообщений в диалоге
	 */
	public int getCountSentMessages(int chatId) {
		
		int countSentMessages = 0;
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();

		String sql = 
				"SELECT COUNT(*) AS cnt FROM message"
				+" WHERE message.sender_yid=?"+
				" AND chat_id="+ chatId;
		// Counts messages sent by the current user, identified by userYakId from the
		// authentication context.
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(AuthenticationUtils.getAuthenticationContext().userYakId) });

		while (c.moveToNext()) {
			countSentMessages = c.getInt(0);
		}
		c.close();

		return countSentMessages;
	}
	
	/**
	 * Сохранение даты прочтения чата контактом и отметка о загрузке сообщений чата
	 * @param chatID
	 * @param contactID
	 * @param dateread
	 */	
	public void setChatDownloaded(int chatID, int contactID, String dateread) {
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getWritableDatabase();		
		// chatID and contactID are concatenated into the SQL, while dateread is bound as a
		// parameter. Each call inserts a new receipt row and then sets messages_downloaded to 1
		// for the chat.
		db.execSQL("INSERT INTO " + FK_DOWNLOADED_TABLE_NAME + "(" + FK_DOWNLOADED_CHAT_ID + ", " + FK_DOWNLOADED_CONTACT_ID + ", " + FK_DOWNLOADED_DATEREAD + ") "
				+ "VALUES (" + chatID + ", " + contactID + ", ?)", new Object[] { dateread });
		
		//Добавляем признак получения сообщения
		db.execSQL("UPDATE " + ChatSessionsPeer.TABLE_NAME + " SET messages_downloaded=1 WHERE _id=" + chatID);	
	}
	
	/**
	 * Метод, который возвращает признак загрузки сообщений чата
	 */
	public int getMessageWasReaded(int sessionId) {
		// Returns 0 when the session id is not found.
		hloc = DBHelper.getInstance(context);
		dbloc = hloc.getReadableDatabase();
		int messageWasReaded = 0;

		String sql = "SELECT messages_downloaded FROM " + ChatSessionsPeer.TABLE_NAME
				+ " WHERE _id=" + sessionId;

		Cursor c = dbloc.rawQuery(sql, new String[] {});

		while (c.moveToNext()) {
			messageWasReaded = c.getInt(0);
		}
		c.close();

		return messageWasReaded;
	}
	
	/**
	 * The cursor stays open and must be closed by the caller. Since both r and c have their own
	 * columns, names such as _id can appear more than once in the result.
	 */
	public Cursor getReceiptsOfChat(int chatId){
		hloc = DBHelper.getInstance(context);
		dbloc = hloc.getReadableDatabase();
		
		String sql = "SELECT r.*, c._id, c.name FROM " + FK_DOWNLOADED_TABLE_NAME + " r, contacts c "
				+ "WHERE r." + FK_DOWNLOADED_CONTACT_ID + " = c._id AND "+ FK_DOWNLOADED_CHAT_ID +"=" + chatId;
	
		Cursor c = dbloc.rawQuery(sql, new String[] {});

	
		return c;
	}
}
