/*
 * Stores and reads job-to-vehicle link rows in a local SQLite table, each with start and end
 * mileage and fuel readings held as integers. createTable must run before any other call, because
 * it drops and rebuilds the table. After that, persist adds rows, getAll and getAllForVehicle
 * rebuild objects from rows matched on job or vehicle ID, and delete removes a job's rows. The
 * table has no primary key, so a job and vehicle pair stays unique only through the exists check
 * that persist makes before inserting.
 */
package com.torvevia.fmconwayrl.Database.Jobs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class JobVehicleEntity{

    /**
     * The schema, the queries and getValues all use these names, so changing one here changes all
     * three together.
     */
    public static String Entity = "JobVehicleEntity";
    public static String COL_JobID = "JobID";
    public static String COL_VehicleID = "VehicleID";
    public static String COL_EndMileage = "EndMileage";
    public static String COL_StartMileage = "StartMileage";
    public static String COL_StartFuel = "StartFuel";
    public static String COL_EndFuel = "EndFuel";


    public int vehicleID;
    public int jobID;

    public int StartMileage;
    public int EndMileage;

    public int StartFuel;
    public int EndFuel;


    public static void createTable(SQLiteDatabase db){
        // Dropping first means every row already saved is lost each time this runs.
        db.execSQL("DROP TABLE IF EXISTS "+Entity);
        db.execSQL("CREATE TABLE "+Entity +"("+
                COL_VehicleID + " INTEGER NOT NULL," +
                COL_EndMileage+ " INTEGER," +
                COL_StartMileage +" INTEGER," +
                COL_StartFuel +" INTEGER, " +
                COL_EndFuel +" INTEGER, " +
                COL_JobID + " INTEGER NOT NULL )");
    }

    public static boolean exists(int jobID, int vehicleID, SQLiteDatabase db){
        // Both IDs are bound in placeholder order, so jobID 7 with vehicleID 3 matches only rows
        // holding JobID 7 and VehicleID 3.
        Cursor cursor = db.rawQuery("SELECT * FROM "+Entity+" WHERE "+ COL_JobID +" = ?"+" AND "+COL_VehicleID+" = ?",new String[]{String.valueOf(jobID), String.valueOf(vehicleID)});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    public void persist(SQLiteDatabase db){
        // When the pair is already stored, nothing is written, so changed mileage or fuel values
        // on an existing pair never reach the table.
        if (!exists(this.jobID,this.vehicleID, db))
            db.insert(Entity, null, getValues());
    }

    /**
     * Returns every job row for one vehicle ID. The list is empty when none match.
     */
    public static List<JobVehicleEntity> getAllForVehicle(int vehicleId, SQLiteDatabase db){

        List<JobVehicleEntity> vehicles = new ArrayList<>();
        // The query has no ORDER BY, so rows come back in whatever order SQLite yields them.
        Cursor c = db.rawQuery("SELECT * FROM "+Entity+" WHERE "+ COL_VehicleID +" = ?",new String[]{String.valueOf(vehicleId)});

        try{
            if (c.moveToFirst()){
                do{
                    JobVehicleEntity vehicle = new JobVehicleEntity();
                    vehicle.vehicleID = c.getInt(c.getColumnIndex(COL_VehicleID));
                    vehicle.jobID = c.getInt(c.getColumnIndex(COL_JobID));
                    vehicle.StartMileage = c.getInt(c.getColumnIndex(COL_StartMileage));
                    vehicle.EndMileage = c.getInt(c.getColumnIndex(COL_EndMileage));
                    vehicle.StartFuel = c.getInt(c.getColumnIndex(COL_StartFuel));
                    vehicle.EndFuel = c.getInt(c.getColumnIndex(COL_EndFuel));

                    vehicles.add(vehicle);
                }
                while (c.moveToNext());
            }
        }
        finally{
            c.close();
        }
        return vehicles;
    }


    /**
     * Returns every vehicle row stored under one job ID, or an empty list when none match, using
     * the same row mapping as getAllForVehicle.
     */
    public static List<JobVehicleEntity> getAll(int jobId, SQLiteDatabase db){

        List<JobVehicleEntity> vehicles = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM "+Entity+" WHERE "+ COL_JobID +" = ?",new String[]{String.valueOf(jobId)});

        try{
            if (c.moveToFirst()){
                do{
                    JobVehicleEntity vehicle = new JobVehicleEntity();
                    vehicle.vehicleID = c.getInt(c.getColumnIndex(COL_VehicleID));
                    vehicle.jobID = c.getInt(c.getColumnIndex(COL_JobID));
                    vehicle.StartMileage = c.getInt(c.getColumnIndex(COL_StartMileage));
                    vehicle.EndMileage = c.getInt(c.getColumnIndex(COL_EndMileage));
                    vehicle.StartFuel = c.getInt(c.getColumnIndex(COL_StartFuel));
                    vehicle.EndFuel = c.getInt(c.getColumnIndex(COL_EndFuel));

                    vehicles.add(vehicle);
                }
                while (c.moveToNext());
            }
        }
        finally{
            c.close();
        }
        return vehicles;
    }

    public static void delete(int jobId, SQLiteDatabase db){
        // Removes every vehicle row for the job in one statement, whatever their vehicle IDs.
        db.delete(Entity, COL_JobID + "=?", new String[]{String.valueOf(jobId)});
    }

    protected ContentValues getValues(){
        // All six columns are written, so an inserted row takes each field as it stands, including
        // zero for readings never set.
        ContentValues val = new ContentValues();
        val.put(COL_JobID,jobID);
        val.put(COL_VehicleID,vehicleID);
        val.put(COL_StartMileage,StartMileage);
        val.put(COL_EndMileage,EndMileage);
        val.put(COL_StartFuel,StartFuel);
        val.put(COL_EndFuel,EndFuel);
        return val;
    }

}
