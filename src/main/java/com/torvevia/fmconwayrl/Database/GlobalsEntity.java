/*
 * Keeps string key/value pairs in one SQLite table, one row per key. createTable must run before
 * the other calls. getGlobal and exists read by key, persist writes the object's current pair, and
 * delete removes it.
 */
package com.torvevia.fmconwayrl.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class GlobalsEntity {

    public static String Entity = "Globals";
    public static String COL_Key = "Key";
    public static String COL_Value = "Value";

    public String Key;
    public String Value;

    /**
     * Drops any existing table first, so calling this again erases every stored pair.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Entity);

        db.execSQL("CREATE TABLE " + Entity
                + "(" + COL_Key + " TEXT PRIMARY KEY NOT NULL,"
                + COL_Value + " TEXT NOT NULL )");

    }

    /**
     * Returns null when no row has the key; otherwise a new object built from that row.
     */
    public static GlobalsEntity getGlobal(String key, SQLiteDatabase db) {
        Cursor cursor = db.query(Entity,
                new String[]{COL_Key, COL_Value},
                COL_Key + " = ?",
                new String[]{key}, null, null, null);

        GlobalsEntity global = null;

        try {
            if (cursor.moveToFirst()) {
                global = new GlobalsEntity();

                global.Key = cursor.getString(cursor.getColumnIndex(COL_Key));
                global.Value = cursor.getString(cursor.getColumnIndex(COL_Value));
            }
        } finally {
            cursor.close();
        }
        return global;
    }

    public static boolean exists(String key, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(
                "SELECT * FROM " + Entity
                        + " WHERE " + COL_Key + " = ?",
                new String[]{key});

        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Updates the row when the key is already present and inserts otherwise, so each key keeps one
     * row. Key and Value must be non-null, as both columns are NOT NULL.
     */
    public void persist(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(COL_Key, Key);
        values.put(COL_Value, Value);

        if (exists(this.Key, db))
            db.update(Entity,
                    values,
                    COL_Key + " =  ?",
                    new String[]{Key});
        else
            db.insert(Entity, null, values);
    }

    /**
     * Deleting a key that has no row changes nothing.
     */
    public static void delete(String key, SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + Entity
                        + " WHERE " + COL_Key + " = ?",
                new String[]{key});
    }
}
