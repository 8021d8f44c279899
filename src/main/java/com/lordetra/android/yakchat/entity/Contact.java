/*
 * Holds one contact's fields as stored in the contacts table, whose column names are the public
 * constants, and persists itself through ContactPeer. The insert, update and delete methods each
 * build a new peer, log any SQLiteException and report failure through their return value instead
 * of throwing. The online, typing and current chat fields start as false, false and empty and
 * change only through their setters.
 */
package com.lordetra.android.yakchat.entity;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.utils.TextUtils;

public class Contact
{
	public final static String ID = "_id";
	public final static String YID = "yid";
	public final static String NAME = "name";
	public final static String STATUS = "status";
	public final static String LASTLOGIN = "lastLogin";
	public final static String PROFILE_PIC = "profilePic";
	public final static String STATUS_TEXT = "statusText";
	public final static String BLOCKED = "blocked";
	public final static String USERID = "userID";
	public final static String DELETED = "isdeleted";
	public final static String AUTOSYNC = "autoSync";
	public final static String CURRENT_CHATID = "current_chatid";
	public final static String ONLINE = "online";
	public final static String TYPING = "typing";

	/**
	 * Database row id; 0 until setId is called.
	 */
	private int _id;

	private String yid= "";
	private String name = "";
	private String lastLogin = "";
	private String profilePic = "";
	private String statusText = "";
	private String status = "1"; // 1 active, 2 blocked, S themselves
	/**
	 * Blocked flag kept as a string, "N" by default.
	 */
	private String blocked = "N";
	private int deleted = 0;
	/**
	 * Defaults to 1 and is not set by the long constructor.
	 */
	private int autoSync=1;
	private String currentChatID = "";

	private int userID = 0;
	private boolean online=false;
	private boolean typing=false;

	public Contact()
	{}

	public Contact(
		String contactName,
		String yakID,
		String lastLogin,

		String profilePic,
		String statusText,
		String status,
		String blocked,
		int deleted,
		String userID)
	{
		this.yid= yakID;
		this.name = contactName;
		this.lastLogin = lastLogin;

		this.profilePic = profilePic;
		this.statusText = statusText;
		this.status = status;
		this.setBlocked(blocked);
		this.setDeleted(deleted);
		// userID arrives as a string and is converted by TextUtils.toInteger before being stored
		// as an int.
		this.userID = TextUtils.toInteger(userID);
		this.online=false;
		this.typing=false;
		this.currentChatID="";
		

	}

	public boolean getOnline()
	{
		return this.online;
	}

	public void setOnline(Boolean val)
	{
		this.online=val;
	}
	
	public boolean getTyping()
	{
		return this.typing;
	}

	public void setTyping(Boolean val)
	{
		this.typing=val;
	}	
	
	public int getUserID()
	{
		return userID;
	}

	public void setUserID(int userID)
	{
		this.userID = userID;
	}

	public String getCurrentChatID()
	{
		return currentChatID;
	}

	public void setCurrentChatID(String chatID)
	{
		this.currentChatID = chatID;
	}
	
	

	/**
	 * @return Id of contact
	 */
	public int getId()
	{
		return (_id);
	}

	public void setId(int _id)
	{
		 this._id = _id;
	}

	public String getYid()
	{
		return yid;
	}

	public void setYid(String yid)
	{
		this.yid = yid;
	}	
	
	/**
	 * @return Name of contact.
	 */
	public String getName()
	{
		return (name);
	}
	
	public void setName(String name)
	{

		this.name = name;
	}	

	/**
	 * Return status.
	 * @return field value
	 */
	public String getStatus()
	{
		return (status);
	}
	
	public void setStatus(String status)
	{

		this.status = status;
	}		

	/**
	 * These three setters write the codes listed beside the status field: "1", "2" and "S".
	 */
	public void setStatusActive()
	{
		this.status = "1";
	}

	public void setStatusBlocked()
	{
		this.status = "2";
	}

	public void setStatusThemselves()
	{
		this.status = "S";
	}

	public String getLastLogin()
	{
		return (lastLogin);
	}
	
	public void setLastLogin(String lastLogin)
	{
		this.lastLogin = lastLogin;
	}	

	public String getProfilePic()
	{
		return (profilePic);
	}

	public void setProfileImage(String profilePic)
	{
		this.profilePic = profilePic;
	}

	public String getStatusText()
	{
		return (statusText);
	}

	public void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}

	@Override
	public boolean equals(Object o)
	{
		// Compares id, yid, name, status, lastLogin and statusText; profilePic, blocked, deleted,
		// userID, autoSync and the online state are ignored, and a null field on the other contact
		// throws NullPointerException.
		return (o instanceof Contact)
			&& (((Contact) o).getId() == _id)
			&& (((Contact) o).getYid().equals(yid))
			&& (((Contact) o).getName().equals(name))
			&& (((Contact) o).getStatus().equals(status))
			&& (((Contact) o).getLastLogin().equals(lastLogin))
			&& (((Contact) o).getStatusText().equals(statusText));
	}

	/**
	 * Insert this {@link Contact} to DB.
	 * @param context
	 */
	public long insert(Context context)
	{
		// Stays -1 if ContactPeer throws SQLiteException, so callers can tell a failed insert from
		// a row id.
		long id=-1;
		try
		{
			ContactPeer fp = new ContactPeer(context);
			id = fp.insert(this);

		} catch (SQLiteException e)
		{
			Log.e("gv", "SQLiteException in Contact.insert", e);
		}
		return id;			
	}
	
	/**
	 * Update this {@link Contact} to DB.
	 * @param context
	 * @return <b>true</b> if this process finished successfully<br><b>false</b> otherwise
	 */
	public boolean update(Context context)
	{
		boolean result = false;
		try
		{
			ContactPeer fp = new ContactPeer(context);
			long count = fp.update(this);
			// True only when the peer's count is non-zero, so an update that touches no row
			// returns false.
			if(count != 0 ) result = true;
		} catch (SQLiteException e)
		{
			Log.e("gv", "SQLiteException in Contact.update", e);
		}
		return result;			
	}	
	
	public boolean delete(Context context)
	{
		boolean result = false;
		try
		{
			ContactPeer fp = new ContactPeer(context);
			// The peer's result is not examined, so true is returned whenever no SQLiteException
			// is thrown.
			fp.delete(this);
			result = true;
		} catch (SQLiteException e)
		{
			Log.e("gv", "SQLiteException in Contact.update", e);
		}
		return result;			
	}

	public void setBlocked(String blocked)
	{
		this.blocked = blocked;
	}

	public String getBlocked()
	{
		return blocked;
	}

	public void setDeleted(int deleted)
	{
		this.deleted = deleted;
	}

	public int getDeleted()
	{
		return deleted;
	}
	public void setAutoSync(int autoSync)
	{
		this.autoSync = autoSync;
	}

	public int getAutoSync()
	{
		return autoSync;
	}
}
