/*
 * Persists and loads entries of the SurfacePreparations lookup table keyed by
 * SurfacePreparationID. createTable must run first, since it drops and recreates the table; after
 * that persist() saves an instance, choosing update or insert by calling exists() on its ID, and
 * get() reads back the active entries alphabetically. getCursor() returns every row raw for list
 * widgets.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SurfacePreparationEntity {

    public static String Entity = "SurfacePreparations";

    public static String COL_ID = "SurfacePreparationID";
    public static String COL_Name = "Name";
    public static String COL_Active = "Active";

    public int ID;
    public String Name;
    public boolean Active;

    public static void createTable(SQLiteDatabase db) {
        // Any earlier SurfacePreparations rows are thrown away here along with the old table.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);

        String CREATE_TABLE =
                "CREATE TABLE " + Entity + "( " +
                        COL_ID + " INTEGER PRIMARY KEY NOT NULL ," +
                        COL_Name + " TEXT NOT NULL," +
                        COL_Active + " INTEGER NOT NULL)";

        db.execSQL(CREATE_TABLE);
    }

    public static Cursor getCursor(SQLiteDatabase db){
        // The extra _id column lets Android list adapters bind this cursor directly; the returned
        // cursor stays open until the caller closes it.
        return db.rawQuery("SELECT " + COL_ID + " AS _id,* FROM " + Entity, null);
    }

    public static List<SurfacePreparationEntity> get(SQLiteDatabase db) {
        List<SurfacePreparationEntity> ret = new ArrayList<>();

        // Filtering on Active = 1 hides deactivated entries, and ORDER BY Name sorts the list
        // alphabetically by name.
        Cursor cursor = db.rawQuery("SELECT * FROM " +
                        Entity +
                        " WHERE " + COL_Active + " = 1 " +
                        " ORDER BY " + COL_Name,
                null);

        try{
            if (cursor.moveToFirst()) {
                do {
                    SurfacePreparationEntity instance = new SurfacePreparationEntity();
                    instance.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    instance.Name = cursor.getString(cursor.getColumnIndex(COL_Name));
                    // Active comes back as an integer, so a stored 1 maps to true and 0 maps to
                    // false.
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
        // Update and insert both carry the instance's own ID, so an existing row is replaced field
        // by field and a missing one is created under that same key.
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
        // ContentValues binds the boolean as 1 or 0, matching the integer column and the Active =
        // 1 filter in get().
        values.put(COL_Active, Active);

        return values;
    }
}
