/*
 * Holds one media attachment linked to a message by message_id, with a name, a file reference and
 * a downloaded flag, and saves itself through MediaPeer. insert and update log any SQLiteException
 * and return -1 or false instead of throwing.
 */
package com.lordetra.android.yakchat.entity;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lordetra.android.yakchat.db.MediaPeer;

public class Media {

	private int _id;
	private int message_id;
	private String name = "";
	private String file = "";
	/**
	 * 0 unless set by the five-argument constructor or setDownloaded.
	 */
	private int isdownloaded = 0;

	public Media()
	{

	}

	public Media(int _id, int message_id, String name, String file)
	{
		this._id = _id;
		this.message_id = message_id;
		this.name = name;
		this.file = file;
	}

	public Media(int _id, int message_id, String name, String file, int isdownloaded)
	{
		this._id = _id;
		this.message_id = message_id;
		this.name = name;
		this.file = file;
		this.isdownloaded = isdownloaded;
	}

	public int getId()
	{
		return _id;
	}

	public void setId(int _id)
	{
		this._id = _id;
	}

	public int getMessageId()
	{
		return message_id;
	}

	public void setMessageId(int message_id)
	{
		this.message_id = message_id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getFile()
	{
		return file;
	}

	public void setFile(String file)
	{
		this.file = file;
	}

	@Override
	public boolean equals(Object o)
	{
		// The downloaded flag is left out, so the same attachment before and after download
		// compares equal; a null name or file on the other object throws NullPointerException.
		return (o instanceof Media)
			&& (((Media) o).getId() == _id)
			&& (((Media) o).getMessageId() == message_id)
			&& (((Media) o).getName().equals(name))
			&& (((Media) o).getFile().equals(file));
	}

	/**
	 * Insert this {@link Media} to DB.
	 * @param context
	 */
	public long insert(Context context)
	{
		long id;
		try
		{
			MediaPeer mp = new MediaPeer(context);
			// The returned row id is not copied into _id.
			id = mp.insert(this);
			
		} catch (SQLiteException e)
		{
			id = -1;
			Log.e("gv", "SQLiteException in Media.insert", e);
		}
		return id;
	}

	/**
	 * Update this {@link Media} to DB.
	 * @param context
	 * @return <b>true</b> if this process finished successfully<br><b>false</b> otherwise
	 */
	public boolean update(Context context)
	{
		boolean result = false;
		try
		{
			MediaPeer mp = new MediaPeer(context);
			long count = mp.update(this);
			// Any non-zero count from the peer counts as success.
			if (count != 0) result = true;
		} catch (SQLiteException e)
		{
			Log.e("gv", "SQLiteException in Media.update", e);
		}
		return result;
	}

	public void setDownloaded(int isDownloaded)
	{
		this.isdownloaded = isDownloaded;
	}

	public int getDownloaded()
	{
		return isdownloaded;
	}

}
