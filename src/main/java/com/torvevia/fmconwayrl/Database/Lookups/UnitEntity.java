/*
 * Maps the Units table, keyed by UnitID with the name stored in UnitName, to objects whose fields
 * are named name and isActive. get(int) loads one unit or returns null, get(db) lists the active
 * units in table order, and persist() updates when exists() finds the ID or else inserts and
 * copies the insert's row id into ID. createTable must come first, because it drops and recreates
 * the table.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class UnitEntity {

    public static String Entity = "Units";

    public static String COL_ID = "UnitID";
    public static String COL_Name = "UnitName";
    public static String COL_Active = "Active";

    public int ID;
    public String name;
    public boolean isActive;

    public static void createTable(SQLiteDatabase db) {
        // Dropping the table removes every saved unit before the empty table is recreated.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);

        String CREATE_TABLE =
                "CREATE TABLE " + Entity + "( " +
                        COL_ID + " INTEGER PRIMARY KEY NOT NULL ," +
                        COL_Name + " TEXT NOT NULL," +
                        COL_Active + " INTEGER NOT NULL)";

        db.execSQL(CREATE_TABLE);
    }

    public static UnitEntity get(int id, SQLiteDatabase db) {
        String selectQuery = "SELECT * " +
                "FROM " + Entity +
                " WHERE " + COL_ID + " = ?";

        // The ID is passed as a bound argument rather than concatenated into the SQL.
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(id)});


        // At most the first matching row is read; with no match the method returns null, and the
        // cursor is closed on both paths.
        if (cursor.moveToFirst()) {
            UnitEntity unit = new UnitEntity();
            unit.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
            unit.name = cursor.getString(cursor.getColumnIndex(COL_Name));
            // isActive is true for any positive stored value.
            unit.isActive = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;

            cursor.close();

            return unit;
        }

        cursor.close();
        return null;
    }

    public static List<UnitEntity> get(SQLiteDatabase db) {
        List<UnitEntity> ret = new ArrayList<>();

        // No ORDER BY is used, so units come back in SQLite's default order; only rows with Active
        // exactly 1 are included.
        Cursor cursor = db.rawQuery("SELECT * FROM " +
                Entity +
                " WHERE " + COL_Active + " = 1",
                null);

        try{
            if (cursor.moveToFirst()) {
                do {
                    UnitEntity instance = new UnitEntity();
                    instance.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    instance.name = cursor.getString(cursor.getColumnIndex(COL_Name));
                    instance.isActive = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;

                    ret.add(instance);
                }
                while (cursor.moveToNext());
            }
        }finally{
            cursor.close();
        }

        return ret;
    }

    public static boolean exists(int id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[] {String.valueOf(id)});

        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    public void persist(SQLiteDatabase db) {
        if (exists(ID, db)) {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[] {String.valueOf(ID)});
        }
        else {
            // For an INTEGER PRIMARY KEY the returned row id is the key just written, so ID
            // normally keeps its value; SQLiteDatabase.insert returns -1 on failure, and that
            // would overwrite ID.
            ID = (int)db.insert(Entity, null, getValues());
        }
    }

    protected ContentValues getValues() {
        ContentValues values = new ContentValues();

        // The key is sent even on insert, so an instance left at its default ID of 0 creates row 0
        // rather than an auto-numbered one.
        values.put(COL_ID, ID);
        values.put(COL_Name, name);
        values.put(COL_Active, isActive);

        return values;
    }
}
