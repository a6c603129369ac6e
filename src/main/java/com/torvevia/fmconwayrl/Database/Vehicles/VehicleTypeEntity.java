/*
 * Creates and writes the vehicle type lookup table; VehicleEntity joins on its ID and name to fill
 * a vehicle's Type. persist updates the row with this ID if one exists and otherwise inserts a row
 * with that explicit ID.
 */
package com.torvevia.fmconwayrl.Database.Vehicles;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class VehicleTypeEntity {

    public static String Entity = "VehicleType";

    public static String COL_ID = "VehicleTypeID";
    public static String COL_VehicleType = "VehicleType";
    public static String COL_Active = "Active";

    public int ID;
    public String VehicleType;
    public boolean Active;

    /**
     * Drops the table first, so this erases every type. It leaves the Vehicles table, whose rows
     * reference these IDs, untouched.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        String sql = "CREATE TABLE " + Entity + " ("
                + COL_ID + " INTEGER PRIMARY KEY NOT NULL,"
                + COL_VehicleType + " TEXT NOT NULL,"
                + COL_Active + " INTEGER NOT NULL"
                + ")";

        db.execSQL(sql);
    }

    public static boolean exists(int ID, SQLiteDatabase db){
        Cursor result = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ? ", new String[]{String.valueOf(ID)});
        boolean exists = result.moveToFirst();
        result.close();
        return exists;
    }

    public void persist(SQLiteDatabase db){
        if(exists(this.ID, db)){
            db.update(Entity, this.getValues(), COL_ID + " = ?", new String[]{String.valueOf(this.ID)});
        } else {
            db.insert(Entity, null, this.getValues());
        }
    }

    private ContentValues getValues(){
        ContentValues values = new ContentValues();
        values.put(COL_ID, this.ID);
        values.put(COL_VehicleType, this.VehicleType);
        // Stored as 1 or 0 by ContentValues; nothing in this class reads it back.
        values.put(COL_Active, this.Active);
        return values;
    }
}
