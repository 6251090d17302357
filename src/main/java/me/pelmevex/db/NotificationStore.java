/*
 * Keeps captured notifications as rows of one SQLite table and maps them back to NotificationItem
 * objects. insert, delete and clearAll write. loadAll and loadLatest share one private query that
 * differs only in sort order and row limit. isTitleInUse tells whether any row still carries a
 * given title.
 */
package me.pelmevex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import me.pelmevex.notificationbox.NotificationItem;

/**
 * The kept notifications, one row each in the app's SQLite database. Each call opens the database
 * and closes it again.
 */
public class NotificationStore extends SQLiteOpenHelper {

    private static final String TABLE = "notifications"; // 表名

    public NotificationStore(Context context) {
        // Schema version 1 with no upgrade steps, so onCreate runs only when the database file
        // does not exist yet.
        super(context, "notifications.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) { // 建表
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " title TEXT, text TEXT, time TEXT, pkg TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(String title, String text, String time, String pkg) { // 保存一条通知
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("text", text);
        values.put("time", time);
        values.put("pkg", pkg);
        // ContentValues binds each value, so quotes such as the one in "two's" need no escaping;
        // db.insert returns -1 on failure and that result is ignored.
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.insert(TABLE, null, values);
        }
    }

    /**
     * Oldest first. The list is mutable, so the main screen can append to it.
     */
    public List<NotificationItem> loadAll() {
        return query("id", null);
    }

    public NotificationItem loadLatest() { // 最后保存的一条
        // Highest id first, one row: after ids 1 to 3 are inserted and 3 is deleted, this gives id
        // 2; an empty table gives null.
        List<NotificationItem> items = query("id DESC", "1");
        return items.isEmpty() ? null : items.get(0);
    }

    private List<NotificationItem> query(String order, String limit) {
        List<NotificationItem> items = new ArrayList<>();
        // Columns are read by position, so this projection order must match the NotificationItem
        // constructor's parameter order.
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor c = db.query(TABLE, new String[]{"id", "title", "time", "pkg", "text"},
                null, null, null, null, order, limit)) {
            while (c.moveToNext()) {
                items.add(new NotificationItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
            }
        }
        return items;
    }

    public void delete(int id) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
        }
    }

    public void clearAll() {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // A null where clause deletes every row; AUTOINCREMENT keeps its counter, so new ids
            // continue after the old ones.
            db.delete(TABLE, null, null);
        }
    }

    public boolean isTitleInUse(String title) { // 是否还有同标题的通知
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor c = db.query(TABLE, new String[]{"id"}, "title = ?",
                new String[]{title}, null, null, null, "1")) {
            return c.moveToFirst();
        }
    }

}
