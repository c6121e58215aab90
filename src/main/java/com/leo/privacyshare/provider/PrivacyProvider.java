/*
 * Serves a single SQLite table through a ContentProvider and ignores the Uri except when building
 * the Uri an insert returns. Selections and values go straight to the table. The database file is
 * created at version 1 on first open, and onUpgrade leaves it as it is.
 */
package com.leo.privacyshare.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The vault's records of hidden files (AppConstants.HIDE_IMAGE_URI), one row per hidden file:
 * where it is now (image_path, image_dir), where it came from (origin_path), the folder it is
 * filed under (classify), a note (extra: a video's duration) and when it was hidden.
 */
public class PrivacyProvider extends ContentProvider {

    public static final String TABLE = "hide_image_leo";
    public static final String ID = "_id";
    public static final String IMAGE_PATH = "image_path";
    public static final String IMAGE_DIR = "image_dir";
    public static final String ORIGIN_PATH = "origin_path";
    public static final String CLASSIFY = "classify";
    public static final String EXTRA = "extra";
    public static final String HIDE_TIME = "hide_time";

    /**
     * The UNIQUE constraint on image_path is what lets insert keep the first row for a path.
     * AUTOINCREMENT ids are not reused after a row is deleted.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + IMAGE_PATH + " TEXT UNIQUE, " + IMAGE_DIR + " TEXT, " + ORIGIN_PATH + " TEXT, "
            + CLASSIFY + " TEXT, " + EXTRA + " TEXT, " + HIDE_TIME + " INTEGER)";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A path already recorded keeps its row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Fills hide_time with the current time in milliseconds only when the caller gave none.
        // The value is written into the caller's own ContentValues.
        if (!values.containsKey(HIDE_TIME)) {
            values.put(HIDE_TIME, System.currentTimeMillis());
        }
        // With CONFLICT_IGNORE, a duplicate image_path gives -1 instead of an exception, so the
        // result is null and the existing row stays. For example, hiding /a.jpg twice leaves one
        // row and returns null the second time.
        long id = helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row; the return value is the number of rows removed.
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    private static final class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, "privacy.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
