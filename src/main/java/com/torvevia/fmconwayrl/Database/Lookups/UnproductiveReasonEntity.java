/*
 * Maps rows of the UnproductiveReasons SQLite table to plain objects and back. createTable
 * rebuilds the table, getCursor feeds adapter-style views, and get and getAll read rows into
 * objects. persist writes an object back by asking exists whether its ID is stored, then choosing
 * update or insert with the values from getValues. Every method takes the open database from the
 * caller and closes any cursor it opens itself, except getCursor, whose cursor the caller must
 * close.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class UnproductiveReasonEntity {

    public static String Entity = "UnproductiveReasons";
    public static String COL_ID = "UnproductiveReasonID";
    public static String COL_Name = "Name";
    public static String COL_Active = "Active";

    public int ID;
    public String Name;
    public boolean Active;


    public static void createTable(SQLiteDatabase db)
    {
        // Dropping first means each call wipes any stored reasons and starts from an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);

        db.execSQL("CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY NOT NULL ," +
                COL_Name + " TEXT NOT NULL," +
                COL_Active + " INTEGER NOT NULL)");
    }


    public static Cursor getCursor(SQLiteDatabase db)
    {
        // The key is also exposed as _id because Android's CursorAdapter requires a column of that
        // name; there is no filter or ORDER BY, so inactive reasons appear too, in whatever order
        // SQLite yields.
        return db.rawQuery("SELECT " + COL_ID + " AS _id,* FROM " + Entity, null);
    }

    public static UnproductiveReasonEntity get(int id, SQLiteDatabase db) {

        Cursor c = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});

        try {
            // Only the first matching row is read; with no match the method returns null, and the
            // finally block still closes the cursor.
            if (c.moveToFirst()) {
                UnproductiveReasonEntity unproductiveReason = new UnproductiveReasonEntity();
                unproductiveReason.ID = c.getInt(c.getColumnIndex(COL_ID));
                unproductiveReason.Name = c.getString(c.getColumnIndex(COL_Name));
                // Active is stored as an integer, so any value above zero reads as true.
                unproductiveReason.Active = c.getInt(c.getColumnIndex(COL_Active)) > 0;
                return unproductiveReason;
            }
            return null;
        }finally {
            c.close();
        }
    }

    public static List<UnproductiveReasonEntity> getAll(SQLiteDatabase db) {
        List<UnproductiveReasonEntity> unproductiveReasons = new ArrayList<>();

        // Only active reasons are returned, sorted by name; an empty table or no active rows gives
        // an empty list, never null.
        Cursor c = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_Active + " = 1" + " ORDER BY " + COL_Name, null);

        try {
            if (c.moveToFirst()) {
                do {
                    UnproductiveReasonEntity unproductiveReason = new UnproductiveReasonEntity();
                    unproductiveReason.ID = c.getInt(c.getColumnIndex(COL_ID));
                    unproductiveReason.Name = c.getString(c.getColumnIndex(COL_Name));
                    unproductiveReason.Active = c.getInt(c.getColumnIndex(COL_Active)) > 0;
                    unproductiveReasons.add(unproductiveReason);
                } while (c.moveToNext());
            }
            return unproductiveReasons;
        }finally {
            c.close();
        }
    }

    public static boolean exists(int id, SQLiteDatabase db)
    {
        Cursor c = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        boolean exists = c.moveToFirst();
        c.close();
        return exists;
    }

    public void persist(SQLiteDatabase db)
    {
        // Because getValues includes ID, both branches write the object's own key: an existing row
        // with that key is overwritten in place, otherwise a new row is created under the same
        // key, and the insert result is not read back.
        if(exists(ID, db))
        {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(ID)});
        }
        else
        {
            db.insert(Entity, null, getValues());
        }
    }

    protected ContentValues getValues()
    {
        ContentValues cv = new ContentValues();
        cv.put(COL_ID, ID);
        cv.put(COL_Name, Name);
        // ContentValues holds the boolean, which Android binds as 1 or 0, so saved active rows
        // match the Active = 1 filter in getAll.
        cv.put(COL_Active, Active);
        return cv;
    }
}
