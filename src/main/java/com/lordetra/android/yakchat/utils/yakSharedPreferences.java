/*
 * Stores preferences as text rows in the SQLite table yak_preferences, where each row is named by
 * a class and a key. Typed getters and setters turn values into strings and back: booleans become
 * "1" or "0", and numbers go through String.valueOf. All reads go through yakGetSharedPreference
 * and all writes through yakSetSharedPreferenceWithDB. The plain setters get the database from the
 * DBHelper singleton, while the WithDB forms write to a database the caller passes in.
 * copyOldPreferencesToTable uses those WithDB forms to copy the values of several Android
 * SharedPreferences files into the table, each under a class name.
 */
package com.lordetra.android.yakchat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lordetra.android.yakchat.MyApplication;
import com.lordetra.android.yakchat.db.DBHelper;

import java.util.Map;

public class yakSharedPreferences
{
    /**
     * The only shared state. Every method that uses it first reassigns it from
     * DBHelper.getInstance, so it never carries data between calls.
     */
    private static DBHelper dbHelper = null;


    public static String yakGetSharedPreference(String keyClass,
                                                String key, String def)
    {

        String retVal = null;
        boolean found = false;

        dbHelper = DBHelper.getInstance(MyApplication.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Select from DB
        String sql = "SELECT value FROM yak_preferences WHERE class = ? and key = ?";

        // The class and key are bound as query arguments rather than pasted into the SQL text.
        Cursor cursor = db.rawQuery(sql, new String[] { keyClass, key });

        // If several rows match, the last one read wins. A row holding NULL still counts as found
        // and returns null.
        while (cursor.moveToNext()) {
                found = true;
                retVal = cursor.getString(0);
                Log.i("YakChat", "Got preference value");

        }

        cursor.close();

        // The default is used only when no row exists, and a null default leaves the result null.
        if ((! found) && (def != null) )  {
           retVal = def;
        }

        Log.i("YakChat", "Asked to get preference for ["
             + keyClass + "." + key + "]");

        return retVal;

    }


    // -------------------------------------------------------------------------

    public static boolean yakSetSharedPreferenceWithDB(
                      SQLiteDatabase db,
                      String keyClass,
                      String key,
                      String val)
    {
        boolean saved = false;

        // A null value writes nothing and returns false, so a value cannot be set to null.
        // clearValue is the way to drop a row.
        if (val != null) {
            String sqlStr =
            "REPLACE into yak_preferences( class, key, value ) VALUES( ?, ?, ? )";
            Log.i("YakChat", "Running SQL [" + sqlStr + "] for [" + keyClass + "." + key + "]");
            // REPLACE is SQLite's INSERT OR REPLACE: an existing row is overwritten only where a
            // uniqueness constraint covers the inserted columns.
            db.execSQL(sqlStr, new Object[] { keyClass, key, val });
            saved = true;
        }

        return saved;
    }

    // -------------------------------------------------------------------------
    public static boolean yakSetSharedPreference( String keyClass,
                                                  String key, String val )

    {
        dbHelper = DBHelper.getInstance(MyApplication.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        return yakSetSharedPreferenceWithDB(db, keyClass, key, val);
    }

    // -------------------------------------------------------------------------

    public static boolean getBoolean(String keyClass,
                                     String key,
                                     boolean def)
    {
        boolean retval = def;

        // The default is passed as "1" or "0", so a missing row is parsed back into def below.
        String dbVal = yakGetSharedPreference(keyClass, key,
                              def ? "1" : "0");

       if (dbVal != null) {
          // The match is case-sensitive and only "1", "true" and "yes" count as true. Example: a
          // stored "TRUE" gives false.
          if ((dbVal.compareTo("1") == 0)
               || (dbVal.compareTo("true") == 0)
               || (dbVal.compareTo("yes") == 0)) {
               retval = true;
          } else {
               retval = false;
          }
       }

       return retval;
    }


    public static int getInt(String keyClass, String key,
                             int def)
    {
        int retVal = def;

        String dbVal = yakGetSharedPreference(keyClass, key,
                       String.valueOf(def));

        if (dbVal != null) {
            // Stored text that is not an integer throws NumberFormatException. Example: a float
            // copied from old preferences as "1.5" makes this throw.
            retVal = Integer.valueOf(dbVal).intValue();
        }

        return retVal;
    }

    public static long getLong(String keyClass, String key,
                               long def)
    {
        long retVal = def;

        String dbVal = yakGetSharedPreference(keyClass, key,
                       String.valueOf(def));

        if (dbVal != null) {
            // As in getInt, a stored value that is not an integer throws instead of falling back
            // to def.
            retVal = Long.valueOf(dbVal).longValue();
        }

        return retVal;
    }

    public static String getString(String keyClass,
                                   String key,
                                   String def)
    {

        // No conversion is done, so a missing row with a null default gives null.
        return yakGetSharedPreference(keyClass, key, def);

    }


    public static boolean
         setBooleanWithDB(SQLiteDatabase db,
                          String keyClass, String key,
                          boolean val)
    {
        return yakSetSharedPreferenceWithDB(
                db, keyClass, key, val ? "1" : "0");
    }


    public static boolean setIntWithDB(SQLiteDatabase db,
                                       String keyClass,
                                    String key,
                                    int val)
    {

        return yakSetSharedPreferenceWithDB(db, keyClass, key, String.valueOf(val));
    }

    public static boolean
        setLongWithDB(SQLiteDatabase db,
                      String keyClass,
                              String key,
          long val)
    {
        return yakSetSharedPreferenceWithDB(db, keyClass, key, String.valueOf(val));
    }


    public static boolean
         setStringWithDB(SQLiteDatabase db,
                         String keyClass,
                          String key,
         String val)
    {
        return yakSetSharedPreferenceWithDB(db, keyClass, key, val);
    }

    public static boolean setBoolean(String keyClass,
                                     String key,
                                     boolean val)
    {
        return yakSetSharedPreference(keyClass, key, val ? "1" : "0");
    }

    public static boolean setInt(String keyClass,
                                 String key,
                                 int val)
    {
        return yakSetSharedPreference(keyClass, key, String.valueOf(val));
    }

    public static boolean setLong(String keyClass, String key,
                                  long val)
    {
        return yakSetSharedPreference(keyClass, key, String.valueOf(val));
    }

    public static boolean setString(String keyClass,
                                    String key,
                                    String val)
    {
        return yakSetSharedPreference(keyClass, key, val);
    }
    
    public static void clearPreferences()
    {
        dbHelper = DBHelper.getInstance(MyApplication.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Deletes the rows of every class, not only one class.
        db.execSQL( "DELETE FROM yak_preferences" );
    }

    public static void clearPreferenceClass(String keyClass)
    {

        dbHelper = DBHelper.getInstance(MyApplication.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        db.execSQL( "DELETE FROM yak_preferences WHERE class = ?", new Object[] { keyClass } );

    }

    public static void clearValue(String keyClass, String key)
    {

        dbHelper = DBHelper.getInstance(MyApplication.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        db.execSQL("DELETE FROM yak_preferences WHERE class = ? AND key = ?",
                                new Object[] { keyClass, key });
    }

    /**
     * The default preferences and the file named "prefs" both go to class "prefs". A key found in
     * both ends up with the value from the file, because that file is written second.
     */
    public static void copyOldPreferencesToTable(SQLiteDatabase db) {
        Context context = MyApplication.getAppContext();
        SharedPreferences preferences;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        copyPreferencesForClass(db, preferences, "prefs");

        preferences = context.getSharedPreferences( "prefs", Context.MODE_PRIVATE );
        copyPreferencesForClass(db, preferences, "prefs");
        preferences = context.getSharedPreferences( "LOGIN", Context.MODE_PRIVATE );
        copyPreferencesForClass(db, preferences, "LOGIN");
        preferences = context.getSharedPreferences( "POLLING_TIME", Context.MODE_PRIVATE );
        copyPreferencesForClass(db, preferences, "POLLING_TIME");

        preferences = context.getSharedPreferences( "ADRESS_BOOK_PREF", Context.MODE_PRIVATE );
        copyPreferencesForClass(db, preferences, "ADRESS_BOOK_PREF");

        preferences = context.getSharedPreferences( "com.google.android.c2dm", Context.MODE_PRIVATE );
        copyPreferencesForClass(db, preferences, "com.google.android.c2dm");
        preferences = context.getSharedPreferences( "InviteDialogPref", Context.MODE_PRIVATE );
        copyPreferencesForClass(db, preferences, "InviteDialogPref");
        preferences = context.getSharedPreferences( "facebook-session", Context.MODE_PRIVATE );
        copyPreferencesForClass(db, preferences, "facebook-session");
    }

    private static void copyPreferencesForClass(SQLiteDatabase db, SharedPreferences sp,
            String keyClass) {
         Boolean tempBoolean = false;
         Long tempLong;
         Integer tempInteger;
         String tempString;
         Object tempObject;

        // Every entry is written through the caller's database, one row per key, as the type
        // checks below choose.
        Map <String, ?> items = sp.getAll();

        for (String key: items.keySet()) {

            tempObject = items.get(key);

            if (tempObject instanceof Boolean) {

                tempBoolean = (Boolean) tempObject;
                setBooleanWithDB(db, keyClass, key, tempBoolean.booleanValue());

                Log.i("YakChat", "Preference: Setting BOOLEAN [" + key + "]");
                }

            else if (tempObject instanceof Long) {

                tempLong = (Long) tempObject;
                setLongWithDB(db, keyClass, key, tempLong.longValue());
                Log.i("YakChat", "Preference: Setting LONG    [" + key + "]");
              }

            else if (tempObject instanceof Integer) {

                tempInteger = (Integer) tempObject;
                setIntWithDB(db, keyClass, key, tempInteger.intValue());
                Log.i("YakChat", "Preference: Setting INTEGER [" + key + "]");

            }
            else {

                // Anything that is not Boolean, Long or Integer is stored as its text, so a Float
                // or a string set is copied too.
                tempString = String.valueOf(tempObject);
                // String.valueOf gives a set's text form, such as "[a, b]", and a null value
                // becomes "null".
                setStringWithDB(db, keyClass, key, tempString);
                Log.i("YakChat", "Preference: Setting OTHER   [" + key + "]");

            }
        }
    }
}
