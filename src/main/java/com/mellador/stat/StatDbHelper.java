package com.mellador.stat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class StatDbHelper {

    public static StatDbHelper create(Context context) {
        throw new UnsupportedOperationException("issue #4: StatDbHelper");
    }

    public SQLiteDatabase getReadableDb(String caller) {
        throw new UnsupportedOperationException("issue #4: StatDbHelper");
    }

    public void closeDb(SQLiteDatabase db, String caller) {
        throw new UnsupportedOperationException("issue #4: StatDbHelper");
    }
}
