package com.lordetra.android.yakchat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lordetra.android.yakchat.entity.Message;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;

import java.util.ArrayList;

/**************************************************************************************************
 * These are the database routines that will be invoked from an {@link android.app.Activity} or
 * {@link android.app.Service} in order to get and save {@link com.lordetra.android.yakchat.entity.Message}
 *
 */

public class MessagePeer {
    private Context context;

    public static final String MAX_COUNT_MESSAGE = "600";
    public static final String TABLE_NAME            = "message";
    public static final String ID                    = "_id";
    public static final String TEXT                  = "text";
    public static final String TIMESTAMP             = "timestamp";
    public static final String CHAT_ID               = "chat_id";
    public static final String SENDER_YID            = "sender_yid";
    public static final String TYPE                  = "type";
    public static final String ISREAD                = "isread";
    public static final String ISSEND                = "issend";
    public static final String ISRECEIPT             = "isreceipt";
    public static final String ISBROKEN              = "isbroken";

    private DBHelper hloc;
    private SQLiteDatabase dbloc;

    /************************************************
     * Mode: public
     * This is the constructor for this class
     * @param context the {@link Context} to use
     ***********************************************/
	public MessagePeer(Context context) {
        super();
		this.context = context;
	}

	////////////////////////////////////////////////
    // Internal helper methods
	////////////////////////////////////////////////

    /************************************************
     * Mode: package
     * Build a {@link Message} from the current row
     * @param cur the {@link android.database.Cursor} to use
     ***********************************************/
	static Message populate(Cursor cur) {
		Message v = new Message();
		v.setId(                    cur.getInt(0) );
		v.setText(                  cur.getString(1) );
		v.setTimestamp(             cur.getString(2) );
		v.setChatId(                cur.getInt(3));
		v.setSenderYid(             cur.getString(4) );
		v.setType(             		cur.getInt(5) );
        v.setIsread(                cur.getInt(6) );
        v.setIssend(        		cur.getInt(7) );
        v.setIsreceipt(             cur.getInt(8) );
        v.setIsbroken(              cur.getInt(9) );

		return v;
	}

    /************************************************
     * Mode: public
     * Retrieve the first {@link Message} of a chat from the database
     * Only retrieves message model object, not the
     * associated ones.
     * @param id the chat ID to look up
     * @return {@link com.lordetra.android.yakchat.entity.Message} the Message model object
     ***********************************************/
	public Message getMessageById(int id) {
		Message message = null;

		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, 
								CHAT_ID + "=?", new String[] {String.valueOf(id)}, 
								null, null, null);

		if ( c.moveToNext() )
			message = populate(c);

		c.close();

		return message;
	}

    /************************************************
     * Mode: public
     * Retrieve a {@link Message} from the database
     * Only retrieves message model object, not the
     * associated ones.
     * @param id the ID of the row to retrieve
     * @return {@link com.lordetra.android.yakchat.entity.Message} the Message model object
     ***********************************************/
    public Message getMessageByMessageId(int id) {
        Message message = null;

        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null,
                ID + "=?", new String[] {String.valueOf(id)},
                null, null, null);

        if ( c.moveToNext() )
            message = populate(c);

        c.close();

        return message;
    }

    /************************************************
     * Mode: public
     * Retrieve the {@link Message} with the latest
     * timestamp in a chat
     * @param chat_id the chat to look in
     * @return {@link com.lordetra.android.yakchat.entity.Message} the last Message
     ***********************************************/
    public Message getLastMessage(int chat_id) {
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();

        // This is an aggregate query. SQLite fills the other bare columns from the row holding the
        // MAX timestamp. The MAX(timestamp) value itself lands in position 2, where populate
        // expects timestamp.
        String q = "SELECT _id, text, MAX(timestamp), chat_id, sender_yid, type, isread, issend, isreceipt, isbroken" +
                " FROM " +
                MessagePeer.TABLE_NAME +
                " WHERE "+
                MessagePeer.CHAT_ID + "=" + String.valueOf(chat_id) + ";";
        Cursor c = db.rawQuery(q, null);

        // An aggregate always returns one row. For a chat with no messages, that row is all nulls,
        // and populate gets null strings and zero ints.
        c.moveToFirst();
        Message message = populate(c);
        c.close();
        return message;
    }

    public Message getFirstMessage(int chat_id) {
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();

        // The subquery casts timestamps to a number, so the minimum is numeric: "9" sorts before
        // "10", which a text comparison would reverse. Several messages sharing the minimum all
        // match, and only the first is used.
        String q = "SELECT _id, text,timestamp,chat_id, sender_yid, type, isread, issend, isreceipt, isbroken" +
                " FROM " +
                MessagePeer.TABLE_NAME +
                " WHERE "+
                MessagePeer.CHAT_ID + "=" + String.valueOf(chat_id) +
                " AND "+
                MessagePeer.TIMESTAMP+ "= " +
                "(SELECT MIN(CAST("+TIMESTAMP+" AS LONG)) FROM "+
                TABLE_NAME+  " WHERE " + CHAT_ID + "=" + String.valueOf(chat_id)+")"+ ";";

        Cursor c = db.rawQuery(q, null);

        // This returns no row when nothing matches, so the chat must have at least one message
        // before this is called.
        c.moveToFirst();
        Message message = populate(c);
        c.close();
        return message;
    }

    /************************************************
     * Mode: public
     * Retrieve a Cursor pointing to all {@link com.lordetra.android.yakchat.entity.Message}
     * for a given Chat in time ASC order
     * Remember to close this cursor when done.
     * @param chatId the chat to fetch {@link com.lordetra.android.yakchat.entity.Message}s for
     * @return Cursor all Messages in the DB
     ***********************************************/
    public Cursor getMessagesByChatIdCursor(int chatId) {
        hloc = DBHelper.getInstance(context);
        dbloc = hloc.getReadableDatabase();
        // There are three OR branches, all limited to this chat. Types 0-3 always show. Types 5-8
        // show only once their media row has isdownloaded > 0. Messages sent by the current user
        // show regardless of type or download state. The LEFT JOIN keeps messages with no media
        // row, and for those media.isdownloaded is null. The extra isdownloaded column comes after
        // message.*, at position 10.
        String select = "SELECT message.*, media.isdownloaded FROM " +
                MessagePeer.TABLE_NAME+
                " LEFT JOIN media ON "+"media."+MediaPeer.MESSAGE_ID+"=" +
                MessagePeer.TABLE_NAME+"."+MessagePeer.ID+
                " " +
                " WHERE " +
                "(" +

                MessagePeer.TABLE_NAME+"." +
                MessagePeer.CHAT_ID + " = " + chatId+" AND " +
                MessagePeer.TABLE_NAME+"." +
                MessagePeer.TYPE+ " IN (0,1,2,3)" +
                ") OR ( " +
                MessagePeer.TABLE_NAME+"." +
                MessagePeer.CHAT_ID + " = " + chatId+" AND " +
                MessagePeer.TABLE_NAME+"." +
                MessagePeer.TYPE+ " IN (5,6,7,8) AND "+
                "media"+"."+MediaPeer.ISDOWNLOADED+">0)"+
                "OR (" +
                MessagePeer.TABLE_NAME+"." +
                MessagePeer.CHAT_ID + " = " + chatId +" AND LOWER("+
                MessagePeer.TABLE_NAME+"." +
                MessagePeer.SENDER_YID + ") = LOWER(?))"+
                " ORDER BY " +
                MessagePeer.TIMESTAMP  +
                " ASC";

        // The sender comparison is case-insensitive through LOWER on both sides, with the user ID
        // bound as a parameter. The caller owns the returned cursor and must close it.
        Cursor c = dbloc.rawQuery(select, new String[] {String.valueOf(AuthenticationUtils.getUserId())});
        return c;
    }

    /************************************************
     * Mode: package
     * Create an appropriate {@link android.content.ContentValues}
     * we can use for create and update
     * @param v the {@link Message} to fill
     * return ContentValues the ContentValues for a Message
     ***********************************************/
    ContentValues generateContentValues(Message v) {

        ContentValues values = new ContentValues();

        // Text, timestamp and sender are trimmed, so none may be null. _id is left out, so insert
        // lets the database assign it and update keeps the existing key.
        values.put( TEXT,       v.getText().trim()  );
        values.put( TIMESTAMP,  v.getTimestamp().trim());
        values.put( CHAT_ID,    v.getChatId());
        values.put( SENDER_YID, v.getSenderYid().trim());
        values.put( TYPE,       v.getType());
        values.put( ISREAD,     v.getIsread());
        values.put( ISSEND,     v.getIssend());
        values.put( ISRECEIPT,  v.getIsreceipt());
        values.put( ISBROKEN,   v.getIsbroken());
        Log.d("YakChat", "Created a message :"+v.getText()+
                ":"+v.getChatId()+
                ":"+v.getSenderYid()+
                ":"+v.getType()+
                ":"+v.getIsread());

        return values;

    }
    /**
     * Unlike generateContentValues, this also writes _id. The updated row keeps v.getId() because
     * the WHERE matches the same value.
     */
    ContentValues generateContentValuesForFirstMessage(Message v) {

        ContentValues values = new ContentValues();

        values.put( ID,         v.getId());
        values.put( TEXT,       v.getText().trim()  );
        values.put( TIMESTAMP,  v.getTimestamp().trim());
        values.put( CHAT_ID,    v.getChatId());
        values.put( SENDER_YID, v.getSenderYid().trim());
        values.put( TYPE,       v.getType());
        values.put( ISREAD,     v.getIsread());
        values.put( ISSEND,     v.getIssend());
        values.put( ISRECEIPT,  v.getIsreceipt());
        values.put( ISBROKEN,   v.getIsbroken());

        return values;

    }

    /************************************************
     * Mode: public
     * Insert a {@link Message} into the database
     * @param v the {@link Message} just into the db
     * @return int Primary key of the new row
     ***********************************************/
	public int insert(Message v) {
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getWritableDatabase();
        Log.d("YakChat","ABOUT TO INSERT A NEW MESSAGE INTO MESSAGE TABLE");
		long result = db.insert(TABLE_NAME, null, generateContentValues(v));
        Log.d("YakChat","GOT: "+result);
		// The row ID is narrowed to int through a string. An ID beyond the int range throws
		// NumberFormatException, and a failed insert returns -1.
		return Integer.valueOf(String.valueOf(result));
	}

    /************************************************
     * Mode: public
     * Update a {@link Message} into the database
     * @param v the {@link Message} just into the db
     * @return long Number of rows updated
     ***********************************************/
	public long update(Message v) {
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getWritableDatabase();
		long result = db.update(TABLE_NAME, generateContentValues(v), 
				ID + "=?", new String[] {String.valueOf(v.getId())});
		return result;
	}

    public long updateFirstMessage(Message v) {
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getWritableDatabase();
        long result = db.update(TABLE_NAME, generateContentValuesForFirstMessage(v),
                ID + "=?", new String[] {String.valueOf(v.getId())});
        return result;
    }


    /************************************************
     * Mode: public
     * Delete a {@link Message} from the database
     * @param messageId the ID of the {@link Message} to delete
     * @return int Number of rows deleted
     ***********************************************/
	public int delete(int messageId) {
		DBHelper h = DBHelper.getInstance(context);
		SQLiteDatabase db = h.getWritableDatabase();
		int result = db.delete(TABLE_NAME, ID + "=?", new String[] {String.valueOf(messageId)});
		return result;
	}

    public void deleteMessages(ArrayList<String> messageIds)
    {
        for (String message_id:messageIds)
        {
            this.delete(Integer.valueOf(message_id));
        }
    }

    /************************************************
     * Mode: public
     * Mark all {@link Message}s of a
     * {@link com.lordetra.android.yakchat.entity.Chat} as read
     * @param ChatId the ID of the {@link com.lordetra.android.yakchat.entity.Chat} to mark as read
     ***********************************************/
    public void setReadToChatMessages(int ChatId) {
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getWritableDatabase();

        // Every message of the chat is marked read, including ones already read. ChatId is
        // concatenated as an int.
        db.execSQL("UPDATE "+TABLE_NAME+" SET "+ISREAD+"=1 WHERE "+CHAT_ID+"="+ChatId);
    }

    public int getCountUnreadMessages() {
        int countUnreadMessages = 0;
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
        String sql = "SELECT COUNT(*) AS cnt FROM "+TABLE_NAME+" WHERE "+MessagePeer.TABLE_NAME+"."+ISREAD+"=0";
        Cursor c = db.rawQuery(sql, new String[]{});
        // COUNT(*) returns exactly one row, so the loop assigns once. The result stays 0 only if
        // the query yields nothing.
        while ( c.moveToNext() ) {
            countUnreadMessages = c.getInt(0);
        }
        c.close();
        return countUnreadMessages;
    }

    public int getCountMessages(int chatId)
    {
        int countUnreadMessages = 0;
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
        String sql = "SELECT COUNT(*) AS cnt FROM "+MessagePeer.TABLE_NAME+" WHERE " +
                MessagePeer.TABLE_NAME+"."+MessagePeer.CHAT_ID+"="+chatId;
        Cursor c = db.rawQuery(sql, new String[]{});
        while ( c.moveToNext() ) {
            countUnreadMessages = c.getInt(0);
        }
        c.close();
        return countUnreadMessages;
    }

    public int getCountUnreadMessagesInChat(int chatId)
    {
        int countUnreadMessages = 0;
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
        String sql = "SELECT COUNT(*) AS cnt FROM "+MessagePeer.TABLE_NAME+" WHERE " +
                MessagePeer.TABLE_NAME+"."+ISREAD+"=0 AND "+
                MessagePeer.TABLE_NAME+"."+MessagePeer.CHAT_ID+"="+chatId;
        Cursor c = db.rawQuery(sql, new String[]{});
        while ( c.moveToNext() ) {
            countUnreadMessages = c.getInt(0);
        }
        c.close();
        return countUnreadMessages;
    }

    /**
     * This does nothing, so cursors from getMessagesByChatIdCursor must be closed by the caller.
     */
    public void closeConnection(Cursor c) {
    }
}
