/*
 * Links staff IDs to job IDs in the JobStaffEntity table, which JobEntity joins by that literal
 * name to list a staff member's jobs. persist adds a link once, getAll lists a job's staff, and
 * delete removes all of a job's links.
 */
package com.torvevia.fmconwayrl.Database.Jobs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class JobStaffEntity {

    public static String Entity = "JobStaffEntity";

    public static String COL_StaffID = "StaffID";
    public static String COL_JobID = "JobID";

    public int staffID;
    public int jobID;

    /**
     * The table has no key or foreign key, so removing a Job row leaves its links here until
     * delete is called for that job.
     */
    public static void createTable(SQLiteDatabase database){

        database.execSQL("DROP TABLE IF EXISTS " + Entity);

        database.execSQL( "CREATE TABLE " + Entity + "("
                        + COL_StaffID + " INTEGER NOT NULL,"
                        + COL_JobID + " INTEGER NOT NULL "
                        + ")"
        );
    }

    public static boolean exists(int jobID, int staffID, SQLiteDatabase database){
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_JobID + " = ? AND " + COL_StaffID + " = ?" , new String[] {String.valueOf(jobID), String.valueOf(staffID)});
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    public void persist(SQLiteDatabase database){
        // Both columns together identify a link, so there is nothing to update. An existing pair
        // is left as it is, which keeps duplicate pairs out of the table.
        if (!exists(jobID, staffID, database)){
            database.insert(Entity, null, getValues());
        }
    }

    /**
     * Returns the staff IDs linked to the job, or an empty list if there are none.
     */
    public static List<Integer> getAll(int jobID, SQLiteDatabase database){
        List<Integer> staff = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_JobID + " = ?", new String[] {String.valueOf(jobID)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    staff.add(cursor.getInt(cursor.getColumnIndex(COL_StaffID)));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return staff;
    }

    public static void delete(int jobID, SQLiteDatabase database){
        // Removes every staff link for the job; a job with no links is left unchanged.
        database.delete(Entity, COL_JobID + "=?", new String[]{String.valueOf(jobID)});
    }

    protected ContentValues getValues(){
        ContentValues values = new ContentValues();
        values.put(COL_JobID, jobID);
        values.put(COL_StaffID, staffID);
        return values;
    }


}
