/*
 * Reads and writes rows of the SQLite "contacts" table through the shared DBHelper instance,
 * converting each row to a Contact with populate and each Contact back to ContentValues with
 * generateContentValues. Single-row lookups open a readable database, take the first matching row
 * and close the cursor, while the cursor-returning methods leave the cursor open for the caller.
 * Deletion is soft: delete and unDelete flip the isdeleted flag and rewrite the whole row through
 * update, and most listings skip rows where "isdeleted IS NOT 1" fails. The create and synchronize
 * methods upsert by YakID, updating an existing row or inserting a new one, then re-read it so the
 * caller gets the stored row with its database-assigned _id.
 */
package com.lordetra.android.yakchat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lordetra.android.yakchat.api.CC_Record;
import com.lordetra.android.yakchat.api.CM_Record;
import com.lordetra.android.yakchat.api.CU_Record;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.entity.MultiAutoCompleteItem;
import com.lordetra.android.yakchat.utils.TextUtils;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ContactPeer {
	
    public static final String TABLE_NAME = "contacts";
	
	/**
	 * Set by the listing and cursor methods and overwritten on every call; the other methods use
	 * local handles instead.
	 */
	private DBHelper hloc;
	private SQLiteDatabase dbloc;
	private Context context;
	
	public ContactPeer(Context context) {
	    this.context = context;
	}
	
/**
 * Reads the cursor's current row by column name, so the caller must already have moved onto a row
 * and the query must include every column read here, which holds for full-row queries with a null
 * projection but not for the narrowed projections used by getSelectedFriendsCursor or
 * getFriendsCursorByNames.
 */
static Contact populate(Cursor cur) {
	
	Contact c = new Contact();
	
	c.setId(cur.getInt(cur.getColumnIndex("_id")));
	c.setYid(cur.getString(cur.getColumnIndex("yid")));
	c.setName(cur.getString(cur.getColumnIndex("name")));
	c.setStatus(cur.getString(cur.getColumnIndex("status")));
	c.setLastLogin(cur.getString(cur.getColumnIndex("lastLogin")));
	c.setProfileImage(cur.getString(cur.getColumnIndex("profilePic")));
	c.setStatusText(cur.getString(cur.getColumnIndex("statusText")));
	c.setBlocked(cur.getString(cur.getColumnIndex("blocked")));
	c.setDeleted(cur.getInt(cur.getColumnIndex("isdeleted")));
	c.setAutoSync(cur.getInt(cur.getColumnIndex("autoSync")));
	c.setUserID(cur.getInt(cur.getColumnIndex("userID")));

	// Online and typing are stored as integers; any positive value maps to true, zero or negative
	// to false.
	c.setOnline(cur.getInt(cur.getColumnIndex("online")) > 0);
	
	c.setTyping(cur.getInt(cur.getColumnIndex("typing")) > 0);
	
	c.setCurrentChatID(cur.getString(cur.getColumnIndex("current_chatid")));
	
	return c;

}

/**
 * The id is bound as its decimal string, for example 42 becomes "42"; returns null when no row
 * matches.
 */
public Contact getContactById(int id) {
	Contact contact = null;
	
	DBHelper h = DBHelper.getInstance(context);
	SQLiteDatabase db = h.getReadableDatabase();

    Cursor c = db.query(TABLE_NAME, null, "LOWER(_id)=?",
			new String[] { String.valueOf(id) }, null, null, null);
	
    if (c.moveToNext()) {
	    contact = populate(c);
	}
    
    c.close();
	
	return contact;
}

public Contact getContactByYID(String yid) {
	Contact contact = null;
	
	DBHelper h = DBHelper.getInstance(context);
	SQLiteDatabase db = h.getReadableDatabase();

    // Both the column and the argument are lowercased, so "Bob" and "bob" find the same row; a
    // null yid throws from toLowerCase, and when several rows match only the first is returned.
    Cursor c = db.query(TABLE_NAME, null, "LOWER(yid)=?",
			new String[] { yid.toLowerCase() }, null, null, null);
	
    if (c.moveToNext()) {
	    contact = populate(c);
	}
    
    c.close();
	
	return contact;
}

public Contact getContactByYIDNotDeleted(String yid) {
	Contact contact = null;
	
	DBHelper h = DBHelper.getInstance(context);
	SQLiteDatabase db = h.getReadableDatabase();

    // "IS NOT 1" rather than "= 0" so that rows whose isdeleted is NULL also count as not deleted.
    Cursor c = db.query(TABLE_NAME, null, "LOWER(yid)=? AND isdeleted IS NOT 1",
			new String[] { yid.toLowerCase() }, null, null, null);
	
    if (c.moveToNext()) {
	    contact = populate(c);
	}
    
    c.close();
	
	return contact;
}

public Contact getContactByUserID(int userID) {
	Contact contact = null;
	
	DBHelper h = DBHelper.getInstance(context);
	SQLiteDatabase db = h.getReadableDatabase();

    Cursor c = db.query(TABLE_NAME, null, "userID = ?",
			new String[] {Integer.toString(userID)}, null, null, null);
	
    if (c.moveToNext()) {
    	contact = populate(c);
	}
    
    c.close();
	
	return contact;
}


public Contact getContactByName(String name) {
Contact contact = null;

	
	DBHelper h = DBHelper.getInstance(context);
	SQLiteDatabase db = h.getReadableDatabase();

    Cursor c = db.query(TABLE_NAME, null, "LOWER(name)=?",
			new String[] { name.toLowerCase() }, null, null, null);
	
    if (c.moveToNext()) {
    	contact = populate(c);
	}
    
    c.close();
	
	return contact;
}
	

public int getContactCount(boolean includeDeleted) {
	String query;
	int count = 0;
	
	DBHelper h = DBHelper.getInstance(context);
	SQLiteDatabase db = h.getReadableDatabase();
	
	// Unlike the "IS NOT 1" filters elsewhere, "isdeleted = 0" leaves out rows where isdeleted is
	// NULL.
	if (!includeDeleted) 
		query = "SELECT COUNT(*) AS cnt FROM " + TABLE_NAME + " WHERE isdeleted = 0";
	else
		query = "SELECT COUNT(*) AS cnt FROM " + TABLE_NAME;
	
	Cursor c = db.rawQuery(query,new String[]{});
	
// COUNT(*) yields exactly one row; count stays 0 only if the cursor is empty.
while (c.moveToNext()) {
count = c.getInt(0);
}

	c.close();

	return count;
	
}


private void fillFriendWithData(Contact contact) {
	
	return;
	
}

/**
 * Returns null when no row has this id; fillFriendWithData is reached only for a found contact.
 */
public Contact getFullyPopulatedFriendById(int id) {
	
	Contact contact = getContactById(id);
	
	if (contact != null) {
		fillFriendWithData(contact);
	}
	
	return contact;
}

public List<Contact> getAllContacts(String sortby) {
	LinkedList<Contact> contacts = new LinkedList<Contact>();

    hloc = DBHelper.getInstance(context);
	dbloc = hloc.getReadableDatabase();
	
	// sortby becomes the ORDER BY clause as given, for example "name ASC"; null leaves SQLite's
	// row order.
	Cursor c = dbloc.query(TABLE_NAME, null, "isdeleted IS NOT 1", new String[]{}, null, null, sortby);
	
	while(c.moveToNext()) {
		Contact v = populate(c);
		contacts.add(v);
	}
	
    c.close();

	return contacts;
}


public List<MultiAutoCompleteItem> getMultiAutoCompleteItems(String sortby) {
	List<MultiAutoCompleteItem> multiAutoCompleteItemsList = new ArrayList<MultiAutoCompleteItem>();

    hloc = DBHelper.getInstance(context);
	dbloc = hloc.getReadableDatabase();
	
	Cursor c = dbloc.query(TABLE_NAME, null, "isdeleted IS NOT 1", new String[]{}, null, null, sortby);
	
	while(c.moveToNext()) {
		Contact v = populate(c);
		// Each non-deleted contact becomes an item carrying its _id, its name and the contact type
		// constant.
		multiAutoCompleteItemsList.add(new MultiAutoCompleteItem(v.getId(), v.getName(), MultiAutoCompleteItem.MULTIAUTOCOMPLETEITEM_CONTACT));
	}
	
    c.close();

	return multiAutoCompleteItemsList;
}



public Cursor getSelectedFriendsCursor(String orderby, CharSequence filterby, String ascdesc) {

	hloc = DBHelper.getInstance(context);
	dbloc = hloc.getReadableDatabase();
	
    // The filter is a prefix match: "jo" becomes "jo%", and SQLite's LIKE ignores ASCII case. The
    // order clause is assembled as orderby + " COLLATE NOCASE " + ascdesc, for example "name
    // COLLATE NOCASE DESC". The returned cursor stays open and must be closed by the caller.
    Cursor c = dbloc.query(TABLE_NAME, new String[] {"_id","name", "lastLogin", "statusText", "status", "blocked", "yid", "autoSync", "online", "typing"}, "name like ? AND isdeleted IS NOT 1", new String []{filterby.toString() + "%"}, null, null, orderby + " COLLATE NOCASE " + ascdesc);
	
	return c;
}

public Cursor getFriendsCursorByNames(String names, String sortby) {

	hloc = DBHelper.getInstance(context);
	dbloc = hloc.getReadableDatabase();
	
	// names is pasted into the SQL text as written, so the caller must pass an already quoted,
	// comma-separated list such as 'Ann','Bob'; the returned cursor holds only _id and name and
	// stays open for the caller.
	Cursor c = dbloc.query(TABLE_NAME, new String[] {"_id","name"}, "isdeleted IS NOT 1 AND name IN ("+ names + ")", null, null, null, sortby);
	
	return c;
	
}

public String[] getAllFriendsNamesArray(String sortby) {
	ArrayList<String> names = new ArrayList<String>();
	// Names come out in the same order and with the same deleted filter as getAllContacts.
	for (Contact contact : getAllContacts(sortby)) {
		names.add(contact.getName());
	}
	
	return names.toArray(new String[names.size()]);
}

public void closeConnection(Cursor c) {
	
}

/**
 * yid, name, status, statusText and blocked are trimmed unconditionally, so each must be non-null.
 * lastLogin is left out when null and profilePic when null or blank, so an update keeps the stored
 * value instead of clearing it. withId is true only for update; insert omits _id so SQLite assigns
 * one.
 */
ContentValues generateContentValues(Contact v, boolean withId) {
	
	ContentValues values = new ContentValues();

	if (withId) {
	values.put("_id", v.getId());
	}
	
	values.put("yid", v.getYid().trim());
	values.put("name", v.getName().trim());
	values.put("status", v.getStatus().trim());
	if (v.getLastLogin() != null) values.put("lastLogin", v.getLastLogin().trim());
	if (v.getProfilePic() != null && !v.getProfilePic().trim().equals("")) values.put("profilePic", v.getProfilePic().trim());
	values.put("statusText", v.getStatusText().trim());
	values.put("blocked", v.getBlocked().trim());
	values.put("isdeleted", v.getDeleted());
	values.put("autoSync", v.getAutoSync());
	values.put("userID", v.getUserID());
	
	values.put("online", v.getOnline());
	values.put("typing", v.getTyping());
	values.put("current_chatid", v.getCurrentChatID());
	
	return values;
}

public long insert(Contact v) {
	
	Log.d("YakChat", "INSERTING A NEW CONTACT [" + v.getYid() + "]");

	DBHelper h = DBHelper.getInstance(context);
	SQLiteDatabase db = h.getWritableDatabase();

	// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
	long result = db.insert(TABLE_NAME, null, generateContentValues(v, false));

	return result;
	
}

public long update(Contact v) {
	
	DBHelper h = DBHelper.getInstance(context);
	SQLiteDatabase db = h.getWritableDatabase();

	// Rewrites every column of the row with the matching _id and returns the number of rows
	// changed, 0 when none has that id.
	long result = db.update(TABLE_NAME, generateContentValues(v, true), "_id=?",
			new String[] { String.valueOf(v.getId()) });

	return result;
}

public void delete(Contact v) {
	
	// Soft delete: the row stays in the table and the passed Contact is changed as well.
	v.setDeleted(1);
	update(v);
	
}

public void unDelete(Contact v) {
	v.setDeleted(0);
	update(v);
}

public boolean friendExists(int friendId) {
	
	DBHelper h = DBHelper.getInstance(context);
	SQLiteDatabase db = h.getReadableDatabase();

    Cursor c = db.query(TABLE_NAME, new String[] {"_id"}, "_id=?",
			new String[] { String.valueOf(friendId) }, null, null, null);
	
    boolean result = false;
	
    if (c.moveToNext()) {
	    result = true;
	}
    
    c.close();
	
	return result;
}

// Returns true if the friend name exists in the DB
public boolean friendExistsByName(String name) {
	
	DBHelper h = DBHelper.getInstance(context);
	SQLiteDatabase db = h.getReadableDatabase();

    // String.valueOf turns a null name into "null", so a null argument searches for that text
    // instead of throwing.
    Cursor c = db.query(TABLE_NAME, new String[] {"name"}, "LOWER(name)=?",
			new String[] { String.valueOf(name).toLowerCase() }, null, null, null);
	
    boolean result = false;
	
    if (c.moveToNext()) {
	    result = true;
	}
    
    c.close();
	
	return result;
}

// Takes an ArrayList of ContactIDs and returns an ArrayList of ContactNames
public ArrayList<String> getNameByIdArrayList(ArrayList<Integer> contact_ids) {
	ArrayList<String> names = new ArrayList<String>(contact_ids.size());
	
	for (Integer contact_id : contact_ids) {
		// Each id is looked up separately; every id must exist, since a missing row makes
		// getContactById return null and getName then throws.
		Contact contact = getContactById(contact_id);
		String s = contact.getName().trim();
		
		names.add(s); 
	}
	
	return names;
}

// This gets an integer Contact ID from a String YakID
public int getIdByYakId(String yid) {
	Contact contact = getContactByYID(yid);
	
	// 0 stands for no contact with this YakID.
	return (contact != null ? contact.getId() : 0);
}



/**
 * An existing contact gets a new profile image, status and blocked value, and last login and
 * status text only when supplied; its name, isdeleted and autoSync flags stay as stored. A new
 * contact takes the given deletion and autosync flags and starts offline, not typing, with an
 * empty current chat id.
 */
public Contact synchronizeContact(String mName, String mYakID, String mLastLogin, String mProfilePic, String mStatusText, String mStatus, String mBlocked, int isDeleted, int autoSyncContact) {
	
	Contact contact = this.getContactByYID(mYakID);
	
	if (contact != null) {
		// update the processed contact
		contact.setProfileImage(mProfilePic);
		if (mLastLogin != null) contact.setLastLogin(mLastLogin);
		contact.setProfileImage(mProfilePic);
		if (mStatusText != null) contact.setStatusText(mStatusText);
		contact.setStatus(mStatus);
		contact.setBlocked(mBlocked);
		
		this.update(contact);
	} else {
		// insert a new contact
		
		Contact c = new Contact();
		c.setName(mName);
		c.setYid(mYakID);
		if (mLastLogin != null) c.setLastLogin(mLastLogin);
		if (mProfilePic != null) c.setProfileImage(mProfilePic);
		if (mStatusText != null) c.setStatusText(mStatusText);
		c.setStatus(mStatus);
		c.setBlocked(mBlocked);
		
		c.setDeleted(isDeleted);
		c.setAutoSync(autoSyncContact);

		c.setOnline(false);
		c.setTyping(false);
		c.setCurrentChatID("");
		
		this.insert(c);
	}
	
	return this.getContactByYID(mYakID);
}



/**
 * Unlike synchronizeContact, an existing contact here also takes the given isdeleted, autoSync and
 * userID but keeps its blocked value, while a new contact is always stored with blocked "N". When
 * updateOnly is true and no row has this YakID, nothing is written and null is returned.
 */
public Contact createContact(boolean updateOnly, String mName, String mYakID, String mLastLogin, String mProfilePic, String mStatusText, String mStatus, String mBlocked, int isDeleted, int autoSyncContact, String userID) {
	Contact contact = this.getContactByYID(mYakID);
	
	if (contact != null) {
		// update the processed contact
		contact.setProfileImage(mProfilePic);
		if (mLastLogin != null) contact.setLastLogin(mLastLogin);
		if (mStatusText != null) contact.setStatusText(mStatusText);
		contact.setStatus(mStatus);
		contact.setDeleted(isDeleted);
		contact.setAutoSync(autoSyncContact);
		Log.d("YakChat", "YakID :"+contact.getYid()+" Name: "+contact.getName()+" ID:"+contact.getId());
		Log.d("YakChat", "SETTING USERID to :"+userID + " isDeleted: "+isDeleted + " autoSyncContact: " + autoSyncContact);
		// userID arrives as text and is converted by TextUtils.toInteger before it is stored.
		contact.setUserID(TextUtils.toInteger(userID));
		
		this.update(contact);
	} else {
		if (updateOnly == true) {
			return null;
		}
		
		// insert a new contact
		
		Contact c = new Contact();
		c.setName(mName);
		c.setYid(mYakID);
		if (mLastLogin != null) c.setLastLogin(mLastLogin);
		c.setProfileImage(mProfilePic);
		if (mStatusText != null) c.setStatusText(mStatusText);
		c.setStatus(mStatus);
		c.setBlocked("N");
		c.setDeleted(isDeleted);
		c.setAutoSync(autoSyncContact);
		c.setUserID(TextUtils.toInteger(userID));
		
		c.setOnline(false);
		c.setTyping(false);
		c.setCurrentChatID("");
		
		this.insert(c);
	}
	
	return this.getContactByYID(mYakID);
}



public void addContact(CC_Record ccp, int autoSyncContact, boolean updateOnly) {
	Log.v("YakChat", getClass().getSimpleName() + " addContact YC:" + ccp);
	
	// Passes no profile picture or status text and isDeleted 0; on the update path the null
	// picture is set on the Contact but then left out of the ContentValues, so the stored picture
	// survives.
	this.createContact(updateOnly, ccp.getName(), ccp.getYakId().trim(), ccp.getLastLogin(), null, null, ccp.getStatus(), ccp.getBlocked(), 0, autoSyncContact, ccp.getUserID());	
}

public Contact addContact(CU_Record cup, int autoSyncContact, boolean updateOnly) {
	Log.v("YakChat", getClass().getSimpleName() + " addContact CU:" + cup + "USERID:" + cup.getUserID());
	Log.d("YakChat", "ABOUT TO ADD FOR USERID:"+cup.getUserID());
	// Every field is trimmed here, so each getter of the record must return non-null.
	return this.createContact(updateOnly, cup.getContactName().trim(), cup.getYakID().trim(), cup.getLastLogin().trim(), cup.getProfilePic().trim(), cup.getStatusText().trim(), cup.getStatus().trim(), cup.getBlocked().trim(), 0, autoSyncContact, cup.getUserID());
	
}

public Contact addContact(CM_Record cmp, int autoSyncContact, boolean updateOnly) {
	Log.v("YakChat", getClass().getSimpleName() + " addContact CM:" + cmp);

	
	// The preference defaults to true; when it is off the contact is stored with isdeleted 1, so
	// the listing queries hide it.
	boolean syncContactsPref = yakSharedPreferences.getBoolean("prefs", "AutoSyncContactsCheckBoxPref", true);
	int isDeleted = 1;
	
	if (syncContactsPref) {
		isDeleted = 0;
	}
	
	// Status "S" and blocked "N" are fixed for this record type, and no profile picture or status
	// text is passed.
	return this.createContact(updateOnly, cmp.getName().trim(), cmp.getYakID().trim(), cmp.getLastLogin().trim(), null, null, "S", "N", isDeleted, autoSyncContact, cmp.getUserID());
}

}
