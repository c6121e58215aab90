/*
 * Stores notices in one SQLite table and rebuilds ChatMessage objects from its rows. save inserts
 * with CONFLICT_IGNORE on the unique server_id, which is how repeats are detected, and every read
 * goes through query with the owner_id filter from SELECT, so one user's rows never show for
 * another. The helper is created lazily with the App context on first use, and the database is
 * opened writable for reads and writes alike.
 */
package com.leo.privacyshare.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.leo.network.model.MessageBean;
import com.leo.network.model.MessageContent;
import com.leo.privacyshare.App;
import com.leo.privacyshare.chat.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications kept on this device (SQLite notice.db, table message), one row per server
 * message, per recipient (owner_id). Lists come newest first (largest _id first). Every unread row
 * is newer than every read one: the list marks all it shows read, and later arrivals get larger ids.
 * Calls block: run them off the main thread.
 */
public enum MessageRepository {
    INSTANCE;

    public static final String TABLE = "message";
    /**
     * server_id UNIQUE makes inserting the same server message again a no-op; _id AUTOINCREMENT
     * never reuses the id of a deleted row, so a newer row always gets a larger id.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "server_id TEXT UNIQUE, owner_id TEXT, msg_type INTEGER, read_status INTEGER, time INTEGER, "
            + "sender_id TEXT, sender_name TEXT, sender_avatar TEXT, thumb TEXT, base_id TEXT, base_name TEXT, "
            + "file_id TEXT, asset_type INTEGER, is_owner INTEGER, report_reason TEXT)";
    /**
     * Ends with a space after the owner filter; each query appends its AND clause and passes uid
     * as the first argument.
     */
    private static final String SELECT = "SELECT * FROM " + TABLE + " WHERE owner_id = ? ";
    private static final int PAGE_SIZE = 20;

    private DbHelper helper;

    /**
     * synchronized so two threads cannot each create a helper; after the first call
     * getWritableDatabase hands back the helper's open database.
     */
    private synchronized SQLiteDatabase db() {
        if (helper == null) {
            helper = new DbHelper(App.getInstance());
        }
        return helper.getWritableDatabase();
    }

    /**
     * Keeps a message the server holds for uid, unread. Null when it is kept already.
     */
    public ChatMessage save(String uid, MessageBean bean) {
        // A bean without content is stored with empty sender, base and file fields, and the
        // returned message holds that same empty content.
        MessageContent c = bean.mContent == null ? new MessageContent() : bean.mContent;
        ContentValues values = new ContentValues();
        values.put("server_id", bean.mId);
        values.put("owner_id", uid);
        values.put("msg_type", bean.mMessageType);
        // Every new row starts unread and turns read only through markAsRead.
        values.put("read_status", 0);
        values.put("time", bean.mTs);
        values.put("sender_id", c.mUid);
        values.put("sender_name", c.mName);
        values.put("sender_avatar", c.mAvatar);
        values.put("thumb", c.mThumb);
        values.put("base_id", c.mBaseId);
        values.put("base_name", c.mBaseName);
        values.put("file_id", c.mFileId);
        values.put("asset_type", c.mAssetType);
        values.put("is_owner", c.isOwner ? 1 : 0);
        values.put("report_reason", c.mReportReason);
        // With CONFLICT_IGNORE, insertWithOnConflict returns -1 when the server_id already exists,
        // which the next line turns into null.
        long id = db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // Built from the new _id and the bean's own fields rather than by reading the row back.
        return id < 0 ? null : new ChatMessage(id, bean.mMessageType, 0, bean.mTs, c);
    }

    public List<ChatMessage> getUnreadMessages(String uid) {
        return query(SELECT + "AND read_status = 0 ORDER BY _id DESC", uid);
    }

    public int getUnreadCount(String uid) {
        // Counts by building the unread list, so the count always matches what getUnreadMessages
        // returns; e.g. 3 unread rows give 3.
        return getUnreadMessages(uid).size();
    }

    public void markAsRead(List<ChatMessage> messages) {
        SQLiteDatabase db = db();
        ContentValues values = new ContentValues();
        values.put("read_status", 1);
        // One transaction, so either all rows turn read or, if an update throws, none do.
        db.beginTransaction();
        try {
            for (ChatMessage message : messages) {
                // Matches by _id alone, without the owner filter.
                db.update(TABLE, values, "_id = ?", new String[]{String.valueOf(message.getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Up to count read messages older than lastId (0: the newest read ones).
     */
    public List<ChatMessage> getReadMessages(String uid, long lastId, int count) {
        return query(SELECT + "AND read_status = 1 AND _id < ? ORDER BY _id DESC LIMIT ?",
                uid, String.valueOf(lastId == 0 ? Long.MAX_VALUE : lastId), String.valueOf(count));
    }

    /**
     * The page of messages older than minId.
     */
    public List<ChatMessage> loadMoreMessages(long minId, String uid) {
        // Read and unread rows alike, PAGE_SIZE (20) at a time; minId 0 returns nothing, as no _id
        // is below 1.
        return query(SELECT + "AND _id < ? ORDER BY _id DESC LIMIT ?", uid, String.valueOf(minId),
                String.valueOf(PAGE_SIZE));
    }

    /**
     * The newest message older than id, or null.
     */
    public ChatMessage getNextMessage(long id, String uid) {
        // The given id need not exist any more, since the comparison needs no such row.
        List<ChatMessage> list = query(SELECT + "AND _id < ? ORDER BY _id DESC LIMIT 1", uid, String.valueOf(id));
        return list.isEmpty() ? null : list.get(0);
    }

    public void deleteMessage(long id) {
        db().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    private List<ChatMessage> query(String sql, String... args) {
        List<ChatMessage> list = new ArrayList<>();
        // Every argument is bound as text; against the INTEGER _id column it is compared as a
        // number, so ids order numerically.
        Cursor cursor = db().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                MessageContent c = new MessageContent();
                c.mUid = text(cursor, "sender_id");
                c.mName = text(cursor, "sender_name");
                c.mAvatar = text(cursor, "sender_avatar");
                c.mThumb = text(cursor, "thumb");
                c.mBaseId = text(cursor, "base_id");
                c.mBaseName = text(cursor, "base_name");
                c.mFileId = text(cursor, "file_id");
                c.mAssetType = cursor.getInt(cursor.getColumnIndexOrThrow("asset_type"));
                // save writes 1 or 0, so any other value would read as false.
                c.isOwner = cursor.getInt(cursor.getColumnIndexOrThrow("is_owner")) == 1;
                c.mReportReason = text(cursor, "report_reason");
                list.add(new ChatMessage(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("msg_type")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("read_status")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("time")), c));
            }
        } finally {
            // Closed in finally, so an exception such as getColumnIndexOrThrow on a missing column
            // does not leave the cursor open.
            cursor.close();
        }
        return list;
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static final class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            // Version 1; onCreate runs only when notice.db does not exist yet, so a changed
            // CREATE_TABLE does not reach a database already on the device.
            super(context, "notice.db", null, 1);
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
