/*
 * Keeps one record per vehicle checklist in SQLite: the vehicle, a date, and the start and end
 * mileage and fuel readings. Its answers live in VehicleChecklistAnswerEntity's table, which
 * references this table's ID. Deleting a checklist goes through delete here so that the answers
 * are removed first. Records are loaded by ID, by vehicle, or all at once; every reader builds the
 * entity the same way. persist picks update or insert from exists, and getValues supplies the
 * column values for both.
 */
package com.torvevia.fmconwayrl.Database.VehicleChecklists;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VehicleChecklistEntity {

    public static String Entity = "VehicleChecklist";
    public static String COL_ID= "VehicleChecklistID";
    public static String COL_VehicleID= "VehicleID";
    public static String COL_Date= "Date";
    public static String COL_StartMileage = "StartMileage";
    public static String COL_EndMileage = "EndMileage";
    public static String COL_StartFuel = "StartFuel";
    public static String COL_EndFuel = "EndFuel";

    public int ID;
    public int VehicleID;
    /**
     * Must be non-null before persist, because getValues calls getTime on it. It is stored as
     * epoch milliseconds and rebuilt with new Date(long).
     */
    public Date Date;
    public int StartMileage;
    public int EndMileage;
    public int StartFuel;
    public int EndFuel;
    
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Entity );
        // Dropping first erases all existing checklists. Mileage columns are NOT NULL, but the
        // fuel columns allow NULL.
        db.execSQL("CREATE TABLE " + Entity + "( "
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," 
                + COL_VehicleID + " INTEGER NOT NULL,"
                + COL_Date + " INTEGER NOT NULL, "
                + COL_StartMileage + " INTEGER NOT NULL, "
                + COL_EndMileage + " INTEGER NOT NULL, "
                + COL_StartFuel + " INTEGER, "
                + COL_EndFuel + " INTEGER )");
    }

    /**
     * The answers are deleted before their parent row. This way they go even when SQLite foreign
     * key enforcement, and so the cascade, is off.
     */
    public static void delete(int vehicleChecklistId, SQLiteDatabase db) {
        VehicleChecklistAnswerEntity.deleteAllAnswers(vehicleChecklistId, db);
        db.execSQL("DELETE FROM " + VehicleChecklistEntity.Entity + " WHERE " + VehicleChecklistEntity.COL_ID + " = ?", new String[] {String.valueOf(vehicleChecklistId)});
    }

    /**
     * Loads every checklist with no filter or ordering. It returns an empty list when the table is
     * empty.
     */
    public static List<VehicleChecklistEntity> get(SQLiteDatabase db) {
        List<VehicleChecklistEntity> result= new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    VehicleChecklistEntity vehicleChecklistEntity = new VehicleChecklistEntity();
                    vehicleChecklistEntity.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    vehicleChecklistEntity.VehicleID = cursor.getInt(cursor.getColumnIndex(COL_VehicleID));
                    // Reading the stored long back into a Date. For example, a stored value of
                    // 1000 gives a Date one second after the epoch.
                    vehicleChecklistEntity.Date = new Date(cursor.getLong(cursor.getColumnIndex(COL_Date)));
                    vehicleChecklistEntity.StartMileage = cursor.getInt(cursor.getColumnIndex(COL_StartMileage));
                    vehicleChecklistEntity.EndMileage = cursor.getInt(cursor.getColumnIndex(COL_EndMileage));
                    vehicleChecklistEntity.StartFuel = cursor.getInt(cursor.getColumnIndex(COL_StartFuel));
                    vehicleChecklistEntity.EndFuel = cursor.getInt(cursor.getColumnIndex(COL_EndFuel));

                    result.add(vehicleChecklistEntity);
                } while (cursor.moveToNext());
            }
        }
        finally{
            cursor.close();
        }

        return result;
    }

    /**
     * Returns only the first row found for the vehicle, or null. Without ORDER BY, when a vehicle
     * has several checklists the query does not determine which one comes back.
     */
    public static VehicleChecklistEntity getByVehicle(int vehicleId, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_VehicleID + " = ? ", new String[]{String.valueOf(vehicleId)});
        try {
            if (cursor.moveToFirst()) {
                VehicleChecklistEntity vehicleChecklistEntity = new VehicleChecklistEntity();
                vehicleChecklistEntity.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                vehicleChecklistEntity.VehicleID = cursor.getInt(cursor.getColumnIndex(COL_VehicleID));
                vehicleChecklistEntity.Date = new Date(cursor.getLong(cursor.getColumnIndex(COL_Date)));
                vehicleChecklistEntity.StartMileage = cursor.getInt(cursor.getColumnIndex(COL_StartMileage));
                vehicleChecklistEntity.EndMileage = cursor.getInt(cursor.getColumnIndex(COL_EndMileage));
                vehicleChecklistEntity.StartFuel = cursor.getInt(cursor.getColumnIndex(COL_StartFuel));
                vehicleChecklistEntity.EndFuel = cursor.getInt(cursor.getColumnIndex(COL_EndFuel));

                return vehicleChecklistEntity;
            } else {
                return null;
            }
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Looks up a single checklist by its key and returns null when no row has that ID.
     */
    public static VehicleChecklistEntity get(int vehicleChecklistId, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID +" = ?", new String[]{String.valueOf(vehicleChecklistId)});
        try {
            if (cursor.moveToFirst()) {
                VehicleChecklistEntity vehicleChecklistEntity = new VehicleChecklistEntity();
                vehicleChecklistEntity.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                vehicleChecklistEntity.VehicleID = cursor.getInt(cursor.getColumnIndex(COL_VehicleID));
                vehicleChecklistEntity.Date = new Date(cursor.getLong(cursor.getColumnIndex(COL_Date)));
                vehicleChecklistEntity.StartMileage = cursor.getInt(cursor.getColumnIndex(COL_StartMileage));
                vehicleChecklistEntity.EndMileage = cursor.getInt(cursor.getColumnIndex(COL_EndMileage));
                vehicleChecklistEntity.StartFuel = cursor.getInt(cursor.getColumnIndex(COL_StartFuel));
                vehicleChecklistEntity.EndFuel = cursor.getInt(cursor.getColumnIndex(COL_EndFuel));

                return vehicleChecklistEntity;

            } else {
                return null;
            }
        }
        finally {
            cursor.close();
        }
    }
    /**
     * Like the other entities, this only tests for a matching row and closes the cursor
     * immediately.
     */
    public static boolean exists(int id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID +" = ?", new String[]{String.valueOf(id)});
        boolean exists = cursor.moveToFirst();
        cursor.close();

        return exists;
    }

    /**
     * A new entity with ID 0 finds no row and is inserted, after which ID holds the generated key.
     * A failed insert yields -1 from SQLiteDatabase.insert.
     */
    public void persist(SQLiteDatabase db) {
        if (exists(ID, db))
            db.update(Entity, getValues(),COL_ID + " = ?",new String[] { String.valueOf(ID) });
        else {
            ID = (int) db.insert(Entity, null, getValues());
        }
    }

    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(VehicleChecklistEntity.COL_VehicleID, VehicleID);
        // Throws NullPointerException if Date was never set. The ID is not included, so updates
        // keep the key and inserts let SQLite generate it.
        values.put(VehicleChecklistEntity.COL_Date, Date.getTime());
        values.put(VehicleChecklistEntity.COL_StartMileage, StartMileage);
        values.put(VehicleChecklistEntity.COL_EndMileage, EndMileage);
        values.put(VehicleChecklistEntity.COL_StartFuel, StartFuel);
        values.put(VehicleChecklistEntity.COL_EndFuel, EndFuel);

        return values;
    }
}
