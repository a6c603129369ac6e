/*
 * Maps the Job table to JobEntity objects, with job IDs supplied by the caller rather than
 * generated. persist chooses between update and insert by checking for the JobID, get rebuilds a
 * full object, and the overview queries join JobStaffEntity to list the jobs assigned to one staff
 * member as JobOverview objects. Dates are stored as epoch milliseconds, so the date filters
 * compare against getTime values computed from local midnight. The delete and count methods treat
 * a job as removable only when its JobID is absent from the DRS table.
 */
package com.torvevia.fmconwayrl.Database.Jobs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.DRS.DRSEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class JobEntity {

    public static String Entity = "Job";

    public static String COL_ID = "JobID";
    public static String COL_CrewID = "CrewID";
    public static String COL_OrderID = "OrderID";
    public static String COL_Customer = "Customer";
    public static String COL_Site = "Site";
    public static String COL_TelNo = "TelNo";
    public static String COL_Surface = "Surface";
    public static String COL_MaterialSpec = "MaterialSpec";
    public static String COL_Info = "Info";
    public static String COL_VisitsRequired = "VisitsRequired";
    public static String COL_OrderNumber = "OrderNumber";
    public static String COL_StartDate = "StartDate";
    public static String COL_EndDate = "EndDate";
    /**
     * Some column names are abbreviated in the database ("AOS", "EOS") while the fields keep full
     * names, so SQL must use these constants, not the field names.
     */
    public static String COL_AccessOnSite = "AOS";
    public static String COL_EmailOnStart = "EOS";
    public static String COL_TermOfMaintenance = "TermOfMaintenance";

    public static String COL_CustomerOrderNo = "CustomerOrderNo";

    public int ID;
    public int CrewID;
    public String Customer;
    /**
     * Both dates must be non-null before persist, because getValues calls getTime on them. The
     * columns are NOT NULL integers that hold milliseconds.
     */
    public Date StartDate;
    public Date EndDate;
    public String OrderNo;
    public int OrderID;
    public String Site;
    public String TelNo;
    public String Surface;
    public String MaterialSpec;
    public String Info;
    public String VisitsRequired;
    public String AccessOnSite;
    public boolean EmailOnStart;
    public boolean TermOfMaintenance;

    public String CustomerOrderNo;

    public static void createTable(SQLiteDatabase database){

        database.execSQL("DROP TABLE IF EXISTS " + Entity);

        // There is no AUTOINCREMENT: JobID is the ID given by the caller, so the same job written
        // twice maps to one row. CustomerOrderNo is the only column that may be NULL.
        database.execSQL( "CREATE TABLE " + Entity + "("
                + COL_ID + " INTEGER PRIMARY KEY NOT NULL,"
                + COL_CrewID + " INTEGER NOT NULL,"
                + COL_Customer + " TEXT NOT NULL,"
                + COL_StartDate + " INTEGER NOT NULL,"
                + COL_EndDate + " INTEGER NOT NULL,"
                + COL_OrderNumber + " TEXT NOT NULL,"
                + COL_OrderID + " INTEGER NOT NULL,"
                + COL_Site + " TEXT NOT NULL,"
                + COL_TelNo + " TEXT NOT NULL,"
                + COL_Surface + " TEXT NOT NULL,"
                + COL_MaterialSpec + " TEXT NOT NULL,"
                + COL_Info + " TEXT NOT NULL,"
                + COL_VisitsRequired + " TEXT NOT NULL,"
                + COL_AccessOnSite + " TEXT NOT NULL,"
                + COL_EmailOnStart + " INTEGER NOT NULL,"
                + COL_TermOfMaintenance + " INTEGER NOT NULL,"
                + COL_CustomerOrderNo + " TEXT "
                + ")"
        );
    }

    /**
     * The query filters on JobID only; crewID takes no part in the match.
     */
    public static boolean exists(int id, int crewID, SQLiteDatabase database){
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ? " , new String[] {String.valueOf(id)});
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * An upsert keyed on JobID: an existing row is overwritten with every column from getValues,
     * including JobID itself, which stays the same.
     */
    public void persist(SQLiteDatabase database){
        if (JobEntity.exists(ID,CrewID,database)) {
            database.update(Entity, getValues(), JobEntity.COL_ID + " = ?", new String[] { String.valueOf(ID) });
        }
        else{
            database.insert(Entity, null, getValues());
        }
    }

    protected ContentValues getValues(){
        ContentValues values = new ContentValues();
        values.put(COL_ID, ID);
        values.put(COL_CrewID, CrewID);
        values.put(COL_Customer,Customer);
        values.put(COL_StartDate,StartDate.getTime());
        values.put(COL_EndDate,EndDate.getTime());
        values.put(COL_OrderNumber,OrderNo);
        values.put(COL_OrderID, OrderID);
        values.put(COL_Site,Site);
        values.put(COL_TelNo,TelNo);
        values.put(COL_Surface,Surface);
        values.put(COL_MaterialSpec,MaterialSpec);
        values.put(COL_Info,Info);
        values.put(COL_VisitsRequired,VisitsRequired);
        values.put(COL_AccessOnSite,AccessOnSite);
        // ContentValues stores a Boolean as integer 1 or 0, which is why get compares these
        // columns with == 1.
        values.put(COL_EmailOnStart,EmailOnStart);
        values.put(COL_CustomerOrderNo,CustomerOrderNo);
        values.put(COL_TermOfMaintenance, TermOfMaintenance);
        return values;
    }

    /**
     * Returns null when the JobID is absent. Otherwise every stored column is read into a full
     * object.
     */
    public static JobEntity get(int id, SQLiteDatabase database){
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[] {String.valueOf(id)});
        try {
            if (cursor.moveToFirst()) {
                JobEntity job = new JobEntity();
                job.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                job.CrewID = cursor.getInt(cursor.getColumnIndex(COL_CrewID));
                job.OrderID = cursor.getInt(cursor.getColumnIndex(COL_OrderID));
                job.Customer = cursor.getString(cursor.getColumnIndex(COL_Customer));
                job.OrderNo = cursor.getString(cursor.getColumnIndex(COL_OrderNumber));
                job.Site = cursor.getString(cursor.getColumnIndex(COL_Site));
                job.TelNo = cursor.getString(cursor.getColumnIndex(COL_TelNo));
                job.AccessOnSite = cursor.getString(cursor.getColumnIndex(COL_AccessOnSite));
                job.EmailOnStart = (cursor.getInt(cursor.getColumnIndex(COL_EmailOnStart)) == 1);
                job.TermOfMaintenance = (cursor.getInt(cursor.getColumnIndex(COL_TermOfMaintenance)) == 1);
                // The dates are rebuilt from the millisecond values that getValues wrote.
                job.StartDate = new Date(cursor.getLong(cursor.getColumnIndex(COL_StartDate)));
                job.EndDate = new Date(cursor.getLong(cursor.getColumnIndex(COL_EndDate)));
                job.Surface = cursor.getString(cursor.getColumnIndex(COL_Surface));
                job.MaterialSpec = cursor.getString(cursor.getColumnIndex(COL_MaterialSpec));
                job.Info = cursor.getString(cursor.getColumnIndex(COL_Info));
                job.VisitsRequired = cursor.getString(cursor.getColumnIndex(COL_VisitsRequired));
                job.CustomerOrderNo = cursor.getString(cursor.getColumnIndex(COL_CustomerOrderNo));
                return job;
            }
            return null;
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Returns true when at least one job row carries the given CrewID.
     */
    public static boolean anyForCrew(int crewId, SQLiteDatabase database){
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity
            + " WHERE " + COL_CrewID + " = ? "
            , new String[] { String.valueOf(crewId)});

        try {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
            cursor.close();
            return false;
        }
        finally {
            cursor.close();
        }
        
    }

    public static List<JobOverview> getAllJobOverviews(int crewId, SQLiteDatabase database, int staffID){

        List<JobOverview> jobs = new ArrayList<>();

        // Rows are filtered by staff member and come back in start-date order. Both tables have a
        // JobID column, but the join condition makes the two values equal, so reading COL_ID by
        // name gives the same value either way.
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity
                + " JOIN JobStaffEntity ON Job.JobID = JobStaffEntity.JobID WHERE JobStaffEntity.StaffID = ? ORDER BY " + COL_StartDate
                , new String[] { String.valueOf(staffID) });

        if (cursor.moveToFirst()){
            do{
                JobOverview job = new JobOverview();
                job.JobNo = cursor.getInt(cursor.getColumnIndex(COL_ID));
                job.CrewID = cursor.getInt(cursor.getColumnIndex(COL_CrewID));
                job.Customer = cursor.getString(cursor.getColumnIndex(COL_Customer));
                job.Site = cursor.getString(cursor.getColumnIndex(COL_Site));
                job.Materials = cursor.getString(cursor.getColumnIndex(COL_MaterialSpec));
                job.Notes = cursor.getString(cursor.getColumnIndex(COL_Info));
                job.OrderNo = cursor.getString(cursor.getColumnIndex(COL_OrderNumber));
                job.OrderID = cursor.getInt(cursor.getColumnIndex(COL_OrderID));
                job.TermMaintenance = (cursor.getInt(cursor.getColumnIndex(COL_TermOfMaintenance)) == 1);
                job.StartDate = new Date(cursor.getLong(cursor.getColumnIndex(COL_StartDate)));
                job.EndDate = new Date(cursor.getLong(cursor.getColumnIndex(COL_EndDate)));
                jobs.add(job);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return jobs;
    }

    public static List<JobOverview> getJobOverviewsForToday(int crewId, SQLiteDatabase database, int staffID){

        List<JobOverview> jobs = new ArrayList<>();

        // Builds the cutoff as local midnight at the start of tomorrow: it adds one day, then
        // formats and parses with a date-only pattern to drop the time. Run at 15:30, tomorrow
        // becomes tomorrow at 00:00:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date today = new Date();

        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.add(Calendar.DATE, 1);

        Date tomorrow = c.getTime();

        try {
            tomorrow = sdf.parse(sdf.format(tomorrow));
        } catch (ParseException e) {
            // If parsing fails, tomorrow keeps the current time of day, so the cutoff falls
            // exactly one day after now instead of at midnight.
            e.printStackTrace();
        }


        // Only an upper bound is applied. Any job ending at or before tomorrow's midnight is
        // returned, including jobs whose end date has already passed, and the results are not
        // sorted.
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity
                + " JOIN JobStaffEntity ON Job.JobID = JobStaffEntity.JobID WHERE JobStaffEntity.StaffID = ? AND (" + COL_EndDate + "  <= ?)"
                , new String[] { String.valueOf(staffID), String.valueOf(tomorrow.getTime()) });

        if (cursor.moveToFirst()){
            do{
                // Only the fields below are filled, so EndDate, Notes, Materials and
                // TermMaintenance stay null or false on these overviews.
                JobOverview job = new JobOverview();
                job.JobNo = cursor.getInt(cursor.getColumnIndex(COL_ID));
                job.CrewID = cursor.getInt(cursor.getColumnIndex(COL_CrewID));
                job.Customer = cursor.getString(cursor.getColumnIndex(COL_Customer));
                job.Site = cursor.getString(cursor.getColumnIndex(COL_Site));
                job.OrderNo = cursor.getString(cursor.getColumnIndex(COL_OrderNumber));
                job.OrderID = cursor.getInt(cursor.getColumnIndex(COL_OrderID));
                job.StartDate = new Date(cursor.getLong(cursor.getColumnIndex(COL_StartDate)));
                jobs.add(job);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return jobs;

    }

    /***
     * Function to delete any jobs which don't have any DRS's and which have an end date in the past.
     * The function takes todays date and it uses the date component to create a new date that has hours;minutes:seconds all set to 0.
     * The date is used to ensure that all jobs with an end date yesterday or before are deleted.
     */
    public static void deleteCompletedJobs(SQLiteDatabase database) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date today = new Date();
        // A ParseException here propagates to the caller through throws Exception.
        Date date = sdf.parse(sdf.format(today));

        // EndDate is compared in milliseconds, so a job ending at any time yesterday is older than
        // today's midnight and is deleted. A job ending at exactly 00:00 today equals the cutoff
        // and is kept.
        database.execSQL("DELETE FROM " + Entity
                + " WHERE " + COL_ID + " NOT IN ( SELECT " + DRSEntity.COL_JobID + " FROM " + DRSEntity.Entity + ") AND " + COL_EndDate + " < ?"
                , new String[] { String.valueOf(date.getTime()) } );
    }

    /***
     * Function to delete any jobs which don't have any DRS's.
     */
    public static void deleteJobsWithoutDRS(SQLiteDatabase database) throws Exception {
        // There is no date condition: every job whose JobID never appears in the DRS table is
        // deleted, however recent its end date.
        database.execSQL("DELETE FROM " + Entity
                + " WHERE " + COL_ID + " NOT IN ( SELECT " + DRSEntity.COL_JobID + " FROM " + DRSEntity.Entity + ") "
        );
    }

    /***
     * Function to count the jobs which don't have any DRS's.
     */
    public static int countDeleteJobsWithoutDRS(SQLiteDatabase database) throws Exception {
        int count=0;
        // Uses the same NOT IN condition as deleteJobsWithoutDRS, so it reports how many rows that
        // method would remove. try-with-resources closes the cursor.
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + Entity
                + " WHERE " + COL_ID + " NOT IN ( SELECT " + DRSEntity.COL_JobID + " FROM " + DRSEntity.Entity + ")", null)) {
            if (cursor.moveToFirst())
                count = cursor.getInt(0);
        }
        return count;
    }

}
