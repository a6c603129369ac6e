/*
 * Records log messages with exception text and a timestamp in an SQLite table. persist inserts new
 * entries, taking the generated ID, or updates existing ones. getLogs reads every entry back,
 * while delete and purge remove one row or all rows.
 */
package com.torvevia.fmconwayrl.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogEntity {

    public static String Entity = "Log";
    public static String COL_ID = "ID";
    public static String COL_Message = "Message";
    public static String COL_Exception = "Exception";
    public static String COL_Date = "Date";
    public int ID;
    public String Message;
    public String Exception;
    public Date Date;

    /**
     * Dropping first erases all stored logs.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Entity);

        db.execSQL("CREATE TABLE " + Entity
                + "( " + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + COL_Message + " TEXT NOT NULL, "
                + COL_Exception + " TEXT NOT NULL, "
                + COL_Date + " INTEGER NOT NULL)");
    }

    public static boolean exists(int ID, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(
                "SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?",
                new String[]{String.valueOf(ID)});

        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * A new object's ID is 0, the int default, so it is inserted unless a row with ID 0 already
     * exists. The returned row ID, or -1 if the insert fails, then becomes ID.
     */
    public void persist(SQLiteDatabase db) {
        if (exists(this.ID, db))
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(this.ID)});
        else
            this.ID = (int) db.insert(Entity, null, getValues());
    }

    /**
     * ID is left out so SQLite assigns it. Message, Exception and Date must all be set: the
     * columns are NOT NULL, and a null Date throws NullPointerException at getTime.
     */
    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COL_Message, this.Message);
        values.put(COL_Exception, this.Exception);
        values.put(COL_Date, this.Date.getTime());

        return values;
    }

    public static void delete(int ID, SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(ID)});
    }

    /**
     * Returns all rows with no ORDER BY, so the order is whatever SQLite yields; an empty table
     * gives an empty list.
     */
    public static List<LogEntity> getLogs(SQLiteDatabase db) {
        List<LogEntity> logs = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    LogEntity log = new LogEntity();
                    log.Message = cursor.getString(cursor.getColumnIndex(COL_Message));
                    log.Exception = cursor.getString(cursor.getColumnIndex(COL_Exception));
                    log.Date = new Date(cursor.getLong(cursor.getColumnIndex(COL_Date)));
                    log.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    logs.add(log);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return logs;
    }

    public static void purge(SQLiteDatabase db) {
        // Unlike createTable, this keeps the table and removes only its rows.
        db.execSQL("DELETE FROM " + Entity);
    }
}
