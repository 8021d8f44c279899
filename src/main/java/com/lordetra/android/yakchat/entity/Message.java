package com.lordetra.android.yakchat.entity;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lordetra.android.yakchat.db.MediaPeer;
import com.lordetra.android.yakchat.db.MessagePeer;

/**
 * Class Message is entity used as message object
 * 
 */
public class Message {
    /**
     * The field text and timestamp start as empty strings, while sender_yid starts as null.
     */
    private int _id;

    private String text = "";

    private String timestamp = "";

    private int chat_id;

    private String sender_yid;

    private int type;

    private int isread;
    
    private int issend;

    private int isreceipt;

    private int isbroken;

    /**
     * Class constructor
     * 
     */
    public Message() {
    }

    /**
     * Class constructor
     * 
     * @param int
     *            _id
     * @param String
     *            text
     * @param String
     *            timestamp
     * @param int
     *            chat_id
     * @param String
     *            sender_yid
     * @param int
     *            type
     * @param int
     *            isread
     * @param int
     *            issend
     */
    public Message(int _id, String text, String timestamp, int chat_id, String sender_yid, int type, int isread, int issend) {
        this._id = _id;
        this.text = text;
        this.timestamp = timestamp;
        this.chat_id = chat_id;
        this.sender_yid = sender_yid;
        this.type = type;
        this.isread = isread;
        this.issend = issend;
    }

    /**
     * Class constructor
     * 
     * @param int
     *            _id
     * @param String
     *            text
     * @param String
     *            timestamp
     * @param int
     *            chat_id
     * @param String
     *            sender_yid
     * @param int
     *            type
     * @param int
     *            isread
     * @param int
     *            issend
     * @param int
     *            isreceipt
     * @param int
     *            isbroken
     */
    public Message(int _id, String text, String timestamp, int chat_id, String sender_yid, int type, int isread, int issend, int isreceipt, int isbroken) {
        // Same as the shorter constructor, but it also sets the receipt and broken flags, which
        // otherwise stay 0.
        this._id = _id;
        this.text = text;
        this.timestamp = timestamp;
        this.chat_id = chat_id;
        this.sender_yid = sender_yid;
        this.type = type;
        this.isread = isread;
        this.issend = issend;
        this.isreceipt = isreceipt;
        this.isbroken = isbroken;
    }

    /**
     * Getter for issend flag
     * 
     * @return issend
     */
    public int getIssend() {
        return issend;
    }

    /**
     * Setter for issend flag
     * 
     * @param issend
     */
    public void setIssend(int issend) {
        this.issend = issend;
    }

    /**
     * Getter for isbroken flag
     * 
     * @return isbroken
     */
    public int getIsbroken() {
        return isbroken;
    }

    /**
     * Setter for isbroken flag
     * 
     * @param isbroken
     */
    public void setIsbroken(int isbroken) {
        this.isbroken = isbroken;
    }

    /**
     * Getter for id
     * 
     * @return int id
     */
    public int getId() {
        return _id;
    }

    /**
     * Setter for id
     * 
     * @param _id
     */
    public void setId(int _id) {
        this._id = _id;
    }

    /**
     * Getter for text
     * 
     * @return String text
     */
    public String getText() {
        return text;
    }

    /**
     * Setter for text
     * 
     * @param text
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Getter for timestamp
     * 
     * @return String timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Setter for timestamp
     * 
     * @param timestamp
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Getter for chat_id
     * 
     * @return int chat_id
     */
    public int getChatId() {
        return chat_id;
    }

    /**
     * Setter for chat_id
     * 
     * @param chat_id
     */
    public void setChatId(int chat_id) {
        this.chat_id = chat_id;
    }

    /**
     * Getter for sender_yid
     * 
     * @return String sender_yid
     */
    public String getSenderYid() {
        return sender_yid;
    }

    /**
     * Setter for sender_yid
     * 
     * @param sender_yid
     */
    public void setSenderYid(String sender_yid) {
        this.sender_yid = sender_yid;
    }

    /**
     * Getter for type
     * 
     * @return int type
     */
    public int getType() {
        return type;
    }

    /**
     * Setter for type
     * 
     * @param type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Getter for isread
     * 
     * @return int isread
     */
    public int getIsread() {
        return isread;
    }

    /**
     * Setter for isread
     * 
     * @param isread
     */
    public void setIsread(int isread) {
        this.isread = isread;
    }

    /**
     * Compares this instance with specified value and
     * checks if specified instance is the equivalent to this one
     * 
     * @param Object o
     * @return boolean
     */
    public boolean equals(Object o)  {
        // Compares id, text, timestamp, chat, sender, type and read flag only; issend, isreceipt
        // and isbroken are ignored. No hashCode override goes with this.
        if(o instanceof Message) {
            if(((Message)o).getId() != _id) return false;
            // The other message's text and timestamp must be non-null, or this throws
            // NullPointerException.
            if(! ((Message)o).getText().equals(text)) return false;
            if(! ((Message)o).getTimestamp().equals(timestamp)) return false;
            if(((Message)o).getChatId() != chat_id) return false;
            if(((Message)o).getSenderYid() == null ? sender_yid != null : ! ((Message)o).getSenderYid().equals(sender_yid)) return false;
            if(((Message)o).getType() != type) return false;
            if(((Message)o).getIsread() != isread) return false;

            return true;
        }

        return false;
    }

    /**
     * DML method used for adding message
     * 
     * @param Context context 
     * @return long
     */
    public long insert(Context context) {
        // Stays -1 when the peer throws SQLiteException, so callers can tell a failed insert from
        // a stored one.
        long insertId = -1;

        try {
            MessagePeer messageP = new MessagePeer(context);

            int mId = messageP.insert(this);

            // The generated row id is copied back so that later update calls on this object
            // address the new row.
            setId(mId);

            insertId = mId;
        } catch(SQLiteException ex) {
            Log.e("gv", "SQLiteException in Message.insert", ex);
        }

        return insertId;
    }

    /**
     * DML method used for updating first message for a specified chat
     * 
     * @param Context context
     * @return long
     */
    public long updateFirstMessage(Context context) {
        long success = -1;

        try {
            MessagePeer messageP = new MessagePeer(context);

            //Need to delete media with the first message.  Otherwise the media will become orphaned in the media table.
            MediaPeer mediaP = new MediaPeer(context);

            // Assumes the chat already has a first message; the result is dereferenced with no
            // null check.
            Message firstMessage = messageP.getFirstMessage(getChatId());

            // Media is removed before the message row is overwritten, while its message id still
            // points at it.
            Media firstMessageMedia = mediaP.getMediaByMessageId(firstMessage.getId());

            if(firstMessageMedia != null) {
                if(mediaP.mediaExists(firstMessageMedia.getId())) {
                    mediaP.delete(firstMessageMedia.getId());
                }
            }

            // Takes over the first message's id so that updateFirstMessage writes onto that
            // existing row.
            setId(firstMessage.getId());

            // The peer result is narrowed to int and then stored as this object's id; -1 remains
            // if an exception is thrown.
            success = (int) messageP.updateFirstMessage(this);

            setId((int) success);
        } catch(SQLiteException ex) {
            Log.e("gv", "SQLiteException in Message.update", ex);
        }

        return success;
    }

    /**
     * Updates message in database using messagePeer 
     * 
     * @param Context context
     * @return boolean isUpdated
     */
    public boolean update(Context context) {
        boolean isUpdated = false;

        try {
            MessagePeer messageP = new MessagePeer(context);

            // A nonzero peer result counts as updated; zero, or a caught SQLiteException, yields
            // false.
            if(messageP.update(this) != 0) {
                isUpdated = true;
            }
        } catch(SQLiteException ex) {
            Log.e("gv", "SQLiteException in Message.update", ex);
        }

        return isUpdated;
    }

    /**
     * Getter for isreceipt
     * 
     * @return int isreceipt
     */
    public int getIsreceipt() {
        return isreceipt;
    }

    /**
     * Setter for isreceipt
     * 
     * @param isreceipt
     */
    public void setIsreceipt(int isreceipt) {
        this.isreceipt = isreceipt;
    }
}
