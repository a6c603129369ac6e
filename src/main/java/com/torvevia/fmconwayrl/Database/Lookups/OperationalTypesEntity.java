/*
 * Maps rows of the OperationalTypes SQLite table to plain objects and back. createTable rebuilds
 * the table empty, get() reads the active rows into instances, and persist() writes one instance
 * by asking exists() about its ID and then choosing update or insert, with getValues() supplying
 * the columns for both writes. The static column-name strings are shared by every query, so
 * renaming one changes the schema and all reads together.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class OperationalTypesEntity {

    public static String Entity = "OperationalTypes";

    public static String COL_ID = "ID";
    public static String COL_Name = "Name";
    public static String COL_ORDER = "OrderBy";
    public static String COL_Active = "Active";

    public int ID;
    public String Name;
    public int Order;
    public boolean Active;

    public static void createTable(SQLiteDatabase db) {
        // Dropping first means any stored rows are discarded whenever the table is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);

        String CREATE_TABLE =
                "CREATE TABLE " + Entity + "( " +
                        COL_ID + " INTEGER PRIMARY KEY NOT NULL ," +
                        COL_Name + " TEXT NOT NULL," +
                        COL_ORDER + " INTEGER NOT NULL DEFAULT 0," +
                        COL_Active + " INTEGER NOT NULL)";

        db.execSQL(CREATE_TABLE);
    }

    public static Cursor getCursor(SQLiteDatabase db){
        // The key is repeated under the name _id because Android's CursorAdapter requires that
        // column; rows are neither filtered by Active nor sorted, and the caller must close the
        // cursor.
        return db.rawQuery("SELECT " + COL_ID + " AS _id,* FROM " + Entity, null);
    }

    public static List<OperationalTypesEntity> get(SQLiteDatabase db) {
        List<OperationalTypesEntity> ret = new ArrayList<>();

        // Only rows whose Active equals exactly 1 are listed, in ascending Name order; OrderBy is
        // read but plays no part in the sort.
        Cursor cursor = db.rawQuery("SELECT * FROM " +
                Entity +
                " WHERE " + COL_Active + " = 1 " +
                " ORDER BY " + COL_Name,
                null);

        try{
            if (cursor.moveToFirst()) {
                do {
                    OperationalTypesEntity instance = new OperationalTypesEntity();
                    instance.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    instance.Name = cursor.getString(cursor.getColumnIndex(COL_Name));
                    instance.Order = cursor.getInt(cursor.getColumnIndex(COL_ORDER));
                    // Active is stored as an integer, so any positive value reads as true.
                    instance.Active = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;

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
        // The ID is written in both branches, so an instance with ID 7 either overwrites row 7 or
        // creates row 7; the insert result is not read back into ID.
        if (exists(ID, db)) {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[] {String.valueOf(ID)});
        }
        else {
            db.insert(Entity, null, getValues());
        }
    }

    protected ContentValues getValues() {
        ContentValues values = new ContentValues();

        values.put(COL_ID, ID);
        values.put(COL_Name, Name);
        values.put(COL_ORDER, Order);
        values.put(COL_Active, Active);

        return values;
    }

    @Override
    public String toString(){
        // String conversion yields the Name alone, so anything that renders the object as text,
        // such as an ArrayAdapter, shows its name; it is null when Name is unset.
        return Name;
    }
}
