/*
 * Reads and writes a SQLite lookup table of measurement codes and descriptions with an active
 * flag. createTable drops and rebuilds the table. getCursor hands out raw rows for cursor-based
 * adapters, while get and getAll map rows into new instances. persist uses exists to choose
 * between update and insert, writing the map from getValues.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FacetMeasurementEntity {

    public static String Entity = "FacetMeasurements";
    public static String COL_ID = "MeasurementID";
    public static String COL_MeasurementCode = "MeasurementCode";
    public static String COL_MeasurementDescription = "MeasurementDescription";
    public static String COL_IsActive = "IsActive";

    public int ID;

    public String MeasurementCode;
    public String MeasurementDescription;
    public boolean IsActive;

    public static void createTable(SQLiteDatabase db) {
        // Any existing table and its rows are discarded before the new schema is created.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        db.execSQL("CREATE TABLE " + Entity + "( "
                + COL_ID + " INTEGER PRIMARY KEY NOT NULL ,"
                + COL_MeasurementCode + " TEXT NOT NULL,"
                + COL_MeasurementDescription + " TEXT NOT NULL,"
                + COL_IsActive + " INTEGER NOT NULL"
                + ")");
    }

    /**
     * Aliases the primary key as _id because Android's CursorAdapter needs a column with that
     * name. The cursor includes inactive rows and has no ORDER BY, and the caller owns it and must
     * close it.
     */
    public static Cursor getCursor(SQLiteDatabase db) {
        return db.rawQuery("SELECT " + COL_ID + " AS _id, * FROM " + Entity, null);
    }

    /**
     * Finds a row by primary key whether or not it is active, and returns null when no row has
     * that ID.
     */
    public static FacetMeasurementEntity get(int id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        FacetMeasurementEntity facetMeasurement = null;
        try {
            if (cursor.moveToFirst()) {
                facetMeasurement = new FacetMeasurementEntity();
                facetMeasurement.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                facetMeasurement.MeasurementCode= cursor.getString(cursor.getColumnIndex(COL_MeasurementCode));
                facetMeasurement.MeasurementDescription = cursor.getString(cursor.getColumnIndex(COL_MeasurementDescription));
                facetMeasurement.IsActive = cursor.getInt(cursor.getColumnIndex(COL_IsActive)) > 0;

            }
        } finally {
            cursor.close();
        }

        return facetMeasurement;
    }

    public static List<FacetMeasurementEntity> getAll(SQLiteDatabase db) {

        List<FacetMeasurementEntity> measurements = new ArrayList<>();

        // Only active rows, sorted by the MeasurementCode text, so codes compare as strings: "10"
        // sorts before "9".
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE "+ COL_IsActive +" = 1 ORDER BY "+COL_MeasurementCode, null);
        try {
            // An empty result skips the loop and returns an empty list.
            if (cursor.moveToFirst()) {
                do {
                    FacetMeasurementEntity facetMeasurement = new FacetMeasurementEntity();
                    facetMeasurement.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    facetMeasurement.MeasurementCode= cursor.getString(cursor.getColumnIndex(COL_MeasurementCode));
                    facetMeasurement.MeasurementDescription = cursor.getString(cursor.getColumnIndex(COL_MeasurementDescription));
                    facetMeasurement.IsActive = cursor.getInt(cursor.getColumnIndex(COL_IsActive)) > 0;
                    measurements.add(facetMeasurement);

                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return measurements;
    }

    /**
     * Any matching row makes this true; the cursor is closed before returning.
     */
    public static boolean exists(int id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }


    /**
     * The result of insert is not stored back, so ID keeps the value getValues wrote as the key. A
     * new instance with ID 0 therefore creates a row with key 0, and a later persist of the same
     * object updates that row.
     */
    public void persist(SQLiteDatabase db) {
        if (exists(ID, db)) {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(ID)});
        } else {
            db.insert(Entity, null, getValues());
        }
    }

    protected ContentValues getValues() {
        ContentValues cv = new ContentValues();
        cv.put(COL_ID, this.ID);
        cv.put(COL_MeasurementCode, this.MeasurementCode);
        cv.put(COL_MeasurementDescription, this.MeasurementDescription);
        // Stored as 1 or 0, which is what the IsActive = 1 filter in getAll tests.
        cv.put(COL_IsActive, this.IsActive);
        return cv;
    }
}
