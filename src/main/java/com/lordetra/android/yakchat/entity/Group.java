package com.lordetra.android.yakchat.entity;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lordetra.android.yakchat.db.GroupPeer;

import java.util.ArrayList;
import java.util.List;

/**
 * Group entity; equals compares both id and name.
 */
public class Group
{

	private int _id;
	private String name = "";

	public Group()
	{

	}

	public Group(int _id, String name)
	{
		this._id = _id;
		this.name = name;
	}

	public int getId()
	{
		return _id;
	}

	public void setId(int _id)
	{
		this._id = _id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof Group)
			&& (((Group) o).getId() == _id)
			&& (((Group) o).getName().equals(name));
	}

	/**
	 * Insert this {@link Group} to DB.
	 * @param context
	 */
	public int insert(Context context)
	{
		int id;
		try
		{
			GroupPeer peer = new GroupPeer(context);
			id = peer.insert(this);
			// The id returned by the peer is written back, so later friend inserts use the new row
			// id; on error _id is left unchanged and -1 is returned.
			this.setId(id);
		} catch (SQLiteException e)
		{
			id = -1;
			Log.e("gv", "SQLiteException in Group.insert", e);
		}
		return id;
	}

	/**
	 * Insert friend in this {@link Group} to DB.
	 * @param context
	 * @param contact
	 */
	public long insertFriendInGroup(Context context, Contact contact)
	{
		long count = -1;
		try
		{
			GroupPeer peer = new GroupPeer(context);
			// Uses the current _id, so insert must run first on a new group or the link goes to id
			// 0.
			count = peer.insertFriendInGroup(this.getId(), contact.getId());
		} catch (SQLiteException e)
		{
			Log.e("gv", "SQLiteException in Group.insertFriendInGroup", e);
		}
		return count;
	}

	/**
	 * Insert friend in this {@link Group} to DB.
	 * @param context
	 * @param contactId
	 */
	public long insertFriendInGroup(Context context, int contactId)
	{
		long count = -1;
		try
		{
			GroupPeer peer = new GroupPeer(context);
			count = peer.insertFriendInGroup(this.getId(), contactId);
		} catch (SQLiteException e)
		{
			Log.e("gv", "SQLiteException in Group.insertFriendInGroup", e);
		}
		return count;
	}

	/**
	 * Returns Friends in group.
	 * @param context
	 * @return List of contacts
	 */
	public List<Contact> getFriendsInGroup(Context context)
	{
		List<Contact> list;
		try
		{
			GroupPeer peer = new GroupPeer(context);
			list = peer.getFriendsOfGroup(this.getId());
		} catch (SQLiteException e)
		{
			Log.e("gv", "SQLiteException in Group.insertFriendInGroup", e);
			// A database error yields an empty list, the same as a group with no members.
			list = new ArrayList<Contact>();
		}
		return list;
	}

	/**
	 * Update this {@link Group} to DB.
	 * @param context
	 * @return <b>true</b> if this process finished successfully<br><b>false</b> otherwise
	 */
	public boolean update(Context context)
	{
		boolean result = false;
		try
		{
			GroupPeer peer = new GroupPeer(context);
			long count = peer.update(this);
			if (count != 0) result = true;
		} catch (SQLiteException e)
		{
			Log.e("gv", "SQLiteException in Group.update", e);
		}
		return result;
	}

	public void updateFriendsInGroup(Context context, ArrayList<MultiAutoCompleteItem> arrayUsersInGroup)
	{
		GroupPeer peer = new GroupPeer(context);
		// Database exceptions here are not caught, unlike the other methods of this class.
		peer.updateFriendsInGroup(this.getId(), arrayUsersInGroup);

	}
}
