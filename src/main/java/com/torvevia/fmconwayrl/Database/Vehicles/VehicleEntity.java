/*
 * Maps vehicle rows in a local SQLite table to plain objects and back. The static members build
 * the table and read rows, joining each vehicle to its type row to fill the Type name. persist
 * writes an instance by checking for its ID and then updating or inserting. The column-name
 * constants feed both the schema and every query and ContentValues built here, so renaming one
 * changes all of them at once.
 */
package com.torvevia.fmconwayrl.Database.Vehicles;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class VehicleEntity {

    public static String Entity = "Vehicles";

    public static String COL_ID = "VehicleID";
    public static String COL_Reg = "Reg";
    public static String COL_TypeID = "TypeID";
    public static String COL_Active = "Active";
    public static String COL_Mileage = "Mileage";
    public static String COL_Fuel = "Fuel";

    public int ID;
    public String Reg;
    public int TypeID;
    /**
     * Filled only by the joined reads and never written back, since getValues has no Type column.
     */
    public String Type;
    public boolean Active;
    public int Mileage;
    public int Fuel;

    /**
     * Drops any existing table first, so calling this erases every stored vehicle. Under the
     * foreign key, TypeID must match a VehicleType row's ID.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        String sql = "CREATE TABLE " + Entity + " ("
                + COL_ID + " INTEGER PRIMARY KEY NOT NULL,"
                + COL_Reg + " TEXT NOT NULL,"
                + COL_TypeID + " INTEGER NOT NULL,"
                + COL_Active + " INTEGER NOT NULL,"
                + COL_Mileage + " INTEGER NOT NULL,"
                + COL_Fuel + " INTEGER NOT NULL, FOREIGN KEY ("
                + COL_TypeID + ") REFERENCES " + VehicleTypeEntity.Entity + "(" + VehicleTypeEntity.COL_ID + ")"
                + ")";

        db.execSQL(sql);
    }

    /**
     * True when at least one row has this ID. The cursor is closed before the result is returned.
     */
    public static boolean exists(int ID, SQLiteDatabase db){
        Cursor result = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(ID)});
        boolean exists = result.moveToFirst();
        result.close();
        return exists;
    }

    /**
     * Returns null when no vehicle has this ID, and also when its TypeID has no matching type row,
     * because the INNER JOIN drops such vehicles. So exists can be true while this returns null.
     * Inactive vehicles are still returned.
     */
    public static VehicleEntity get(int id, SQLiteDatabase db) {
        String sql = "SELECT v." + COL_ID + ", v." + COL_Reg + ", v." + COL_TypeID + ", v." + COL_Active + ", v." + COL_Mileage + ", v." + COL_Fuel + ", vt." + VehicleTypeEntity.COL_VehicleType + " FROM " + Entity + " v " +
                "INNER JOIN " + VehicleTypeEntity.Entity + " vt ON v." + COL_TypeID + " = vt." + VehicleTypeEntity.COL_ID + " WHERE " + COL_ID + " = ?";

        Cursor result = db.rawQuery(sql, new String[]{String.valueOf(id)});
        try {
            if (result.moveToFirst()) {
                VehicleEntity vehicle = new VehicleEntity();
                vehicle.ID = result.getInt(result.getColumnIndex(COL_ID));
                vehicle.Reg = result.getString(result.getColumnIndex(COL_Reg));
                vehicle.TypeID = result.getInt(result.getColumnIndex(COL_TypeID));
                // SQLite has no boolean type, so Active is stored as an integer and any value
                // above 0 reads as true.
                vehicle.Active = result.getInt(result.getColumnIndex(COL_Active)) > 0;
                vehicle.Mileage = result.getInt(result.getColumnIndex(COL_Mileage));
                vehicle.Type = result.getString(result.getColumnIndex(VehicleTypeEntity.COL_VehicleType));
                vehicle.Fuel = result.getInt(result.getColumnIndex(COL_Fuel));
                return vehicle;
            } else {
                return null;
            }
        } finally {
            result.close();
        }
    }

    public static List<VehicleEntity> getAll(SQLiteDatabase db) {

        List<VehicleEntity> vehicles = new ArrayList<>();

        // Returns only vehicles whose Active is 1, sorted by Reg. The same INNER JOIN skips
        // vehicles whose type row is missing, and an empty table gives an empty list.
        String sql = "SELECT v." + COL_ID + ", v." + COL_Reg + ", v." + COL_TypeID + ", v." + COL_Active + ", v." + COL_Mileage + ", v." + COL_Fuel + ", vt." + VehicleTypeEntity.COL_VehicleType + " FROM " + Entity + " v " +
                "INNER JOIN " + VehicleTypeEntity.Entity + " vt ON v." + COL_TypeID + " = vt." + VehicleTypeEntity.COL_ID + " WHERE v." + COL_Active + " = 1 " +
                " ORDER BY v." + COL_Reg;
        Cursor result = db.rawQuery(sql, null);
        try {
            if (result.moveToFirst()) {
                do {
                    VehicleEntity vehicle = new VehicleEntity();
                    vehicle.ID = result.getInt(result.getColumnIndex(COL_ID));
                    vehicle.Reg = result.getString(result.getColumnIndex(COL_Reg));
                    vehicle.TypeID = result.getInt(result.getColumnIndex(COL_TypeID));
                    vehicle.Type = result.getString(result.getColumnIndex(VehicleTypeEntity.COL_VehicleType));
                    vehicle.Active = result.getInt(result.getColumnIndex(COL_Active)) > 0;
                    vehicle.Mileage = result.getInt(result.getColumnIndex(COL_Mileage));
                    vehicle.Fuel = result.getInt(result.getColumnIndex(COL_Fuel));
                    vehicles.add(vehicle);
                } while (result.moveToNext());
            }
        } finally {
            result.close();
        }
        return vehicles;
    }

    /**
     * The caller's ID is the key. An existing row with that ID has every column overwritten;
     * otherwise a new row is inserted using that same ID.
     */
    public void persist(SQLiteDatabase db){
        if(exists(this.ID, db)){
            db.update(Entity, this.getValues(), COL_ID + " = ?", new String[]{String.valueOf(this.ID)});
        } else {
            db.insert(Entity, null, this.getValues());
        }
    }

    private ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COL_ID, this.ID);
        values.put(COL_Reg, this.Reg);
        values.put(COL_TypeID, this.TypeID);
        // ContentValues binds a boolean as 1 or 0, which is what the Active = 1 filter in getAll
        // matches.
        values.put(COL_Active, this.Active);
        values.put(COL_Mileage, this.Mileage);
        values.put(COL_Fuel, this.Fuel);
        return values;
    }
}
