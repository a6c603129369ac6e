/*
 * Stores incidents in an SQLite table, each row tied to a job, a TodayID and a CrewID, and maps
 * rows to and from IncidentEntity objects. createTable builds the table. persist inserts or
 * updates by ID through getValues, and the get and getAll readers rebuild objects, with Date kept
 * as epoch milliseconds and a SQL NULL ServerID read as null. delete calls
 * ImageEntity.deleteForParent before removing the incident's row.
 */
package com.torvevia.fmconwayrl.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.Images.ImageEntity;
import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class IncidentEntity {

    public static String Entity = "Incident";
    public static String COL_ID = "IncidentID";
    public static String COL_JobID = "JobID";
    public static String COL_TodayID = "TodayID";
    public static String COL_CrewID = "CrewID";
    public static String COL_Description = "Description";
    public static String COL_Date = "Date";
    public static String COL_ServerID = "ServerID";
    /**
     * Set from the row ID that insert returns; an object that has not been saved keeps the int
     * default of 0.
     */
    public int ID;
    public int JobID;
    public int TodayID;
    public int CrewID;
    public String Description;
    public Date Date;
    public String ServerID;


    /**
     * Dropping first erases every incident. SQLite applies the JobID foreign key's ON DELETE
     * CASCADE to job deletions only while foreign key enforcement is on for the connection.
     */
    public static void createTable(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS " + Entity);

        db.execSQL("CREATE TABLE " + Entity
                + "( " + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,"
                + COL_JobID + " INTEGER NOT NULL,"
                + COL_TodayID + " INTEGER NOT NULL,"
                + COL_CrewID + " INTEGER NOT NULL,"
                + COL_Description + " TEXT NOT NULL,"
                + COL_Date + " INTEGER NOT NULL,"
                + COL_ServerID + " TEXT, "
                + "FOREIGN KEY (" + COL_JobID + ") REFERENCES " + JobEntity.Entity + "(" + JobEntity.COL_ID + ") ON DELETE CASCADE ) ");

    }

    public static boolean exists(int ID, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(
                "SELECT * FROM " + Entity
                        + " WHERE " + COL_ID + " = ?",
                new String[]{String.valueOf(ID)});

        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    public void persist(SQLiteDatabase db) {
        // A new object's ID is 0, Java's int default, so it is inserted unless a row with ID 0
        // exists.
        if (exists(this.ID, db))
            db.update(Entity,
                    this.getValues(),
                    COL_ID + " = ?",
                    new String[]{String.valueOf(this.ID)});
        else {
            ContentValues values = getValues();
            // Every inserted row gets a fresh random ServerID, replacing whatever the field held.
            // The field takes it too, so later updates through this object keep it.
            this.ServerID = UUID.randomUUID().toString();
            values.put(COL_ServerID, this.ServerID);
            // db.insert returns the new row ID, or -1 when the insert fails, and that value
            // becomes ID.
            this.ID = (int) db.insert(Entity, null, values);
        }
    }

    /**
     * Leaves out the ID column, so the table assigns it on insert and an update never changes it.
     * Date must be non-null because getTime is called on it, and it is stored as milliseconds
     * since the epoch. ServerID goes in as whatever the field holds, so an update writes it back,
     * or writes NULL when the field is null.
     */
    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COL_TodayID, this.TodayID);
        values.put(COL_JobID, this.JobID);
        values.put(COL_CrewID, this.CrewID);
        values.put(COL_Description, this.Description);
        values.put(COL_Date, this.Date.getTime());
        values.put(COL_ServerID, this.ServerID);

        return values;
    }

    /**
     * Returns every incident with the given TodayID, in the order SQLite yields them, or an empty
     * list when none match. The cursor is closed even if reading throws.
     */
    public static List<IncidentEntity> getAll(int todayID, SQLiteDatabase db) {
        List<IncidentEntity> results = new ArrayList<>();

        Cursor cursor = db.rawQuery(
                "SELECT * FROM " + Entity + " WHERE " + COL_TodayID + " = ?",
                new String[]{String.valueOf(todayID)});

        try {
            if (cursor.moveToFirst()) {
                do {
                    IncidentEntity incident = new IncidentEntity();
                    incident.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    incident.TodayID = cursor.getInt(cursor.getColumnIndex(COL_TodayID));
                    incident.JobID = cursor.getInt(cursor.getColumnIndex(COL_JobID));
                    incident.CrewID = cursor.getInt(cursor.getColumnIndex(COL_CrewID));
                    incident.Description = cursor.getString(cursor.getColumnIndex(COL_Description));
                    // Rebuilds the Date from epoch milliseconds; for example, a stored 86400000
                    // becomes exactly one day after the epoch.
                    incident.Date = new Date(cursor.getLong(cursor.getColumnIndex(COL_Date)));
                    // A SQL NULL in the ServerID column comes back as Java null.
                    incident.ServerID = cursor.isNull(cursor.getColumnIndex(COL_ServerID)) ? null : cursor.getString(cursor.getColumnIndex(COL_ServerID));
                    results.add(incident);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return results;
    }

    /**
     * Works like the TodayID-only getAll but also filters by job. JobID is copied from the
     * argument, which equals the column value for every matching row.
     */
    public static List<IncidentEntity> getAll(int jobID, int todayID, SQLiteDatabase db) {
        List<IncidentEntity> results = new ArrayList<>();

        Cursor cursor = db.rawQuery(
                "SELECT * FROM " + Entity + " WHERE " + COL_JobID + " = ? AND " + COL_TodayID + " = ?",
                new String[]{String.valueOf(jobID), String.valueOf(todayID)});

        try {
            if (cursor.moveToFirst()) {
                do {
                    IncidentEntity incident = new IncidentEntity();
                    incident.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    incident.TodayID = cursor.getInt(cursor.getColumnIndex(COL_TodayID));
                    incident.JobID = jobID;
                    incident.CrewID = cursor.getInt(cursor.getColumnIndex(COL_CrewID));
                    incident.Description = cursor.getString(cursor.getColumnIndex(COL_Description));
                    incident.Date = new Date(cursor.getLong(cursor.getColumnIndex(COL_Date)));
                    incident.ServerID = cursor.isNull(cursor.getColumnIndex(COL_ServerID)) ? null : cursor.getString(cursor.getColumnIndex(COL_ServerID));
                    results.add(incident);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return results;
    }

    public static void delete(int incidentID, SQLiteDatabase db) {

        // Called before the incident's own row is deleted, with the incident ID and this table's
        // name.
        ImageEntity.deleteForParent(incidentID, Entity, db);

        db.execSQL("DELETE FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(incidentID)});

    }

    /**
     * Returns null when no incident has that ID.
     */
    public static IncidentEntity get(int incidentID, SQLiteDatabase db) {

        Cursor cursor = db.rawQuery(
                "SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?",
                new String[]{String.valueOf(incidentID)});
        IncidentEntity incident = null;

        try {
            if (cursor.moveToFirst()) {
                incident = new IncidentEntity();
                incident.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                incident.TodayID = cursor.getInt(cursor.getColumnIndex(COL_TodayID));
                incident.JobID = cursor.getInt(cursor.getColumnIndex(COL_JobID));
                incident.CrewID = cursor.getInt(cursor.getColumnIndex(COL_CrewID));
                incident.Description = cursor.getString(cursor.getColumnIndex(COL_Description));
                incident.Date = new Date(cursor.getLong(cursor.getColumnIndex(COL_Date)));
                incident.ServerID = cursor.isNull(cursor.getColumnIndex(COL_ServerID)) ? null : cursor.getString(cursor.getColumnIndex(COL_ServerID));
            }
        } finally {
            cursor.close();
        }
        return incident;
    }
}
