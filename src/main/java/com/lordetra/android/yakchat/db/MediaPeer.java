package com.lordetra.android.yakchat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lordetra.android.yakchat.entity.Media;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**************************************************************************************************
 * These are the database routines that will be invoked from an {@link android.app.Activity} or
 * {@link android.app.Service} in order to get and save {@link com.lordetra.android.yakchat.entity.Media}
 *
 */

public class MediaPeer {
    private Context context;

    public static final String TABLE_NAME        = "media";
    public static final String ID                = "_id";
    public static final String NAME              = "fileName";
    public static final String FILE              = "file";
    public static final String MESSAGE_ID        = "message_id";
    public static final String ISDOWNLOADED      = "isdownloaded";


    private DBHelper hloc;
    private SQLiteDatabase dbloc;

    /************************************************
     * Mode: public
     * This is the constructor for this class
     * @param context the {@link Context} to use
     ***********************************************/
    public MediaPeer(Context context) {
        super();
        this.context = context;
    }

    ////////////////////////////////////////////////
    // Internal helper methods
    ////////////////////////////////////////////////

    /************************************************
     * Mode: package
     * Build a {@link Media} from the current row
     * @param cur the {@link android.database.Cursor} to use
     ***********************************************/
    static Media populate(Cursor cur) {
        Media v = new Media();
        v.setId( cur.getInt(0) );
        v.setMessageId( cur.getInt(1));
        v.setName( cur.getString(2));
        v.setFile( cur.getString(3) );
        v.setDownloaded( cur.getInt(4) );
        return v;
    }

    /************************************************
     * Mode: public
     * Retrieve a {@link Media} from the database
     * Only retrieves media model object, not the
     * associated ones.
     * @param id the ID of the row to retrieve
     * @return {@link com.lordetra.android.yakchat.entity.Media} the Media model object
     ***********************************************/
    public Media getMediaById(int id) {
        Media media = null;

        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null,
                ID + "=?", new String[] {String.valueOf(id)},
                null, null, null);

        // Only the first matching row is read. If there is no match, null is returned.
        if ( c.moveToNext() )
            media = populate(c);

        c.close();

        return media;
    }

    /************************************************
     * Mode: public
     * Retrieve a {@link Media} from the database
     * by message ID
     * Only retrieves media model object, not the
     * associated ones.
     * @param messageId the message ID of the row to retrieve
     * @return {@link com.lordetra.android.yakchat.entity.Media} the Media model object
     ***********************************************/
    public Media getMediaByMessageId(int messageId) {
        Media media = null;

        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
        // If several media rows share a message ID, only the first row the cursor returns is used.
        Cursor c = db.query(TABLE_NAME, null,
                MESSAGE_ID + "=?", new String[] {String.valueOf(messageId)},
                null, null, null);

        if ( c.moveToNext() )
            media = populate(c);

        c.close();

        return media;
    }

    /************************************************
     * Mode: public
     * Find out whether media is downloaded or not
     * by message ID
     * @param messageId the message ID of the media
     * @return boolean true if the media is downloaded
     ***********************************************/
    public boolean isMediaDownloadedByMessageId(int messageId) {
        // A media row must exist for messageId. If none exists, media is null here and
        // getDownloaded() throws.
        Media media = getMediaByMessageId(messageId);
        return (media.getDownloaded() > 0);
    }

    /************************************************
     * Mode: public
     * Set the downloaded flag of a media
     * by message ID
     * @param messageId the message ID of the media
     * @param isDownloaded the new downloaded flag
     ***********************************************/
    public void setMediaDownloadedByMessageId(int messageId, int isDownloaded) {
        // Same precondition as the read above: with no media row for messageId, media is null. The
        // new flag is written through the entity's own update.
        Media media = getMediaByMessageId(messageId);
        media.setDownloaded(isDownloaded);
        media.update(context);
    }

    /**
     * Each entry must parse as an int. A bad entry throws, and the rows deleted before it stay
     * deleted.
     */
    public void deleteMediaMessages(ArrayList<String> messageIds)
    {
        for (String message_id:messageIds)
        {
            int int_message_id = Integer.valueOf(message_id);
            Media media = this.getMediaByMessageId(int_message_id);
            // The existence check runs before delete so that IDs with no media row are skipped
            // quietly.
            if (media != null && this.mediaExists(media.getId()))
            {
                this.delete(media.getId());
            }
        }
    }

    /************************************************
     * Mode: private
     * Use like this to create model fully populated
     * with all associations
     * @param media the Media to fill with data
     ***********************************************/
    private void fillMediaWithData(Media media) {
        // nothing for now
    }

    /************************************************
     * Mode: public
     * Retrieve a fully populated {@link Media} from
     * the database.
     * @param id the ID of the row to retrieve
     * @return {@link com.lordetra.android.yakchat.entity.Media} the Media model object
     ***********************************************/
    public Media getFullyPopulatedMediaById(int id) {
        Media media = getMediaById(id);
        if ( null != media ) {
            fillMediaWithData(media);
        }
        return media;
    }

    /************************************************
     * Mode: public
     * Retrieve a list of all {@link com.lordetra.android.yakchat.entity.Media}
     * The type argument is not used.
     * @return List all {@link com.lordetra.android.yakchat.entity.Media} in the DB
     ***********************************************/
    public List<Media> getAllMediaListByType(int t) {
        List<Media> medias = new LinkedList<Media>();

        // The helper and database are held in fields so closeConnection can clear them. They are
        // cleared again below, because the cursor is closed here.
        hloc = DBHelper.getInstance(context);
        dbloc = hloc.getReadableDatabase();


        // Only five columns are selected, in the positional order that populate reads.
        String q = "SELECT _id, message_id, fileName, file, isdownloaded" +
                " FROM " +
                MediaPeer.TABLE_NAME + ";";
        Cursor c = dbloc.rawQuery(q, null);

        while ( c.moveToNext() ) {
            Media v = populate(c);
            medias.add(v);
        }
        c.close();

        dbloc = null;
        hloc = null;

        return medias;
    }


    /************************************************
     * Mode: public
     * Retrieve a Cursor pointing to all {@link Media}
     * whose message has the given type.
     * Remember to close this cursor when done.
     * @return Cursor the matching {@link com.lordetra.android.yakchat.entity.Media} in the DB
     ***********************************************/
    public Cursor getAllMediaByType(int type) {
        Log.w("myapp", "creaaaaaaaaaaating db helpeeeeeeeeeer");
        hloc = DBHelper.getInstance(context);
        Log.w("myapp", "creaaaaaaaaaaating data baaaaaaaaaaaaaase");
        dbloc = hloc.getReadableDatabase();

        // This is an implicit join. The comma in FROM plus the message_id = message._id condition
        // pair each media row with its message, so media with no message row are left out. _id is
        // qualified because both tables have it. The resulting cursor columns are 0 _id, 1
        // fileName, 2 file, 3 sender_yid, 4 timestamp, 5 type.
        String q = "SELECT "+MediaPeer.TABLE_NAME+"."+ID + ", "+
                MediaPeer.NAME + ", "+
                MediaPeer.FILE + ", "+
                MessagePeer.SENDER_YID + ", "+
                MessagePeer.TIMESTAMP + ", "+
                MessagePeer.TYPE


                + " FROM " + MediaPeer.TABLE_NAME+ ", "+MessagePeer.TABLE_NAME+" WHERE "+
                MessagePeer.TYPE+"="+Integer.toString(type)+
                " and "+MediaPeer.MESSAGE_ID+" = "+MessagePeer.TABLE_NAME+"."+MessagePeer.ID+";";

        // The caller owns this cursor and must hand it to closeConnection or close it.
        Cursor c = dbloc.rawQuery(q, null);
        return c;
    }

    public Cursor getAllMediaWithoutType(int type) {
        Log.w("myapp", "creaaaaaaaaaaating db helpeeeeeeeeeer");
        hloc = DBHelper.getInstance(context);
        Log.w("myapp", "creaaaaaaaaaaating data baaaaaaaaaaaaaase");
        dbloc = hloc.getReadableDatabase();

        // This is the same join as getAllMediaByType, but it keeps every message type except the
        // given one, e.g. type 5 keeps 0-4 and 6 onwards.
        String q = "SELECT "+MediaPeer.TABLE_NAME+"."+ID + ", "+
                MediaPeer.NAME + ", "+
                MediaPeer.FILE + ", "+
                MessagePeer.SENDER_YID + ", "+
                MessagePeer.TIMESTAMP + ", "+
                MessagePeer.TYPE


                + " FROM " + MediaPeer.TABLE_NAME+ ", "+MessagePeer.TABLE_NAME+" WHERE "+
                MessagePeer.TYPE+"<>"+Integer.toString(type)+
                " and "+MediaPeer.MESSAGE_ID+" = "+MessagePeer.TABLE_NAME+"."+MessagePeer.ID+";";

        Cursor c = dbloc.rawQuery(q, null);
        return c;
    }

    public Cursor getAllReceivedMediaByType(int type)
    {
        Log.w("myapp", "creaaaaaaaaaaating db helpeeeeeeeeeer");
        hloc = DBHelper.getInstance(context);
        Log.w("myapp", "creaaaaaaaaaaating data baaaaaaaaaaaaaase");
        dbloc = hloc.getReadableDatabase();

        // Same columns and join as above, restricted to one type and to messages whose sender is
        // not the current user.
        String q = "SELECT "+MediaPeer.TABLE_NAME+"."+ID + ", "+
                MediaPeer.NAME + ", "+
                MediaPeer.FILE + ", "+
                MessagePeer.SENDER_YID + ", "+
                MessagePeer.TIMESTAMP + ", "+
                MessagePeer.TYPE


                + " FROM " + MediaPeer.TABLE_NAME+ ", "+MessagePeer.TABLE_NAME+" WHERE "+
                MessagePeer.TYPE+"="+Integer.toString(type)+
                " and "+MediaPeer.MESSAGE_ID+" = "+MessagePeer.TABLE_NAME+"."+MessagePeer.ID+" AND "+
                MessagePeer.SENDER_YID +" <> ?;";

        // The current user's YakChat ID is bound as a parameter, not concatenated. The
        // authentication context must be set before this call.
        Cursor c = dbloc.rawQuery(q, new String[] {String.valueOf(AuthenticationUtils.getAuthenticationContext().userYakId)});
        return c;
    }

    public Cursor getAllReceivedMediaWithoutType(int type)
    {
        Log.w("myapp", "creaaaaaaaaaaating db helpeeeeeeeeeer");
        hloc = DBHelper.getInstance(context);
        Log.w("myapp", "creaaaaaaaaaaating data baaaaaaaaaaaaaase");
        dbloc = hloc.getReadableDatabase();

        String q = "SELECT "+MediaPeer.TABLE_NAME+"."+ID + ", "+
                MediaPeer.NAME + ", "+
                MediaPeer.FILE + ", "+
                MessagePeer.SENDER_YID + ", "+
                MessagePeer.TIMESTAMP + ", "+
                MessagePeer.TYPE


                + " FROM " + MediaPeer.TABLE_NAME+ ", "+MessagePeer.TABLE_NAME+" WHERE "+
                MessagePeer.TYPE+"<>"+Integer.toString(type)+
                " and "+MediaPeer.MESSAGE_ID+" = "+MessagePeer.TABLE_NAME+"."+MessagePeer.ID+ " AND "+
                MessagePeer.SENDER_YID +" <> ?;";

        // Any type except the given one, and received messages only, bound to the current user as
        // above.
        Cursor c = dbloc.rawQuery(q, new String[] {String.valueOf(AuthenticationUtils.getAuthenticationContext().userYakId)});
        return c;
    }

    public Cursor getAllMedia() {
        Log.w("myapp", "creaaaaaaaaaaating db helpeeeeeeeeeer");
        hloc = DBHelper.getInstance(context);
        Log.w("myapp", "creaaaaaaaaaaating data baaaaaaaaaaaaaase");
        dbloc = hloc.getReadableDatabase();

        // Every media row that has a matching message, with the same six-column layout as the
        // typed queries.
        String q = "SELECT "+MediaPeer.TABLE_NAME+"."+ID + ", "+
                MediaPeer.NAME + ", "+
                MediaPeer.FILE + ", "+
                MessagePeer.SENDER_YID + ", "+
                MessagePeer.TIMESTAMP + ", "+
                MessagePeer.TYPE

                + " FROM " + MediaPeer.TABLE_NAME+ ", "+
                MessagePeer.TABLE_NAME +
                " WHERE "+
                MediaPeer.MESSAGE_ID+" = "+
                MessagePeer.TABLE_NAME+"."+MessagePeer.ID+";";

        Cursor c = dbloc.rawQuery(q, null);
        return c;
    }

    public Cursor getAllReceivedMedia() {
        Log.w("myapp", "creaaaaaaaaaaating db helpeeeeeeeeeer");
        hloc = DBHelper.getInstance(context);
        Log.w("myapp", "creaaaaaaaaaaating data baaaaaaaaaaaaaase");
        dbloc = hloc.getReadableDatabase();

        String q = "SELECT "+MediaPeer.TABLE_NAME+"."+ID + ", "+
                MediaPeer.NAME + ", "+
                MediaPeer.FILE + ", "+
                MessagePeer.SENDER_YID + ", "+
                MessagePeer.TIMESTAMP + ", "+
                MessagePeer.TYPE

                + " FROM " + MediaPeer.TABLE_NAME+ ", "+
                MessagePeer.TABLE_NAME +
                " WHERE "+
                MediaPeer.MESSAGE_ID+" = "+
                MessagePeer.TABLE_NAME+"."+MessagePeer.ID+
                " AND "+MessagePeer.SENDER_YID +" <> ?;";

        // Same as getAllMedia, with the current user's own messages excluded. This needs the
        // authentication context.
        Cursor c = dbloc.rawQuery(q, new String[] {String.valueOf(AuthenticationUtils.getAuthenticationContext().userYakId)});
        return c;
    }

    /************************************************
     * Mode: public
     * Close a Cursor obtained from this class and
     * release the held database references.
     * @param c the Cursor to close, may be null
     ***********************************************/
    public void closeConnection(Cursor c) {
        // A null cursor is accepted. The held references are cleared either way.
        if (c!=null) {
            c.close();
        }
        dbloc = null;
        hloc = null;
    }

    /************************************************
     * Mode: package
     * Create an appropriate {@link android.content.ContentValues}
     * we can use for create and update
     * @param v the {@link Media} to fill
     * return ContentValues the ContentValues for a Media
     ***********************************************/
    ContentValues generateContentValues(Media v) {
        ContentValues values = new ContentValues();

        // Name and file are trimmed, so both must be non-null.
        values.put( MESSAGE_ID,  v.getMessageId()  );
        values.put( NAME,  v.getName().trim()  );
        values.put( FILE, v.getFile().trim() );
        values.put( ISDOWNLOADED, Integer.valueOf(v.getDownloaded()));

        return values;
    }

    /************************************************
     * Mode: public
     * Insert a {@link Media} into the database
     * @param v the {@link Media} just into the db
     * @return long Primary key of the new row
     ***********************************************/
    public long insert(Media v) {
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 when the row could not be inserted.
        long result = db.insert(TABLE_NAME, null, generateContentValues(v));
        return result;
    }

    /************************************************
     * Mode: public
     * Update a {@link Media} into the database
     * @param v the {@link Media} just into the db
     * @return long Number of rows updated
     ***********************************************/
    public long update(Media v) {
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getWritableDatabase();
        long result = db.update(TABLE_NAME, generateContentValues(v),
                ID + "=?", new String[] {String.valueOf(v.getId())});
        return result;
    }

    /************************************************
     * Mode: public
     * Delete a {@link Media} from the database
     * @param mediaid the ID of the {@link Media} to delete
     * @return int Number of rows deleted
     ***********************************************/
    public int delete(int mediaid) {
        Media media2Delete = getMediaById(mediaid);
        if ( media2Delete != null ) {
            // The file on disk is removed before the row. The result of File.delete is ignored, so
            // the row is still deleted when the file is already gone.
            new File(media2Delete.getFile()).delete();
        }
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getWritableDatabase();
        // This deletes at most one row, since _id is the key being matched.
        int result = db.delete(TABLE_NAME, ID + "=?", new String[] {String.valueOf(mediaid)});
        return result;
    }

    /************************************************
     * Mode: public
     * Determine whether a {@link Media} exists in the database
     * @param mediaid the ID of the {@link Media} to find
     * @return boolean true if it exists
     ***********************************************/
    public boolean mediaExists(int mediaid) {
        boolean result = false;
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
        // Only _id is fetched, because only the presence of a row matters.
        Cursor c = db.query(TABLE_NAME, new String[] {ID},
                ID + "=?", new String[] {String.valueOf(mediaid)},
                null, null, null);
        if ( c.moveToNext() )
            result = true;
        c.close();
        return result;
    }

    /************************************************
     * Mode: public
     * Determine whether a {@link Media} exists in the database
     * @param messageid the MessageID of the {@link Media} to find
     * @return boolean true if it exists
     ***********************************************/

    public boolean mediaExistsByMessageId(int messageid) {
        boolean result = false;
        DBHelper h = DBHelper.getInstance(context);
        SQLiteDatabase db = h.getReadableDatabase();
        // Only message_id is fetched. The result is true if any media row points at this message.
        Cursor c = db.query(TABLE_NAME, new String[] {MESSAGE_ID},
                MESSAGE_ID + "=?", new String[] {String.valueOf(messageid)},
                null, null, null);
        if ( c.moveToNext() )
            result = true;
        c.close();
        return result;
    }
}
