/*
 * Creates and migrates the app's SQLite schema: contacts, chats, chat members, messages, media,
 * groups, group members and a preferences table, plus their indexes. getInstance hands out one
 * shared helper built on the application context, and the Android framework calls onCreate on a
 * new install or onUpgrade when the stored version is below DATABASE_VERSION. onCreate builds
 * every table and then calls setIndexes, which needs all those tables to exist. onUpgrade applies
 * cumulative steps keyed on the old version, and onClear drops every table and rebuilds it inside
 * one transaction.
 */
package com.lordetra.android.yakchat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lordetra.android.yakchat.utils.yakSharedPreferences;

public class DBHelper extends SQLiteOpenHelper {
		
	private static final String DATABASE_NAME = "yakchat-db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
	 * each new migration step needs its own oldVersion guard there.
	 */
	private static final int DATABASE_VERSION = 33;

	/**
	 * Built lazily by getInstance and then reused for the life of the process.
	 */
	private static DBHelper mInstance = null;
	private Context mContext = null;

	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	
	/**
	 * Only logs and does not call the superclass close, so the shared helper's open database
	 * handle stays usable for later callers.
	 */
	@Override
	public void close() {
		Log.d("DBHelper", "Closing DBHelper....");
	}
	
	public static DBHelper getInstance(Context ctx) {
	    // Use the application context, which will ensure that you
	    // don't accidentally leak an Activity's context.
		if (mInstance == null) {
			mInstance = new DBHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table names here must match the literal names used in onUpgrade, setIndexes and
		// onClear.
		createContactsTable(db, "contacts");
		createChatTable(db, "chat");
		createChatFriendsTable(db, "chat_friends"); 
		createDownloadedChatContactTable(db, "downloaded_chat_contact");
		createMessageTable(db, "message");
		createMediaTable(db, "media");
		createGroupsTable(db, GroupPeer.TABLE_NAME);
		createGroupFriendsTable(db, GroupPeer.FK_TABLE_NAME);
		createYakPreferencesTable(db, "yak_preferences" );
		// Runs last because it indexes columns in contacts, chat, chat_friends, message and
		// yak_preferences.
		setIndexes(db);
	}

	/**
	 * The table name is a parameter so onUpgrade can build contacts_tmp with the same columns. yid
	 * uses nocase collation, which the unique index in setIndexes also uses.
	 */
	private void createContactsTable (SQLiteDatabase db, String tableName ) {
		db.execSQL("CREATE TABLE " + tableName + " ("
		          + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		          + "userID INT DEFAULT 0, "
		          + "yid VARCHAR(60) collate nocase, "
		          + "name VARCHAR(64) collate nocase, "		          
		          + "current_chatid VARCHAR(30), "
		          + "lastLogin TIMESTAMP, "
		          + "profilePic VARCHAR(37), "
		          + "statusText VARCHAR(143), "
		          + "blocked INT, " //tinyint
		          + "status INT, "  //tinyint
		          + "isdeleted INT, " //tinyint
		          + "autoSync INT DEFAULT 1 NOT NULL, " //tinyint
		          + "online INT DEFAULT 0, "
		          + " typing INT DEFAULT 0 "
		          + " );");
	}
	
	private void createChatTable (SQLiteDatabase db, String tableName ) {
		db.execSQL("CREATE TABLE " + tableName + " ("
			      + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			      + "sid VARCHAR(30), "
			      + "timestamp TIMESTAMP, "
			      + "messages_downloaded INT, "
			      + "isleave INT DEFAULT 0 NOT NULL"
			      + " );");
	}
	
	/**
	 * yid and userID duplicate values held in contacts; onUpgrade fills them from contacts by
	 * matching on friend_id and then on yid.
	 */
	private void createChatFriendsTable (SQLiteDatabase db, String tableName ) {
		db.execSQL("CREATE TABLE " + tableName + " ("
			      + "chat_id INT, "
			      + "friend_id INT, "
			      + "yid VARCHAR(60) collate nocase, "
			      + "userID INT DEFAULT 0"
			      + ");");
	}
	
	private void createDownloadedChatContactTable (SQLiteDatabase db, String tableName ) {
		db.execSQL("CREATE TABLE " + tableName + " ("
			      + "chat_id INT, "
			      + "contact_id INT, "
			      + "dateread VARCHAR(30)"
			      + ");");
	}
	
	private void createMessageTable (SQLiteDatabase db, String tableName ) {
		db.execSQL("CREATE TABLE " + tableName + " ("
			      + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			      + "text VARCHAR(120), "
			      + "timestamp VARCHAR(30), "
			      + "chat_id INT, "
			      + "sender_yid VARCHAR(60) collate nocase, "
			      + "type INT, "
			      + "isread INT, "
			      + "issend INT, "
			      + "isreceipt INT, "
			      + "isbroken INT DEFAULT 0 NOT NULL"
			      + ");");
	}
	
	private void createMediaTable (SQLiteDatabase db, String tableName ) {
		db.execSQL("CREATE TABLE " + tableName + " ("
			      + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			      + "message_id INT, "
			      + "fileName VARCHAR(30), " 
			      + "file VARCHAR(128), " 
			      + "isdownloaded INT"
			      + " );");
	}
	
	private void createGroupsTable (SQLiteDatabase db, String tableName ) {
		db.execSQL("CREATE TABLE " + tableName + " ("
			      + GroupPeer.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			      + GroupPeer.NAME + " VARCHAR(30)"
			      + " );");
	}
	
	private void createGroupFriendsTable (SQLiteDatabase db, String tableName ) {
		db.execSQL("CREATE TABLE " + tableName + " ("
			      + GroupPeer.FK_GROUP_ID + " INT, "
			      + GroupPeer.FK_FRIEND_ID + " INT"
			      + " );");
	}
	
	private void createYakPreferencesTable (SQLiteDatabase db, String tableName ) {
		db.execSQL("CREATE TABLE " + tableName + " ("
			      + "class TEXT collate nocase, "
			      + "key TEXT collate nocase, "
			      + "value TEXT collate nocase);");
	}
	
	/**
	 * Each guard uses oldVersion alone, so an old install runs every later block in order. For
	 * example, oldVersion 25 skips the first three blocks and then runs the <=28, <=29, <=30 and
	 * <=32 blocks.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		Log.d("YakChat","OnUpgrade called for DB! " + oldVersion + " vs " + newVersion);

		if (oldVersion < 20)  {
			Log.d("YakChat","Adding missing USERID column to the Contact table");
		   db.execSQL("ALTER TABLE contacts ADD COLUMN userID INT DEFAULT 0");
		}
		if (oldVersion <= 23)  {
			Log.d("YakChat","Adding missing ONLINE and OFFLINE column to the Contact table");
		   db.execSQL("ALTER TABLE contacts ADD COLUMN online INT DEFAULT 0");
		   db.execSQL("ALTER TABLE contacts ADD COLUMN typing INT DEFAULT 0");
		}
		if (oldVersion <= 24)  {
			Log.d("YakChat","Adding missing CURRENT_CHATID column to the Contact table");
		   db.execSQL("ALTER TABLE contacts ADD COLUMN current_chatid VARCHAR(30)");
		}
		// Rebuilds contacts, chat_friends and message by copying them into fresh tables with the
		// current definitions, then dropping the originals and renaming the copies. The indexes
		// are dropped first so their names are free to be created again on the new tables.
		if (oldVersion <= 28)  {
			Log.d("YakChat","Dropping indexes");
			db.execSQL("DROP INDEX IF EXISTS contact_yak_id");
			db.execSQL("DROP INDEX IF EXISTS chatfr_yak_id");
			db.execSQL("DROP INDEX IF EXISTS chatfr_user_id");
			Log.d("YakChat","Creating new temp tables");
			// 1) Create temp versions of the tables
			this.createContactsTable(db, "contacts_tmp");
			this.createChatFriendsTable(db, "chat_friends_tmp");
			this.createMessageTable(db, "message_tmp");
			// 2) Copy data from original tables to the tmp ones
		   String sqlStr = "INSERT INTO contacts_tmp (_id,userID,yid,name,current_chatid,lastLogin,profilePic,statusText,blocked,status,isdeleted,autoSync,online,typing) SELECT _id,userID,yid,name,current_chatid,lastLogin,profilePic,statusText,blocked,status,isdeleted,autoSync,online,typing FROM contacts";
		   db.execSQL(sqlStr);
		   sqlStr = "INSERT INTO message_tmp (_id, text , timestamp, chat_id, sender_yid, type, isread, issend, isreceipt, isbroken) " +
		   		  "  SELECT _id, text , timestamp, chat_id, sender_yid, type, isread, issend, isreceipt, isbroken FROM message";
		   db.execSQL(sqlStr);
			// Only chat_id and friend_id are copied; yid and userID are filled in by the UPDATE
			// statements further down.
			sqlStr = "INSERT INTO chat_friends_tmp (chat_id,friend_id) SELECT chat_id,friend_id FROM chat_friends";
			db.execSQL(sqlStr);
		   // 3) drop old versions of the tables
			Log.d("YakChat","Dropping old tables");
			db.execSQL("DROP TABLE contacts");
			db.execSQL("DROP TABLE message");
			db.execSQL("DROP TABLE chat_friends");
		   // 4) rename the tmp version to the normal table names
			Log.d("YakChat","Renaming new tables over top of the old: contacts");
			sqlStr = "ALTER TABLE contacts_tmp RENAME TO contacts";			
			db.execSQL(sqlStr);
			sqlStr = "ALTER TABLE message_tmp RENAME TO message";
			db.execSQL(sqlStr);
			sqlStr = "ALTER TABLE chat_friends_tmp RENAME TO chat_friends";
			db.execSQL(sqlStr);
	      // 5) Add missing YIDs to the chat_friends table
			sqlStr = "UPDATE chat_friends SET yid = ( SELECT contacts.yid FROM contacts WHERE chat_friends.friend_id = contacts._id)";
		   Log.d("YakChat","POPULATE YID SQL IS:"+sqlStr);
		   db.execSQL(sqlStr);
		   // 6) remove duplicate contacts and recreate the indexes
		   Log.d("YakChat","Re-creating indexes");
		   // Keeps only the highest _id for each yid. Because contacts.yid has nocase collation,
		   // GROUP BY treats 'Bob' and 'bob' as one group. Without this delete, the unique index
		   // on the next line would fail on duplicate yids.
		   db.execSQL("DELETE FROM contacts WHERE _id NOT IN ( SELECT max(_id) FROM contacts GROUP BY yid)");
		   db.execSQL("CREATE UNIQUE INDEX contact_yak_id on contacts(yid collate nocase )");
		   db.execSQL("CREATE INDEX chatfr_yak_id on chat_friends(yid collate nocase )");
		   db.execSQL("CREATE INDEX chatfr_user_id on chat_friends(userID)");
		   // Fill in the userIDs of the chat friends from the contacts
		   sqlStr = "UPDATE chat_friends SET userID = ( SELECT contacts.userID FROM contacts WHERE chat_friends.yid = contacts.yid)";
			Log.d("YakChat","POPULATE USERID SQL IS:"+sqlStr);
			db.execSQL(sqlStr);
		   // Point each chat friend at the contact row with the same yid
			sqlStr = "UPDATE chat_friends SET friend_id = ( SELECT contacts._id FROM contacts WHERE chat_friends.yid = contacts.yid)";
			Log.d("YakChat","FIX FRIENDS_ID SQL IS:"+sqlStr);
			db.execSQL(sqlStr);
			
		}
		if (oldVersion <= 29)  {
			this.createYakPreferencesTable(db, "yak_preferences");
			// setIndexes also drops and recreates this index, so the <=32 block that follows does
			// not conflict with it.
			db.execSQL("CREATE UNIQUE INDEX yak_preferences_primary ON yak_preferences( class collate nocase, key collate nocase )");
		}
		if (oldVersion <= 30)  {
			// move the old shared preferences into the preferences table
			yakSharedPreferences.copyOldPreferencesToTable(db);
		}
		if (oldVersion <= 32)  {
			Log.d("YakChat","Creating some missing indexes");
			this.setIndexes(db);
			Log.d("YakChat","DONE creating missing indexes");
		}
	}
	
	/**
	 * Dropping before creating lets the same method run on a new schema from onCreate and on an
	 * upgraded one where some of these indexes already exist. Plain CREATE INDEX would fail on an
	 * existing name. The unique index on contacts.yid fails if duplicate yids are present.
	 */
	private void setIndexes(SQLiteDatabase db) {
		// drop and re-create all indexes at once
		db.execSQL("DROP INDEX if exists contact_user_id");
		db.execSQL("DROP INDEX if exists contact_yak_id");
		db.execSQL("DROP INDEX if exists contact_yak_name");
		db.execSQL("DROP INDEX if exists chat_sid");
		db.execSQL("DROP INDEX if exists chat_last_update");
		db.execSQL("DROP INDEX if exists chatfr_yak_id");
		db.execSQL("DROP INDEX if exists chatfr_user_id");
		db.execSQL("DROP INDEX if exists chatfr_chat_id");
		db.execSQL("DROP INDEX if exists chatfr_chat_id_friend_id");
		db.execSQL("DROP INDEX if exists message_chat_id");
		db.execSQL("DROP INDEX if exists yak_preferences_primary");
		db.execSQL("CREATE INDEX contact_user_id on contacts(userID)");
	   db.execSQL("CREATE UNIQUE INDEX contact_yak_id on contacts(yid collate nocase )");
	   db.execSQL("CREATE INDEX contact_yak_name on contacts(name)");
		db.execSQL("CREATE INDEX chat_sid on chat(sid)");
	   db.execSQL("CREATE INDEX chat_last_update on chat(timestamp)");
	   db.execSQL("CREATE INDEX chatfr_yak_id on chat_friends(yid collate nocase )");
	   db.execSQL("CREATE INDEX chatfr_user_id on chat_friends(userID)");
		db.execSQL("CREATE INDEX chatfr_chat_id on chat_friends(chat_id)");
		db.execSQL("CREATE INDEX chatfr_chat_id_friend_id on chat_friends(chat_id,friend_id)");
		db.execSQL("CREATE INDEX message_chat_id on message(chat_id)");
	   db.execSQL("CREATE UNIQUE INDEX yak_preferences_primary ON yak_preferences( class collate nocase, key collate nocase )");
	}
	
	/**
	 * Any exception skips setTransactionSuccessful, so endTransaction rolls back and the drops and
	 * recreates take effect together or not at all. Dropping a table also drops its indexes.
	 */
	public void onClear(Context context, SQLiteDatabase db) {
		db.beginTransaction();
		  try {
		  	db.execSQL("DROP TABLE IF EXISTS contacts");
		  	db.execSQL("DROP TABLE IF EXISTS chat");
		  	db.execSQL("DROP TABLE IF EXISTS chat_friends");
		  	db.execSQL("DROP TABLE IF EXISTS downloaded_chat_contact");
		  	db.execSQL("DROP TABLE IF EXISTS message");
		  	db.execSQL("DROP TABLE IF EXISTS media");
		  	db.execSQL("DROP TABLE IF EXISTS "+GroupPeer.TABLE_NAME);
		  	db.execSQL("DROP TABLE IF EXISTS "+GroupPeer.FK_TABLE_NAME);
		  	db.execSQL("DROP TABLE IF EXISTS yak_preferences");
		  	
		  	onCreate(db);
		  	db.setTransactionSuccessful();
		  } finally {
		    db.endTransaction();
		  }		
		
	}
	
}
