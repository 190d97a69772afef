/*
 * Wraps SQLiteOpenHelper around the file named by RadioUtils.getDatabaseName, opened at schema
 * version 1 with the default cursor factory.
 */
package am.radiogr.dao;

import am.radiogr.util.RadioUtils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the station database that DatabaseCopyTask copies from the assets. Its tables come with
 * that file (user_version 1), so there is nothing to create or upgrade here.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
        // If this version and the file's user_version differ, SQLiteOpenHelper calls onUpgrade
        // (empty here) or onDowngrade when it opens the database.
        super(context, RadioUtils.getDatabaseName(), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
