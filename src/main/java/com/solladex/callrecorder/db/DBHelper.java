/*
 * Keeps call recording details and a list of excluded contact ids in a local SQLite database at
 * schema version 1. Recording rows are keyed by call time and also looked up by a stored name.
 * Each write of that name first passes it through Utilities.getFileNameNoExtension and then
 * lowercases it. Lookups by name ignore case, so mixed-case input still finds the lowercase form.
 * Each method opens the database through the helper itself, so callers need no setup, but they
 * must close any Cursor they get back. The filter table holds one contact id per row and answers
 * whether a contact is excluded.
 */
package com.solladex.callrecorder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solladex.callrecorder.utils.Utilities;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    //Columns
    //Recording
    public static final String RECORDING_COLUMN_CALL_TIME = "call_time";
    public static final String RECORDING_COLUMN_CONTACT_NUMBER = "contact_number";
    public static final String RECORDING_COLUMN_CONTACT_ID = "contact_id";
    /**
     * Holds the name without its extension, in lowercase, as written by insertRecording and
     * updateRecordingByCallTime.
     */
    private static final String RECORDING_COLUMN_RECORDING_NAME = "recording_name";
    public static final String RECORDING_COLUMN_CALL_DIRECTION = "call_direction";
    public static final String RECORDING_COLUMN_COMMENT = "comment";
    //Tables
    private static final String RECORDING_TABLE_NAME = "Recording";
    /**
     * One column, contact_id, listing the contacts whose calls are not recorded.
     */
    private static final String FILTER_TABLE_NAME = "Filter_contacts";
    //Database
    private static final String DATABASE_NAME = "CallRecorder.db";
    //Filter
    private static final String FILTER_CONTACT_ID = "contact_id";


    /**
     * Version 1 is passed to SQLiteOpenHelper; raising it runs onUpgrade, which discards every
     * stored row.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    //Create tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // call_time is the INTEGER PRIMARY KEY, so it aliases the rowid, and two recordings with
        // the same call time cannot both be stored.
        String query =
                "CREATE TABLE " + RECORDING_TABLE_NAME +
                        " (" + RECORDING_COLUMN_CALL_TIME + " INTEGER PRIMARY KEY, " +
                        RECORDING_COLUMN_CALL_DIRECTION + " TEXT, " +
                        RECORDING_COLUMN_CONTACT_NUMBER + " TEXT, " +
                        RECORDING_COLUMN_CONTACT_ID + " TEXT, " +
                        RECORDING_COLUMN_COMMENT + " TEXT, " +
                        RECORDING_COLUMN_RECORDING_NAME + " TEXT " +
                        ")";
        db.execSQL(query);
        // As a TEXT PRIMARY KEY, contact_id makes each excluded id unique, so a second insert of
        // the same id fails.
        query = "CREATE TABLE " + FILTER_TABLE_NAME + " (" + FILTER_CONTACT_ID + " TEXT PRIMARY KEY " + ")";
        db.execSQL(query);
    }

    //Upgrade database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops rather than migrates, so all recording rows and filters are lost before onCreate
        // rebuilds empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + RECORDING_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + FILTER_TABLE_NAME);
        onCreate(db);
    }


    /**
     * Returns the new row id, or -1 when the insert fails, for example when a row with the same
     * callTime already exists.
     */
    public long insertRecording(Long callTime, Boolean callDirection, String contactNumber, String contactId, String comment, String recordingName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(RECORDING_COLUMN_CALL_TIME, callTime);
        contentValues.put(RECORDING_COLUMN_CALL_DIRECTION, callDirection);
        contentValues.put(RECORDING_COLUMN_CONTACT_NUMBER, contactNumber);
        contentValues.put(RECORDING_COLUMN_CONTACT_ID, contactId);
        contentValues.put(RECORDING_COLUMN_COMMENT, comment);
        // This is the form that the name-based update, delete and query compare against.
        contentValues.put(RECORDING_COLUMN_RECORDING_NAME, Utilities.getFileNameNoExtension(recordingName).toLowerCase());
        return db.insert(RECORDING_TABLE_NAME, null, contentValues);
    }

    /**
     * Writes only the columns whose arguments are non-null, so a null leaves that column
     * unchanged, and call_time is never changed here. If every optional argument is null, the
     * ContentValues is empty and SQLiteDatabase.update rejects it with an
     * IllegalArgumentException. Returns the number of rows changed, which is 0 when no row has
     * this time.
     */
    public int updateRecordingByCallTime(Long callTime, Boolean callDirection, String contactNumber, String contactId, String comment,
                                         String recordingName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        if (callDirection != null) {
            contentValues.put(RECORDING_COLUMN_CALL_DIRECTION, callDirection);
        }
        if (contactNumber != null) {
            contentValues.put(RECORDING_COLUMN_CONTACT_NUMBER, contactNumber);
        }
        if (contactId != null) {
            contentValues.put(RECORDING_COLUMN_CONTACT_ID, contactId);
        }
        if (comment != null) {
            contentValues.put(RECORDING_COLUMN_COMMENT, comment);
        }
        if (recordingName != null) {
            contentValues.put(RECORDING_COLUMN_RECORDING_NAME, Utilities.getFileNameNoExtension(recordingName).toLowerCase());
        }
        // LIKE compares the text form of the integer, and the digits of a time hold no wildcard
        // characters. So this matches only the exact value, e.g. 1500000000000.
        String whereClause = RECORDING_COLUMN_CALL_TIME + " LIKE ?";
        String[] whereArgs = {String.valueOf(callTime)};
        return db.update(RECORDING_TABLE_NAME, contentValues, whereClause, whereArgs);
    }

    /**
     * Same null-skipping update, keyed by stored name instead. A non-null callTime moves the row
     * to a new primary key, which fails if another row already holds that time.
     */
    public int updateRecordingByName(Long callTime, Boolean callDirection, String contactNumber, String contactId, String comment,
                                     String recordingName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        if (callDirection != null) {
            contentValues.put(RECORDING_COLUMN_CALL_DIRECTION, callDirection);
        }
        if (contactNumber != null) {
            contentValues.put(RECORDING_COLUMN_CONTACT_NUMBER, contactNumber);
        }
        if (contactId != null) {
            contentValues.put(RECORDING_COLUMN_CONTACT_ID, contactId);
        }
        if (comment != null) {
            contentValues.put(RECORDING_COLUMN_COMMENT, comment);
        }
        if (callTime != null) {
            contentValues.put(RECORDING_COLUMN_CALL_TIME, callTime);
        }
        String whereClause = RECORDING_COLUMN_RECORDING_NAME + " LIKE ?";
        // recordingName must be non-null and is reduced and lowercased as on insert. SQLite's LIKE
        // ignores ASCII case, and a '%' or '_' in the name acts as a wildcard.
        String[] whereArgs = {String.valueOf(Utilities.getFileNameNoExtension(recordingName).toLowerCase())};
        return db.update(RECORDING_TABLE_NAME, contentValues, whereClause, whereArgs);
    }

    /**
     * The name is not lowercased here, but it still matches the lowercase stored form because LIKE
     * ignores ASCII case. Returns the number of rows removed.
     */
    public Integer deleteRecordingByName(String recordingName) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = RECORDING_COLUMN_RECORDING_NAME + " LIKE ?";
        String[] whereArgs = {String.valueOf(Utilities.getFileNameNoExtension(recordingName))};
        return db.delete(RECORDING_TABLE_NAME, whereClause, whereArgs);
    }

    public Integer deleteRecordingByCallTime(Long callTime) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = RECORDING_COLUMN_CALL_TIME + " LIKE ?";
        String[] whereArgs = {String.valueOf(callTime)};
        return db.delete(RECORDING_TABLE_NAME, whereClause, whereArgs);
    }


    /**
     * The Cursor holds every column of the rows whose name equals the reduced name, ignoring case;
     * the caller must close it.
     */
    public Cursor getDataByName(String recordingName) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + RECORDING_TABLE_NAME + " WHERE " + RECORDING_COLUMN_RECORDING_NAME + " = " +
                "? COLLATE NOCASE";
        return db.rawQuery(query, new String[]{String.valueOf(Utilities.getFileNameNoExtension(recordingName))});
    }

    /**
     * The time is bound as text, but it still matches the INTEGER key because the column's integer
     * affinity converts the numeric string before comparing.
     */
    public Cursor getDataByCallTime(Long time) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + RECORDING_TABLE_NAME + " WHERE " + RECORDING_COLUMN_CALL_TIME + " = " +
                "?";
        return db.rawQuery(query, new String[]{String.valueOf(time)});
    }


    /**
     * Only getFilteredContactsList reads this Cursor, and it closes it.
     */
    private Cursor getFilteredContacts() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + FILTER_TABLE_NAME;
        return db.rawQuery(query, null);
    }

    public boolean isContactFiltered(String contactId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + FILTER_TABLE_NAME + " WHERE " + FILTER_CONTACT_ID + " = " + "?";
        // A null contactId is bound as the text "null" by String.valueOf.
        Cursor res = db.rawQuery(query, new String[]{String.valueOf(contactId)});
        // The result is read before the cursor is closed; it is true when at least one row
        // matched.
        boolean isFiltered = res.moveToFirst();
        if (res != null && !res.isClosed()) {
            res.close();
        }
        return isFiltered;
    }

    public ArrayList<String> getFilteredContactsList() {
        ArrayList<String> filteredContactsList = new ArrayList<>();
        Cursor res = getFilteredContacts();
        while (res.moveToNext()) {
            filteredContactsList.add(res.getString(res.getColumnIndex(FILTER_CONTACT_ID)));
        }
        if (res != null && !res.isClosed()) {
            res.close();
        }
        return filteredContactsList;
    }

    /**
     * Returns the row id, or -1 if the id is already in the table, since the primary key forbids
     * duplicates.
     */
    public long insertFilteredContact(String contactId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(FILTER_CONTACT_ID, contactId);
        return db.insert(FILTER_TABLE_NAME, null, contentValues);

    }


    /**
     * A null where clause removes every row of the filter table and leaves recordings untouched.
     */
    public Integer deleteAllFilteredContacts() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(FILTER_TABLE_NAME, null, null);
    }

}
