/*
 * Maps rows of a SQLite lookup table of materials (code, description, unit and active flag) to
 * plain objects and writes them back. createTable defines the schema and wipes any existing table.
 * The two get overloads read rows into new instances. persist calls exists on the instance's ID to
 * choose between update and insert, and both paths write the column map built by getValues.
 * Booleans are stored as integers and read back as true for any value above zero.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FacetMaterialEntity {

    /**
     * Table and column names used by every query and by getValues; renaming one changes both the
     * schema createTable builds and the columns the readers look up.
     */
    public static String Entity = "FacetMaterials";
    public static String COL_ID = "MaterialID";
    public static String COL_MaterialCode = "MaterialCode";
    public static String COL_MaterialDescription = "MaterialDescription";
    public static String COL_Unit = "Unit";
    public static String COL_IsActive = "IsActive";

    public int ID;

    public String MaterialCode;
    public String MaterialDescription;
    public String Unit;
    public boolean IsActive;

    /**
     * Drops before creating, so calling this on a populated database discards every stored
     * material.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        db.execSQL("CREATE TABLE " + Entity + "( "
                + COL_ID + " INTEGER PRIMARY KEY NOT NULL ,"
                + COL_MaterialCode + " TEXT NOT NULL,"
                + COL_MaterialDescription + " TEXT NOT NULL,"
                + COL_Unit + " TEXT NOT NULL,"
                + COL_IsActive + " INTEGER NOT NULL"
                + ")");
    }

    /**
     * Returns only rows whose IsActive is 1, in whatever order SQLite yields them; an empty table
     * gives an empty list, not null.
     */
    public static List<FacetMaterialEntity> get(SQLiteDatabase db) {
        List<FacetMaterialEntity>  materials = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE "+ COL_IsActive +" = 1", null);
        try {
            // moveToFirst is false on an empty result, which skips the do-while so no read is
            // attempted on a missing row.
            if (cursor.moveToFirst()) {
                do {
                    FacetMaterialEntity material = new FacetMaterialEntity();
                    material.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    material.MaterialCode= cursor.getString(cursor.getColumnIndex(COL_MaterialCode));
                    material.MaterialDescription = cursor.getString(cursor.getColumnIndex(COL_MaterialDescription));
                    material.Unit = cursor.getString(cursor.getColumnIndex(COL_Unit));
                    material.IsActive = cursor.getInt(cursor.getColumnIndex(COL_IsActive)) > 0;

                    materials.add(material);

                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return materials;
    }

    /**
     * Looks up by primary key without the active filter, so inactive materials are still returned;
     * the result is null when no row has that ID.
     */
    public static FacetMaterialEntity get(int id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        FacetMaterialEntity material = null;
        try {
            if (cursor.moveToFirst()) {
                material = new FacetMaterialEntity();
                material.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                material.MaterialCode= cursor.getString(cursor.getColumnIndex(COL_MaterialCode));
                material.MaterialDescription = cursor.getString(cursor.getColumnIndex(COL_MaterialDescription));
                material.Unit = cursor.getString(cursor.getColumnIndex(COL_Unit));
                material.IsActive = cursor.getInt(cursor.getColumnIndex(COL_IsActive)) > 0;


            }
        } finally {
            cursor.close();
        }

        return material;
    }

    /**
     * True when any row matches; the row's contents are never read.
     */
    public static boolean exists(int id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }


    /**
     * getValues writes the ID as the key, so a fresh instance with ID 0 is inserted under key 0.
     * After an insert, ID takes the row ID returned by db.insert, which for an INTEGER PRIMARY KEY
     * column is the key itself, or -1 if the insert fails.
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
        cv.put(COL_MaterialCode, this.MaterialCode);
        cv.put(COL_MaterialDescription, this.MaterialDescription);
        cv.put(COL_Unit, this.Unit);
        // The boolean is bound as 1 or 0, which matches the "= 1" filter in get(db).
        cv.put(COL_IsActive, this.IsActive);
        return cv;
    }
}
