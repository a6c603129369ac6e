/*
 * Stores one working day per crew in the Today table, with start and optional end times kept as
 * epoch milliseconds, a generated sync identifier and a synced flag. A day is open while EndDate
 * is null: getUncompleted finds it and complete stamps its end time. From then on getReadyForSync,
 * getReadyForSyncCount and requiresSync pick it up until Synced is set true and persisted. persist
 * inserts or updates by ID and adds a random UUID as SyncID only on insert. Crew rows and vehicles
 * for the day come from TodayCrewEntity and DRSWagonEntity, keyed by this ID.
 */
package com.torvevia.fmconwayrl.Database.Today;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.Crew.CrewEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSWagonEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TodayEntity
{
    public static String Entity = "Today";

    public static String COL_ID = Entity + "ID";
    public static String COL_Date = "Date";
    public static String COL_EndDate = "EndDate";
    public static String COL_CrewID = "CrewID";
    public static String COL_SyncID = "SyncID";
    public static String COL_StaffID = "StaffID";

    public static String COL_VehicleChecklistID = "VehicleChecklistID";
    public static String COL_Synced = "Synced";

    public static String COL_VehicleID = "VehicleID";

    public int ID;
    public int CrewID;
    public int StaffID;
    /**
     * Start of the day, stored in the Date column as milliseconds.
     */
    public Date Today;
    public Date EndDate;
    public String SyncID;
    public boolean Synced;

    /**
     * Runs a fresh query on each call; the list is not cached on this object.
     */
    public List<TodayCrewEntity> getTodaysCrew(SQLiteDatabase database)
    {
        return TodayCrewEntity.get(ID, database);
    }
    public List<DRSWagonEntity> getVehicles(SQLiteDatabase database){
        return DRSWagonEntity.getAll(ID,database);
    }

    public static void createTable(SQLiteDatabase database)
    {
        database.execSQL("DROP TABLE IF EXISTS " + Entity);

        // Both dates are INTEGER millisecond columns, and only EndDate may be null, which is how
        // an open day is marked.
        database.execSQL("CREATE TABLE " + Entity + " (" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                COL_CrewID + " INTEGER NOT NULL," +
                COL_Date + " INTEGER NOT NULL," +
                COL_EndDate + " INTEGER," +
                COL_SyncID + " TEXT NOT NULL," +
                COL_Synced + " INTEGER NOT NULL," +
                COL_StaffID + " INTEGER NOT NULL," +
                "FOREIGN KEY (" + COL_CrewID + ") REFERENCES " + CrewEntity.Entity + "(" + CrewEntity.COL_ID + ")" +

                ")");
    }

    /**
     * Counts closed but unsynced days for one crew; for example three closed days of which one is
     * synced gives 2. COUNT(*) always yields one row, so the fallback of 0 is only a guard.
     */
    public static int getReadyForSyncCount(int crewID, SQLiteDatabase database)
    {
        String queryString = "SELECT COUNT(*) AS EodCount FROM " + Entity + " WHERE " + COL_CrewID + " = ? AND " + COL_EndDate + " IS NOT NULL AND " +  COL_Synced + " = 0";

        Cursor cursor = database.rawQuery(queryString, new String[] {String.valueOf(crewID)});
        try
        {
            if (cursor.moveToFirst())
            {
                return cursor.getInt(cursor.getColumnIndex("EodCount"));
            }

            return 0;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Synced is not read into the objects, but every row here matched Synced = 0, so the default
     * false is correct for them.
     */
    public static List<TodayEntity> getReadyForSync(int crewID, SQLiteDatabase database)
    {
        String queryString = "SELECT * FROM " + Entity + " WHERE " + COL_CrewID + " = ? AND " + COL_EndDate + " IS NOT NULL AND " +  COL_Synced + " = 0";

        Cursor cursor = database.rawQuery(queryString, new String[] {String.valueOf(crewID)});

        List<TodayEntity> items = new ArrayList<>();

        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    TodayEntity todayEntity = new TodayEntity();
                    todayEntity.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    todayEntity.CrewID = cursor.getInt(cursor.getColumnIndex(COL_CrewID));
                    todayEntity.StaffID = cursor.getInt(cursor.getColumnIndex(COL_StaffID));

                    long todayDateLong = cursor.getLong(cursor.getColumnIndex(COL_Date));
                    todayEntity.Today = new Date(todayDateLong);

                    if (!cursor.isNull(cursor.getColumnIndex(COL_EndDate)))
                    {
                        long endDateLong = cursor.getLong(cursor.getColumnIndex(COL_EndDate));
                        todayEntity.EndDate = new Date(endDateLong);
                    }

                    todayEntity.SyncID = cursor.getString(cursor.getColumnIndex(COL_SyncID));

                    items.add(todayEntity);

                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }

        return items;
    }

    /**
     * Uses the same filter as getReadyForSync but only asks whether at least one row exists,
     * without building objects.
     */
    public static boolean requiresSync(int crewID, SQLiteDatabase database)
    {
        boolean requiresSync = false;

        String queryString = "SELECT * FROM " + Entity + " WHERE " + COL_CrewID + " = ? AND " + COL_EndDate + " IS NOT NULL AND " +  COL_Synced + " = 0";

        Cursor cursor = database.rawQuery(queryString, new String[] {String.valueOf(crewID)});
        try
        {

            if (cursor.moveToFirst())
                requiresSync = true;
        }
        finally
        {
            cursor.close();
        }

        return requiresSync;
    }

    /**
     * Returns the crew's open day, or null if none. With no ORDER BY, which row comes back is
     * unspecified if several are open, and Synced is not loaded.
     */
    public static TodayEntity getUncompleted(int crewID, SQLiteDatabase database)
    {
        TodayEntity todayEntity;
        String queryString = "SELECT * FROM " + Entity + " WHERE " + COL_CrewID + " = ? AND " + COL_EndDate + " IS NULL";

        Cursor cursor = database.rawQuery(queryString, new String[] {String.valueOf(crewID)});
        try
        {
            if (!cursor.moveToFirst())
                return null;

            todayEntity = new TodayEntity();
            todayEntity.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
            todayEntity.CrewID = cursor.getInt(cursor.getColumnIndex(COL_CrewID));
            todayEntity.StaffID = cursor.getInt(cursor.getColumnIndex(COL_StaffID));
            long todayDateLong = cursor.getLong(cursor.getColumnIndex(COL_Date));
            todayEntity.Today = new Date(todayDateLong);

            // The check keeps a null EndDate as a null field; reading it with getLong would
            // otherwise produce a number.
            if (!cursor.isNull(cursor.getColumnIndex(COL_EndDate)))
            {
                long endDateLong = cursor.getLong(cursor.getColumnIndex(COL_EndDate));
                todayEntity.EndDate = new Date(endDateLong);
            }
            todayEntity.SyncID = cursor.getString(cursor.getColumnIndex(COL_SyncID));
        }
        finally
        {
            cursor.close();
        }

        return todayEntity;
    }

    /**
     * Returns the start time in milliseconds, falling back to the current time when no row has
     * this ID.
     */
    public static long GetTodayDate(int todayID, SQLiteDatabase database)
    {
        // Just in case no today can be found
        long todaysDate = new Date().getTime();

        String queryString = "SELECT " + COL_Date + " FROM " + Entity + " WHERE " + COL_ID + " = ? ";

        Cursor cursor = database.rawQuery(queryString, new String[] { String.valueOf(todayID) });
        if(cursor.moveToFirst())
        {
            todaysDate = cursor.getLong(cursor.getColumnIndex(COL_Date));
        }
        cursor.close();

        return todaysDate;
    }

    public void complete(SQLiteDatabase database)
    {
        EndDate = new Date();
        // The timestamp is a long, so it is concatenated as a literal while the ID is bound; only
        // EndDate is written, so other unsaved field changes stay in memory only.
        database.execSQL("UPDATE " + Entity + " SET " + COL_EndDate + " =  " + this.EndDate.getTime() + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(this.ID)});
    }

    public static void delete(int ID, SQLiteDatabase database)
    {
        // Crew rows referencing this day are declared ON DELETE CASCADE in TodayCrewEntity.
        database.execSQL("DELETE FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(ID)});
    }

    public static boolean exists(int id, SQLiteDatabase database)
    {
        boolean exists = false;
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?",
                new String[]{String.valueOf(id)});
        if (cursor.moveToFirst())
        {
            exists = true;
        }

        cursor.close();
        return exists;
    }

    public void persist(SQLiteDatabase database)
    {
        // Updates use getValues, which has no SyncID, so the stored identifier never changes after
        // the first insert.
        if (exists(ID, database))
        {
            database.update(Entity,
                    getValues(),
                    COL_ID + " = ?",
                    new String[]{String.valueOf(ID)});
        }
        else
        {
            // New rows get a fresh sync identifier
            ContentValues contentValues = getValues();
            contentValues.put(COL_SyncID, UUID.randomUUID().toString());
            // insertOrThrow raises SQLException on failure instead of returning -1, so ID is only
            // assigned on success.
            ID = (int) database.insertOrThrow(Entity, null, contentValues);
        }
    }

    /**
     * Today must be set, or getTime throws. Synced is stored as 1 or 0. EndDate is omitted when
     * null, so updating an open day leaves the stored column untouched rather than clearing it.
     */
    protected ContentValues getValues()
    {
        ContentValues values = new ContentValues();
        values.put(COL_CrewID, CrewID);
        values.put(COL_Date, Today.getTime());
        values.put(COL_Synced, Synced);
        values.put(COL_StaffID, StaffID);

        if (EndDate != null)
            values.put(COL_EndDate, EndDate.getTime());

        return values;
    }
}
