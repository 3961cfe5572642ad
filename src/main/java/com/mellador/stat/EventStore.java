/*
 * Reads stored analytics events back out of the T_Event SQLite table through StatDbHelper, using
 * one shared instance per process. Each query opens a readable database, walks a cursor, then
 * closes both. The same stack-frame method name is passed to the helper on open and on close.
 */
package com.mellador.stat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.mellador.stat.core.data.bean.Event;

import java.util.ArrayList;

public class EventStore {
    //数据库的帮助类
    private StatDbHelper dbHelper = null;
    private static EventStore instance;
    private static boolean initialized = false;

    protected EventStore(Context context) {
        this.dbHelper = StatDbHelper.create(context);
    }

    /**
     * Only the first context passed is used; later calls return the same instance whatever context
     * they pass.
     */
    public synchronized static EventStore getInstance(Context context) {
        if (instance == null) {
            instance = new EventStore(context);
        }
        return instance;
    }


    public ArrayList<Event> queryEvents() {
        // The method name taken from stack frame 2 is handed to the helper as a tag, and the same
        // expression is passed again to closeDb.
        SQLiteDatabase db = dbHelper.getReadableDb(Thread.currentThread().getStackTrace()[2].getMethodName());

        // When no database is available the result is an empty list, not null.
        if (db == null) {
            return new ArrayList<Event>();
        }

        String sql = "select * from T_Event";

        Cursor cursor = db.rawQuery(sql, null);
        ArrayList<Event> list = new ArrayList<Event>();

        Gson gson = new Gson();
        while (cursor.moveToNext()) {
            int id;
            Event data = null;
            try {
                // Column 0 is the row id and column 1 the event JSON; the row id overwrites the
                // parsed event's id field.
                id = cursor.getInt(0);
                data = gson.fromJson(cursor.getString(1), Event.class);
                data.id = id;
            } catch (Exception e) {
            } finally {
                // A row whose id or JSON cannot be read, or whose JSON parses to null, leaves data
                // null and is skipped without error.
                if (data != null) {
                    list.add(data);
                }
            }
        }
        cursor.close();
        dbHelper.closeDb(db, Thread.currentThread().getStackTrace()[2].getMethodName());
        return list;
    }

    /**
     * 数据库表中 有多少条数据
     */
    public int countEvents() {
        SQLiteDatabase db = dbHelper.getReadableDb(Thread.currentThread().getStackTrace()[2].getMethodName());
        if (db == null) {
            return 0;
        }

        // The count query returns a single row; if reading it fails the count stays 0.
        String sql = "select count(1) as c from T_Event";

        Cursor cursor = db.rawQuery(sql, null);

        int count = 0;
        while (cursor.moveToNext()) {
            try {
                count = cursor.getInt(0);
            } catch (Exception e) {
            }
        }

        cursor.close();
        dbHelper.closeDb(db, Thread.currentThread().getStackTrace()[2].getMethodName());
        return count;
    }

}
