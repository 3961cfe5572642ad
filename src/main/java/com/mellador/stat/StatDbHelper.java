package com.mellador.stat;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.mellador.stat.core.data.bean.Event;
import com.mellador.stat.utils.Log;

import java.util.List;

/**
 * The stat database: table T_Event holds the queued events, column 0 the id and column 1 the
 * event as JSON. Each use opens the database and closes it again.
 */
public class StatDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "wonder_stat.db";

    private StatDbHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static StatDbHelper create(Context context) {
        return new StatDbHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists T_Event (id integer primary key autoincrement, data text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The open database, or null when it cannot be opened.
     */
    public SQLiteDatabase getReadableDb(String caller) {
        try {
            return getWritableDatabase();
        } catch (Exception e) {
            Log.e("打开统计数据库失败(" + caller + "): " + e);
            return null;
        }
    }

    public void closeDb(SQLiteDatabase db, String caller) {
        if (db != null) {
            db.close();
        }
    }

    /**
     * Queues one event.
     */
    public void insertEvent(Event event) {
        SQLiteDatabase db = getReadableDb("insertEvent");
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("data", new Gson().toJson(event));
        db.insert("T_Event", null, values);
        closeDb(db, "insertEvent");
    }

    /**
     * Removes the given events (by id) once they were sent.
     */
    public void deleteEvents(List<Event> events) {
        SQLiteDatabase db = getReadableDb("deleteEvents");
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            for (Event event : events) {
                db.delete("T_Event", "id = ?", new String[]{String.valueOf(event.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            closeDb(db, "deleteEvents");
        }
    }
}
