/*
 * Maps rows of a SQLite ItemType lookup table (name and active flag) to objects and writes them
 * back. createTable rebuilds the table from scratch. The get overloads read one row by ID or all
 * active rows, and getByProcessAndMaterial reads distinct item-type rows through the alias it.
 * persist checks exists on the ID and then updates or inserts the values from getValues, storing
 * the inserted row ID back in ID.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ItemTypeEntity {

    public static String Entity = "ItemType";
    public static String COL_ID = "ItemTypeID";
    public static String COL_Name = "Name";
    public static String COL_Active = "Active";

    public int ID;

    public boolean Active;

    public String Name;

    public static void createTable(SQLiteDatabase db) {
        // Drops the table first, so existing item types are lost on every call.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        db.execSQL("CREATE TABLE " + Entity + "( "
                + COL_ID + " INTEGER PRIMARY KEY NOT NULL ,"
                + COL_Name + " TEXT NOT NULL,"
                + COL_Active + " INTEGER NOT NULL"
                + ")");
    }

    /**
     * Returns null when no row has the ID and ignores the active flag; the cursor is closed on
     * both branches before returning.
     */
    public static ItemTypeEntity get(int id, SQLiteDatabase db) {
        ItemTypeEntity itemType;

        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            itemType = new ItemTypeEntity();
            itemType.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
            itemType.Name = cursor.getString(cursor.getColumnIndex(COL_Name));
            itemType.Active = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;
        } else {
            itemType = null;
        }
        cursor.close();

        return itemType;
    }

    /**
     * Only rows with Active = 1, unordered; an empty table yields an empty list.
     */
    public static List<ItemTypeEntity> get(SQLiteDatabase db) {
        List<ItemTypeEntity> itemTypes = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_Active + " = 1", null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    ItemTypeEntity itemType = new ItemTypeEntity();
                    itemType.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    itemType.Name = cursor.getString(cursor.getColumnIndex(COL_Name));
                    itemType.Active = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;

                    itemTypes.add(itemType);
                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }

        return itemTypes;
    }

    public static List<ItemTypeEntity> getByProcessAndMaterial(int UnitID, int ElementID, int MaterialID, SQLiteDatabase db) {
        Cursor cursor = null;
        List<ItemTypeEntity> itemTypes = new ArrayList<>();
        // DISTINCT on it.* collapses identical item-type rows into one entry.
        String q = "DISTINCT it.* FROM "+Entity+" it ";

        // The bind values are listed as ElementID, MaterialID, UnitID, an order that differs from
        // the method's parameter order.
        cursor = db.rawQuery("SELECT "+q,new String[]{String.valueOf(ElementID),String.valueOf(MaterialID),String.valueOf(UnitID)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    ItemTypeEntity itemType = new ItemTypeEntity();
                    itemType.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    itemType.Name = cursor.getString(cursor.getColumnIndex(COL_Name));
                    itemType.Active = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;

                    itemTypes.add(itemType);
                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }

        return itemTypes;
    }

    /**
     * True as soon as any row matches the ID.
     */
    public static boolean exists(int id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }


    /**
     * A new instance has ID 0, which getValues writes as the key, so the insert uses key 0.
     * db.insert then returns the row ID, which equals that key, or -1 on failure, and ID takes
     * that value.
     */
    public void persist(SQLiteDatabase db) {
        if (exists(ID, db)) {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(ID)});
        } else {
            this.ID = (int) db.insert(Entity, null, getValues());
        }
    }

    protected ContentValues getValues() {
        ContentValues cv = new ContentValues();
        cv.put(COL_ID, this.ID);
        cv.put(COL_Name, this.Name);
        // The boolean is bound as 1 or 0, matching the readers' "> 0" test and the Active = 1
        // filter.
        cv.put(COL_Active, this.Active);
        return cv;
    }
}
