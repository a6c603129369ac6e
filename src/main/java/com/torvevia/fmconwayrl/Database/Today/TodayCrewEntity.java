/*
 * Maps rows of the TodayCrew table, each linking one staff member to one Today record with work
 * and break minutes, between SQLite and plain objects. createTable drops and rebuilds the table.
 * The two get methods read matching rows, then load related objects through CrewEntity.get and
 * StaffEntity.getWithCrews, which run further queries while the cursor is still open. persist
 * chooses insert or update by checking the row ID with exists, and getValues supplies the columns
 * for both paths. The schema declares ON DELETE CASCADE from Today to these rows.
 */
package com.torvevia.fmconwayrl.Database.Today;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.Crew.CrewEntity;
import com.torvevia.fmconwayrl.Database.StaffEntity;

import java.util.ArrayList;
import java.util.List;

public class TodayCrewEntity
{
    public static final String Entity = "TodayCrew";
    public static final String COL_ID = Entity + "ID";

    public static final String COL_TodayID = "TodayID";
    public static final String COL_StaffID = "StaffID";
    public static final String COL_WorkMin = "WorkMins";
    public static final String COL_BreakMin = "BreakMins";

    public int ID;
    public int TodayID;
    public int StaffID;
    public int WorkMins;
    public int BreakMins;

    public CrewEntity Crew;
    public StaffEntity Staff;

    public static void createTable(SQLiteDatabase database)
    {
        // Dropping first means any call wipes every stored crew row, since the CREATE that follows
        // has no IF NOT EXISTS guard.
        database.execSQL("DROP TABLE IF EXISTS " + Entity);

        database.execSQL("CREATE TABLE " + Entity + " (" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                COL_TodayID + " INTEGER NOT NULL," +
                COL_StaffID + " INTEGER NOT NULL," +
                COL_WorkMin + " INTEGER NOT NULL DEFAULT 0," +
                COL_BreakMin + " INTEGER NOT NULL DEFAULT 0," +

                "FOREIGN KEY (" + COL_TodayID + ") REFERENCES " + TodayEntity.Entity + "(" + TodayEntity.COL_ID + ") ON DELETE CASCADE," +
                "FOREIGN KEY (" + COL_StaffID + ") REFERENCES " + StaffEntity.Entity + "(" + StaffEntity.COL_ID + ")" +

                ")");
    }

    /**
     * Removes all crew rows of one Today; the ID is bound as a parameter rather than concatenated
     * into the SQL.
     */
    public static void clearStaffFor(int todayID, SQLiteDatabase database)
    {
        database.execSQL("DELETE FROM " + Entity + " WHERE " + COL_TodayID + " = ? ", new String[]{String.valueOf(todayID)});
    }

    /**
     * Deletes only rows matching both IDs; if the same pair was stored more than once, every copy
     * is removed.
     */
    public static void removeStaffFromToday(int todayID, int staffID, SQLiteDatabase database)
    {
        database.execSQL("DELETE FROM " + Entity + " WHERE " + COL_TodayID + " = ? AND " + COL_StaffID + " = ?", new String[]{String.valueOf(todayID), String.valueOf(staffID)});
    }

    /**
     * Returns the first row matching the Today/staff pair, or null when none matches; further
     * duplicate rows are ignored.
     */
    public static TodayCrewEntity get(int todayID, int staffID, SQLiteDatabase database)
    {
        TodayCrewEntity crewMember;
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_TodayID + " = ? AND " + COL_StaffID + " = ?",
                new String[]{String.valueOf(todayID), String.valueOf(staffID)});

        try
        {
            if (!cursor.moveToFirst())
                return null;

            crewMember = new TodayCrewEntity();
            crewMember.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
            crewMember.TodayID = cursor.getInt(cursor.getColumnIndex(COL_TodayID));
            crewMember.BreakMins = cursor.getInt(cursor.getColumnIndex(COL_BreakMin));
            crewMember.WorkMins = cursor.getInt(cursor.getColumnIndex(COL_WorkMin));
            crewMember.Crew = CrewEntity.get(crewMember.TodayID, database);
            crewMember.StaffID = cursor.getInt(cursor.getColumnIndex(COL_StaffID));
            // getWithCrews runs its own queries, so each crew row read costs extra database round
            // trips.
            crewMember.Staff = StaffEntity.getWithCrews(crewMember.StaffID, database);
        }
        finally
        {
            cursor.close();
        }
        return crewMember;
    }

    /**
     * Returns an empty list when the Today has no crew rows; each element triggers the same crew
     * and staff lookups as the single-row get, so cost grows with the row count.
     */
    public static List<TodayCrewEntity> get(int todayID, SQLiteDatabase database)
    {
        List<TodayCrewEntity> crewMembers = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_TodayID + " = ?",
                new String[]{String.valueOf(todayID)});

        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    TodayCrewEntity crew = new TodayCrewEntity();
                    crew.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    crew.TodayID = cursor.getInt(cursor.getColumnIndex(COL_TodayID));
                    crew.BreakMins = cursor.getInt(cursor.getColumnIndex(COL_BreakMin));
                    crew.WorkMins = cursor.getInt(cursor.getColumnIndex(COL_WorkMin));
                    crew.Crew = CrewEntity.get(crew.TodayID, database);
                    crew.StaffID = cursor.getInt(cursor.getColumnIndex(COL_StaffID));
                    crew.Staff = StaffEntity.getWithCrews(crew.StaffID, database);

                    crewMembers.add(crew);
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }
        return crewMembers;
    }

    /**
     * True when a row with this primary key exists; a new object's ID of 0 matches nothing,
     * because AUTOINCREMENT keys start at 1.
     */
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

    /**
     * Checks by the Today/staff pair instead of the key, so callers can test membership before
     * adding a staff member.
     */
    public static boolean exists(int todayID, int staffID, SQLiteDatabase database)
    {
        boolean exists = false;
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_TodayID + " = ? AND " + COL_StaffID + " = ?",
                new String[]{String.valueOf(todayID), String.valueOf(staffID)});
        if (cursor.moveToFirst())
        {
            exists = true;
        }

        cursor.close();
        return exists;
    }

    /**
     * A fresh object has ID 0, which exists finds nowhere, so it is inserted and ID takes the new
     * row ID; later calls then update that same row.
     */
    public void persist(SQLiteDatabase database)
    {
        if (!exists(ID, database))
        {
            ID = (int) database.insert(Entity, null, getValues());
        }
        else
        {
            database.update(Entity, getValues(), COL_ID + " = ?",
                    new String[]{String.valueOf(ID)});
        }
    }

    /**
     * The ID column is left out, so SQLite assigns it on insert and an update never rewrites the
     * key.
     */
    protected ContentValues getValues()
    {
        ContentValues values = new ContentValues();
        values.put(COL_TodayID, TodayID);
        values.put(COL_StaffID, StaffID);
        values.put(COL_WorkMin, WorkMins);
        values.put(COL_BreakMin, BreakMins);

        return values;
    }
}
