/*
 * Maps rows of a SQLite MaterialsBrands table to objects. The ID is stored in the MaterialID
 * column, Name in MaterialDescription, and the table also holds a unit and an active flag. get
 * reads all active rows or one row by ID. persist first checks sqlite_master through isTableExists
 * and creates the table if it is absent, then updates or inserts through exists and getValues.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class MaterialBrandEntity {

    /**
     * The constants are final, and the Name field is stored under the column MaterialDescription,
     * so queries must use COL_MaterialName rather than a column named after the field.
     */
    public static final String Entity = "MaterialsBrands";
    public static final String COL_ID = "MaterialID";
    public static final String COL_MaterialName = "MaterialDescription";
    public static final String COL_Unit = "Unit";
    public static final String COL_IsActive = "IsActive";

    public int ID;
    public String Name;
    public String Unit;
    public boolean IsActive;

    public static void createTable(SQLiteDatabase db) {
        // Dropping first wipes any stored brands when this is called directly on an existing
        // table.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        db.execSQL("CREATE TABLE " + Entity + "( "
                + COL_ID + " INTEGER PRIMARY KEY NOT NULL ,"
                + COL_MaterialName + " TEXT NOT NULL,"
                + COL_Unit + " TEXT NOT NULL,"
                + COL_IsActive + " INTEGER NOT NULL"
                + ")");
    }

    /**
     * Only rows with IsActive = 1, unordered; an empty table gives an empty list.
     */
    public static List<MaterialBrandEntity> get(SQLiteDatabase db) {
        List<MaterialBrandEntity> brands = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE "+ COL_IsActive +" = 1", null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    MaterialBrandEntity brand = new MaterialBrandEntity();
                    brand.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    brand.Name = cursor.getString(cursor.getColumnIndex(COL_MaterialName));
                    brand.Unit = cursor.getString(cursor.getColumnIndex(COL_Unit));
                    brand.IsActive = cursor.getInt(cursor.getColumnIndex(COL_IsActive)) > 0;

                    brands.add(brand);
                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }

        return brands;
    }

    /**
     * Returns null when no row has the ID, whether or not the brand is active.
     */
    public static MaterialBrandEntity get(int id, SQLiteDatabase db) {
        MaterialBrandEntity brand = null;

        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE "+ COL_ID + " = ?", new String[]{String.valueOf(id)});
        try {
            if (cursor.moveToFirst()) {
                brand = new MaterialBrandEntity();
                brand.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                brand.Name = cursor.getString(cursor.getColumnIndex(COL_MaterialName));
                brand.Unit = cursor.getString(cursor.getColumnIndex(COL_Unit));
                brand.IsActive = cursor.getInt(cursor.getColumnIndex(COL_IsActive)) > 0;

            }
        }
        finally {
            cursor.close();
        }

        return brand;
    }

    /**
     * True when any row carries the ID.
     */
    public static boolean exists(int id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE "+ COL_ID + " = ?", new String[]{String.valueOf(id)});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Counts sqlite_master rows whose tbl_name matches the table name; a count above zero means
     * the table is present. The method reads no instance state.
     */
    public boolean isTableExists(SQLiteDatabase db)
    {
        boolean tableExists = false;

        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+Entity+"'", null);
        if(cursor!=null)
        {
            if(cursor.getCount()>0)
            {
                tableExists = true;
                cursor.close();
            }
            else{
                cursor.close();
                tableExists = false;
            }
        }

        return  tableExists;
    }

    public void persist(SQLiteDatabase db) {
        // Creating the table here lets persist run on a database where createTable was never
        // called. Because this path runs only when the table is absent, the drop inside
        // createTable finds nothing to discard.
        if(isTableExists(db) == false) {
            createTable(db);
        }
        if (exists(ID, db)) {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(ID)});
        } else {
            // A new instance writes key 0 from getValues; ID then takes the row ID returned by
            // insert, which is -1 on failure.
            this.ID = (int) db.insert(Entity, null, getValues());
        }
    }

    protected ContentValues getValues() {
        ContentValues cv = new ContentValues();
        cv.put(COL_ID, this.ID);
        cv.put(COL_MaterialName, this.Name);
        cv.put(COL_Unit, this.Unit);
        // The boolean is bound as 1 or 0, matching the IsActive = 1 filter in get(db).
        cv.put(COL_IsActive, this.IsActive);
        return cv;
    }
}
