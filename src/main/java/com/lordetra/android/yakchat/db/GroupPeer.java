/*
 * Reads and writes user-defined contact groups in the groups table and their members in the
 * group_friends link table, which joins to contacts by friend_id. Each method gets the shared
 * DBHelper's database, runs a query, maps rows with populate (or ContactPeer.populate for members)
 * and closes its cursor. The exception is getAllGroupsCursor, which returns an open cursor that
 * the caller releases through closeConnection. Membership edits compare the current members with a
 * new list and then insert or delete link rows one at a time.
 */
package com.lordetra.android.yakchat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.entity.Group;
import com.lordetra.android.yakchat.entity.MultiAutoCompleteItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GroupPeer {

    public static final String TABLE_NAME = "groups";
    public static final String FK_TABLE_NAME = "group_friends";
    
    // Table with the group list
    public final static String ID = "_id";
    public static final String NAME = "name";

    //Table with the group friends list relationships
    public final static String FK_GROUP_ID = "group_id";
    public final static String FK_FRIEND_ID = "friend_id";
    
    /**
     * Alias for the column of joined member names that getAllGroupsCursor returns.
     */
    public final static String FRIENDS = "friends";
    
    /**
     * Assigned only by getAllGroupsCursor and kept so the database stays referenced while its
     * cursor is in use.
     */
    private SQLiteDatabase dbloc;
    private DBHelper hloc;
    private Context context;
    
    public GroupPeer (Context context) {
        this.context = context;
    }
  
    /**
     * Populates a new Group instance from a cursor whose first columns are the id and the name.
     * 
     * @param cur
     * @return
     */
    Group populate(Cursor cur) {
        // Reads columns by position, so it depends on queries returning _id then name first. That
        // holds for a null projection or SELECT * on the groups table.
        Group v = new Group();
        v.setId(cur.getInt(0));
        v.setName(cur.getString(1));
        return v;
    }
    
    public Group getGroupById(int id) {
        Group group = null;
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, ID + "=?", new String[] { String.valueOf(id) }, null, null, null);
        if (c.moveToNext()) {
            group = populate(c);
        }
        c.close();
        return group;
    }
    
    public Group getGroupByName(String name) {
        Group group = null;
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
        // Lowers both sides to match without regard to case and returns the first matching row, or
        // null if there is none. A null name throws NullPointerException.
        Cursor c = db.query(TABLE_NAME, null, "LOWER(" + NAME + ")=?", new String[] { name.toLowerCase() }, null, null,
                null);
        if (c.moveToNext()) {
            group = populate(c);
        }
        c.close();
        return group;
    }

    /**
     * No further data to fill in yet.
     * 
     * @param group
     */
    private void fillGroupWithData(Group group) {
        return;
    }
    
    public Group getFullyPopulatedGroupById(int id) {
        Group group = getGroupById(id);
        if (group != null) {
            fillGroupWithData(group);
        }
        return group;
    }
    
    /**
     * Builds a single string such as "Work-(Group),Family-(Group)," and splits it on commas. Java
     * drops the trailing empty piece, giving two entries. With no groups the result is a
     * one-element array holding "". A comma inside a group name splits that name into two entries.
     */
    public String[] getAllGroups() {
        String groupsname = new String();
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, new String[]{}, null, null, null);
        while(c.moveToNext()){
        	Group v = populate(c);
        	groupsname +=  v.getName() + "-(Group),";   
        }
        String[] groupsArrayName = groupsname.split(",");
        c.close();
    	return groupsArrayName;
    }
    
    public List<MultiAutoCompleteItem> getMultiAutoCompleteItems(String sortby){
    	List<MultiAutoCompleteItem> multiAutoCompleteItemsList = new ArrayList<MultiAutoCompleteItem>();
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
        // sortby is passed as the ORDER BY clause. With null the rows come back in whatever order
        // SQLite returns them. Each item's id is the group's _id.
        Cursor c = db.query(TABLE_NAME, null, null, new String[]{}, null, null, sortby);
        while(c.moveToNext()){
        	Group v = populate(c);
        	multiAutoCompleteItemsList.add(new MultiAutoCompleteItem(v.getId(), (v.getName() + "-(Group)"), MultiAutoCompleteItem.MULTIAUTOCOMPLETEITEM_GROUP));   
        }
        c.close();
    	return multiAutoCompleteItemsList;
    }
    
    public List<MultiAutoCompleteItem> getMultiAutoCompleteItemsStartIdFrom(String sortby, int idFrom){
    	List<MultiAutoCompleteItem> multiAutoCompleteItemsList = new ArrayList<MultiAutoCompleteItem>();
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, new String[]{}, null, null, sortby);
        while(c.moveToNext()){
        	Group v = populate(c);
        	// Ids count up from idFrom rather than using group _ids. For example, idFrom 10 with
        	// three groups gives 10, 11 and 12.
        	multiAutoCompleteItemsList.add(new MultiAutoCompleteItem((idFrom++), (v.getName() + "-(Group)"), MultiAutoCompleteItem.MULTIAUTOCOMPLETEITEM_GROUP));   
        }
        c.close();
    	return multiAutoCompleteItemsList;
    }
    
    /**
     * Returns columns _id, name and friends. friends is the comma-joined names of each group's
     * member contacts, and it is NULL for a group with no members because GROUP_CONCAT over no
     * rows gives NULL. The cursor is left open for the caller.
     */
    public Cursor getAllGroupsCursor() {
        hloc = DBHelper.getInstance(context);
        dbloc = hloc.getReadableDatabase();
       	String sql = "SELECT g._id,g.name,(SELECT GROUP_CONCAT(name) FROM (SELECT c.name FROM contacts c," + GroupPeer.FK_TABLE_NAME + " gf WHERE c._id = " + FK_FRIEND_ID + " AND " + FK_GROUP_ID + " = g._id ORDER by c.name)) AS " + FRIENDS +" FROM "+ GroupPeer.TABLE_NAME +" g";
       	Cursor c = dbloc.rawQuery(sql, new String[]{});
        return c;
    }
    
    public List<MultiAutoCompleteItem> getMultiAutoCompleteItemsOfGroup(int groupId){
    	List<MultiAutoCompleteItem> multiAutoCompleteItemsList = new ArrayList<MultiAutoCompleteItem>();
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
       	// groupId is an int joined into the SQL text, so only digits and a minus sign can appear
       	// there. Each resulting item carries a contact _id and name, not group data.
       	String sql = "SELECT contacts.* FROM contacts, " + GroupPeer.FK_TABLE_NAME + 
       				  " WHERE contacts._id=" + GroupPeer.FK_TABLE_NAME +"." + GroupPeer.FK_FRIEND_ID +
       					" AND "+ GroupPeer.FK_TABLE_NAME +"." + FK_GROUP_ID + "=" + groupId;
        Cursor c = db.rawQuery(sql, new String[]{});
        while(c.moveToNext()){
        	multiAutoCompleteItemsList.add(new MultiAutoCompleteItem(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("name")), MultiAutoCompleteItem.MULTIAUTOCOMPLETEITEM_CONTACT));   
        }
        c.close();
    	return multiAutoCompleteItemsList;
    }
    
    public List<Contact> getFriendsOfGroup(int groupId){
    	ArrayList<Contact> contacts = new ArrayList<Contact>();
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
       	String sql = "SELECT contacts.* FROM contacts, " + GroupPeer.FK_TABLE_NAME + 
       				  " WHERE contacts._id=" + GroupPeer.FK_TABLE_NAME +"." + GroupPeer.FK_FRIEND_ID +
       					" AND "+ GroupPeer.FK_TABLE_NAME +"." + FK_GROUP_ID + "=" + groupId;
        // A contact linked to the group twice in group_friends appears twice in the result,
        // because the join returns one row per link.
        Cursor c = db.rawQuery(sql, new String[]{});
        while(c.moveToNext()){
            contacts.add(ContactPeer.populate(c));
        }
        c.close();
        return contacts;
    }
    
    public Group getGroupByContacts(ArrayList<Integer> ids){
    	// Sorts the caller's list in place. For each group, the sorted member ids are compared
    	// with it, and the first group with exactly the same ids is returned. For example, [5,2]
    	// becomes [2,5] and matches a group with members 2 and 5 but not one with 2, 5 and 7. An
    	// empty list matches a group with no members.
    	Collections.sort(ids);
    	DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
       	String sql = "SELECT * FROM "+ GroupPeer.TABLE_NAME;
        Cursor c = db.rawQuery(sql, new String[]{});
        while(c.moveToNext()){
            Group group = populate(c);
            
            /* Get all friends in each group and compare them with the param array of contacts */
            List<Contact> contacts = group.getFriendsInGroup(context);
            ArrayList<Integer> friendsIdsOfGroup = new ArrayList<Integer>();
            for (Contact contact : contacts){
            	friendsIdsOfGroup.add(contact.getId());
            }
            Collections.sort(friendsIdsOfGroup);
            if(Arrays.equals(ids.toArray(),friendsIdsOfGroup.toArray())){
            	c.close();
            	return group;
            }
        }
        c.close();
        return null;
    }

    /**
     * Build a ContentValues object with all the fields from the Group. 
     * Things like the ID are excluded.
     * @param v
     * @return
     */
    ContentValues generateContentValues(Group v) {
        ContentValues values = new ContentValues();
        // Only the trimmed name is written, so insert leaves _id to AUTOINCREMENT and update never
        // changes _id. A null name throws NullPointerException.
        values.put(NAME, v.getName().trim());
        return values;
    }
    
    public int insert(Group v) {
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getWritableDatabase();
        long result = db.insert(TABLE_NAME, null, generateContentValues(v));
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, which passes through as
        // -1. The conversion through a String would throw NumberFormatException for a row id
        // beyond the int range.
        return Integer.valueOf(String.valueOf(result));
    }

    /**
     * Build a ContentValues object with all the fields from the GroupFriends Table. 
     * @param groupId
     * @param friendId
     * @return
     */
    ContentValues generateContentValuesForFK(int groupId, int friendId) {
        ContentValues values = new ContentValues();
    	values.put(FK_GROUP_ID, groupId);
    	values.put(FK_FRIEND_ID, friendId);
        return values;
    }
    
    public long insertFriendInGroup(int groupId, int friendId) {
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getWritableDatabase();
        // group_friends has no unique constraint, so inserting the same pair twice stores two
        // rows.
        long result = db.insert(FK_TABLE_NAME, FK_FRIEND_ID, generateContentValuesForFK(groupId, friendId));
        return result;
    }
        
    /**
     * Updates the friends in group. If the friend doesn't exist, then add it. If the friend exists but has to
     * be deleted remove it.
     * @param groupId 
     * @param newArrayUsersInGroup
     */
    public void updateFriendsInGroup(int groupId, ArrayList<MultiAutoCompleteItem> newArrayUsersInGroup){
    	// Members are matched by name, not id. The old list is loaded once before any removal, so
    	// both passes compare against the original membership. For example, old {Ann, Bob} and new
    	// {Bob, Cy} removes Ann and adds Cy.
    	List<Contact> oldListUsersInGroup = getFriendsOfGroup(groupId);
    	Boolean isFriendHasToBeDeleted = true;
		for(Contact oldFriend : oldListUsersInGroup){
			isFriendHasToBeDeleted = true;
			for(MultiAutoCompleteItem newFriend : newArrayUsersInGroup){
				if(oldFriend.getName().equals(newFriend.getName())){
					isFriendHasToBeDeleted = false;
				}
			}
			if(isFriendHasToBeDeleted){
				removeFriendFromGroup(groupId, oldFriend.getId());
			}
		}
		Boolean isFriendHasToBeAdded = true;

		for(MultiAutoCompleteItem newFriend : newArrayUsersInGroup){
			isFriendHasToBeAdded = true;
			for(Contact oldFriend : oldListUsersInGroup){
				if(oldFriend.getName().equals(newFriend.getName())){
					isFriendHasToBeAdded = false;
				}
			}
			if(isFriendHasToBeAdded){
				ContactPeer fp = new ContactPeer(context);
				// The item's id is passed to getContactById, so it must be a contacts _id, like
				// the ids from getMultiAutoCompleteItemsOfGroup and unlike the sequential ids from
				// getMultiAutoCompleteItemsStartIdFrom.
				Contact friendToAdd = fp.getContactById((int)newFriend.getId());
				insertFriendInGroup(groupId, friendToAdd.getId());
			}	
		}
    }
    
    public long removeFriendFromGroup(int groupId, int friendId) {
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getWritableDatabase();
        // Deletes every link row for the pair, including duplicates, and returns how many were
        // deleted.
        int result = db.delete(FK_TABLE_NAME, FK_GROUP_ID + "=? AND " + FK_FRIEND_ID + "=?",
                new String[] { String.valueOf(groupId), String.valueOf(friendId) });
        return result;
    }

    
    /**
     * Update the row of an existing Group.
     * 
     */
    public long update (Group v) {
    	DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getWritableDatabase();
        // Returns the number of rows changed, which is 0 when no group has v's id.
        long result = db.update(TABLE_NAME, generateContentValues(v), ID + "=?",
                    new String[] { String.valueOf(v.getId()) });
        return result;
    }
    
    
    public int delete(int groupId) {
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getWritableDatabase();
        // Membership rows are removed before the group row, and the returned count covers only the
        // groups table, so it is 0 or 1 since _id is the primary key.
        db.delete(FK_TABLE_NAME, FK_GROUP_ID + "=?", new String[] { String.valueOf(groupId )});
        return db.delete(TABLE_NAME, ID + "=?", new String[] { String.valueOf(groupId) });
    }
    
    public long deleteFriendInGroup(int groupId, int friendId) {
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getWritableDatabase();
        long result = db.delete(FK_TABLE_NAME, FK_GROUP_ID + "=? AND " + FK_FRIEND_ID + "=?",
                new String[] { String.valueOf(groupId), String.valueOf(friendId) });
        return result;
    }

    /**
     * Accepts null so callers can pass the result of getAllGroupsCursor without checking it first.
     */
    public void closeConnection(Cursor c) {
        if (c != null) {
            c.close();
        }
    }
}
