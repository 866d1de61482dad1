/*
 * Wraps an SQLite database that holds a song table. A new list is loaded by calling openTmpDb,
 * then insertTempEntry for each song, then replace. openTmpDb must come first because it sets the
 * shared mDb that the other two use.
 */
package com.selvovan.cavsrsII;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The song list in SQLite: a new list is written to a temporary table that replace() then makes
 * the song table.
 */
public class SongListDb extends SQLiteOpenHelper {
    private static final String DB_NAME = "songlist.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_SONGS = "songs";
    private static final String TABLE_TMP = "songs_tmp";
    private static final String COLUMNS =
            " (lang TEXT, number TEXT, title TEXT, artist TEXT, extra TEXT)";

    /**
     * Set only by openTmpDb; insertTempEntry and replace throw a NullPointerException if called
     * before it.
     */
    private SQLiteDatabase mDb;

    public SongListDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_SONGS + COLUMNS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Opens the database with an empty temporary song table. */
    public void openTmpDb() {
        mDb = getWritableDatabase();
        // Dropping first discards rows left by an import that never reached replace.
        mDb.execSQL("DROP TABLE IF EXISTS " + TABLE_TMP);
        mDb.execSQL("CREATE TABLE " + TABLE_TMP + COLUMNS);
    }

    public void insertTempEntry(String strLang, String strNumber, String strTitle,
            String strArtist, String strExtra) {
        // Bound arguments keep titles that contain quotes from breaking the SQL.
        mDb.execSQL("INSERT INTO " + TABLE_TMP + " VALUES (?, ?, ?, ?, ?)",
                new Object[] { strLang, strNumber, strTitle, strArtist, strExtra });
    }

    /** Makes the temporary table the song table in one transaction. */
    public void replace() {
        mDb.beginTransaction();
        try {
            // The drop and the rename share one transaction, so a failure leaves the old song
            // table in place.
            mDb.execSQL("DROP TABLE IF EXISTS " + TABLE_SONGS);
            mDb.execSQL("ALTER TABLE " + TABLE_TMP + " RENAME TO " + TABLE_SONGS);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }
}
