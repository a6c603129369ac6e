/*
 * Maps rows of the DRS table to objects and back through raw SQLite queries. Each reader copies a
 * row's columns into a new instance, then fills derived fields (start date, location and material
 * counts, and in the getAll variants whether any location needs materials) by querying
 * DRSLocationEntity and DRSMaterialBrandsEntity once per row. persist updates the row when one
 * already has the object's ID and inserts otherwise; on insert it generates a random ServerID and
 * takes the today date from TodayEntity. createTable drops and rebuilds the table, with each sheet
 * tied to a today row that cascades deletes to it.
 */
package com.torvevia.fmconwayrl.Database.DRS;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.Today.TodayEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DRSEntity {

    /**
     * Joins sheets to their today rows on TodayID so the crew filter applies, and counts only rows
     * whose Synced column is 0; the count stays 0 if the cursor has no row.
     */
    public static int getDRSNotSyncedCount(int crewId, SQLiteDatabase database) {
        int count = 0;
        Cursor c = database.rawQuery("SELECT COUNT(*) DRSCount FROM " + Entity + " d INNER JOIN " + TodayEntity.Entity + " e ON d." + COL_TodayID + " = e." + TodayEntity.COL_ID + " WHERE e." + TodayEntity.COL_CrewID + " = ? AND d." + COL_Synced + " = 0", new String[]{String.valueOf(crewId)});
        if (c.moveToFirst()) {
            count = c.getInt(c.getColumnIndex("DRSCount"));
        }
        c.close();
        return count;
    }

    /**
     * Only finished sheets, those with a non-null EndDate, are returned; Synced is not read here
     * so it stays false, and NeedsMaterials is not computed.
     */
    public static List<DRSEntity> getTodaysSheets(int todayID, SQLiteDatabase database) {
        List<DRSEntity> sheets = new ArrayList<>();
        Cursor c = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_TodayID + " = ? AND " + COL_EndDate + " IS NOT NULL", new String[]{String.valueOf(todayID)});
        try {
            if (c.moveToFirst()) {
                do {
                    DRSEntity sheet = new DRSEntity();
                    sheet.ID = c.getInt(c.getColumnIndex(COL_ID));
                    sheet.JobID = c.getInt(c.getColumnIndex(COL_JobID));
                    sheet.drsType = c.getInt(c.getColumnIndex((COL_Type)));
                    sheet.TodayID = c.getInt(c.getColumnIndex(COL_TodayID));
                    // Dates are stored as epoch milliseconds in INTEGER columns, and a NULL column
                    // gives a null Date rather than one at the epoch.
                    sheet.TodayDate = c.isNull(c.getColumnIndex(COL_TodayDate)) ? null : new Date(c.getLong(c.getColumnIndex(COL_TodayDate)));
                    sheet.EndDate = c.isNull(c.getColumnIndex(COL_EndDate)) ? null : new Date(c.getLong(c.getColumnIndex(COL_EndDate)));
                    sheet.Notes = c.getString(c.getColumnIndex(COL_Notes));
                    // StartDate has no column in this table and is taken from the sheet's
                    // locations, costing one extra query per row.
                    sheet.StartDate = DRSLocationEntity.getStartDateFor(sheet.ID, database);
                    sheet.ServerID = c.getString(c.getColumnIndex(COL_ServerID));
                    // Bonus is a boxed Float so a NULL column stays null instead of reading as 0.
                    sheet.Bonus = c.isNull(c.getColumnIndex(COL_Bonus)) ? null : c.getFloat(c.getColumnIndex(COL_Bonus));
                    sheet.CustomerOrderNo = c.getString(c.getColumnIndex(COL_CustomerOrderNo));
                    // Both HasLocations and LocationsCount come from one count, so they always
                    // agree; for example, a count of 2 gives true and 2.
                    int locationsCount = DRSLocationEntity.locationsCount(sheet.ID, database);
                    sheet.HasLocations = locationsCount > 0;
                    sheet.LocationsCount = locationsCount;

                    int materialsCount = DRSMaterialBrandsEntity.materialCount(sheet.ID, database);
                    sheet.HasMaterials = materialsCount > 0;
                    sheet.MaterialCount = materialsCount;

                    sheets.add(sheet);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return sheets;
    }

    /**
     * Returns finished and unfinished sheets for one job and today; TodayDate is not read here and
     * stays null.
     */
    public static List<DRSEntity> getAll(int jobID, int todayID, SQLiteDatabase database) {
        List<DRSEntity> sheets = new ArrayList<>();
        Cursor c = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_JobID + " = ? AND " + COL_TodayID + " = ? ", new String[]{String.valueOf(jobID), String.valueOf(todayID)});
        try {
            if (c.moveToFirst()) {
                do {
                    DRSEntity sheet = new DRSEntity();

                    sheet.ID = c.getInt(c.getColumnIndex(COL_ID));
                    sheet.JobID = c.getInt(c.getColumnIndex(COL_JobID));
                    sheet.TodayID = c.getInt(c.getColumnIndex(COL_TodayID));
                    sheet.drsType = c.getInt(c.getColumnIndex((COL_Type)));
                    sheet.EndDate = c.isNull(c.getColumnIndex(COL_EndDate)) ? null : new Date(c.getLong(c.getColumnIndex(COL_EndDate)));
                    sheet.Notes = c.getString(c.getColumnIndex(COL_Notes));
                    sheet.StartDate = DRSLocationEntity.getStartDateFor(sheet.ID, database);
                    sheet.Synced = c.getInt(c.getColumnIndex(COL_Synced)) > 0;
                    sheet.ServerID = c.getString(c.getColumnIndex(COL_ServerID));
                    sheet.Bonus = c.isNull(c.getColumnIndex(COL_Bonus)) ? null : c.getFloat(c.getColumnIndex(COL_Bonus));
                    sheet.CustomerOrderNo = c.getString(c.getColumnIndex(COL_CustomerOrderNo));

                    int materialsCount = DRSMaterialBrandsEntity.materialCount(sheet.ID, database);
                    sheet.HasMaterials = materialsCount > 0;
                    sheet.MaterialCount = materialsCount;

                    // The full location overviews are loaded rather than a count because the
                    // NeedsMaterials flag below needs each location's own flag.
                    List<DRSLocationOverview> locations = DRSLocationEntity.getOverviewsFor(sheet.ID, database);
                    sheet.LocationsCount = locations.size();
                    sheet.HasLocations = locations.size() > 0;

                    sheet.NeedsMaterials = false;
                    // A sheet needs materials if any location does; with flags false, true, false
                    // the loop sets true at the second location and stops.
                    for (int i = 0; i < locations.size(); i++) {
                        if (locations.get(i).NeedsMaterials) {
                            sheet.NeedsMaterials = true;
                            break;
                        }
                    }

                    sheets.add(sheet);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return sheets;
    }

    /**
     * Loads every sheet in the table with the same fields as the job and today variant, and
     * try-with-resources closes the cursor even if a read throws.
     */
    public static List<DRSEntity> getAll(SQLiteDatabase database) {
        List<DRSEntity> sheets = new ArrayList<>();
        try (Cursor c = database.rawQuery("SELECT * FROM " + Entity, null)) {
            if (c.moveToFirst()) {
                do {
                    DRSEntity sheet = new DRSEntity();

                    sheet.ID = c.getInt(c.getColumnIndex(COL_ID));
                    sheet.JobID = c.getInt(c.getColumnIndex(COL_JobID));
                    sheet.TodayID = c.getInt(c.getColumnIndex(COL_TodayID));
                    sheet.drsType = c.getInt(c.getColumnIndex((COL_Type)));
                    sheet.EndDate = c.isNull(c.getColumnIndex(COL_EndDate)) ? null : new Date(c.getLong(c.getColumnIndex(COL_EndDate)));
                    sheet.Notes = c.getString(c.getColumnIndex(COL_Notes));
                    sheet.StartDate = DRSLocationEntity.getStartDateFor(sheet.ID, database);
                    sheet.Synced = c.getInt(c.getColumnIndex(COL_Synced)) > 0;
                    sheet.ServerID = c.getString(c.getColumnIndex(COL_ServerID));
                    sheet.Bonus = c.isNull(c.getColumnIndex(COL_Bonus)) ? null : c.getFloat(c.getColumnIndex(COL_Bonus));
                    sheet.CustomerOrderNo = c.getString(c.getColumnIndex(COL_CustomerOrderNo));

                    int materialsCount = DRSMaterialBrandsEntity.materialCount(sheet.ID, database);
                    sheet.HasMaterials = materialsCount > 0;
                    sheet.MaterialCount = materialsCount;

                    List<DRSLocationOverview> locations = DRSLocationEntity.getOverviewsFor(sheet.ID, database);
                    sheet.LocationsCount = locations.size();
                    sheet.HasLocations = locations.size() > 0;

                    sheet.NeedsMaterials = false;
                    for (int i = 0; i < locations.size(); i++) {
                        if (locations.get(i).NeedsMaterials) {
                            sheet.NeedsMaterials = true;
                            break;
                        }
                    }

                    sheets.add(sheet);
                } while (c.moveToNext());
            }
        }
        return sheets;
    }

    public static void createTable(SQLiteDatabase database) {
        // Dropping first means any stored sheets are lost each time this runs.
        database.execSQL("DROP TABLE IF EXISTS " + Entity);
        // ServerID is NOT NULL and is filled by persist on insert; the foreign key deletes a today
        // row's sheets with it when SQLite foreign key enforcement is on.
        String CREATE_TABLE = "CREATE TABLE " + Entity + "( "
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,"
                + COL_JobID + " INTEGER NOT NULL,"
                + COL_TodayID + " INTEGER NOT NULL,"
                + COL_TodayDate + " INTEGER,"
                + COL_EndDate + " INTEGER,"
                + COL_Type + " INTEGER,"
                + COL_Notes + " TEXT,"
                + COL_ServerID + " TEXT NOT NULL,"
                + COL_Bonus + " FLOAT, "
                + COL_Synced + " INTEGER NOT NULL, "
                + COL_CustomerOrderNo + " TEXT,"
                + "FOREIGN KEY (" + COL_TodayID + ") REFERENCES " + TodayEntity.Entity + " (" + TodayEntity.COL_ID + ") ON DELETE CASCADE"
                + " )";
        database.execSQL(CREATE_TABLE);
    }

    /**
     * Deleting an ID with no row matches nothing and leaves the table unchanged.
     */
    public static void delete(int id, SQLiteDatabase database) {
        database.execSQL("DELETE FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns null when no row has this ID; Synced is read here, unlike getTodaysSheets, but
     * NeedsMaterials is left false.
     */
    public static DRSEntity get(int id, SQLiteDatabase database) {
        DRSEntity sheet = null;
        Cursor c = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        try {
            if (c.moveToFirst()) {

                sheet = new DRSEntity();

                sheet.ID = c.getInt(c.getColumnIndex(COL_ID));
                sheet.JobID = c.getInt(c.getColumnIndex(COL_JobID));
                sheet.drsType = c.getInt(c.getColumnIndex((COL_Type)));
                sheet.TodayID = c.getInt(c.getColumnIndex(COL_TodayID));
                sheet.TodayDate = c.isNull(c.getColumnIndex(COL_TodayDate)) ? null : new Date(c.getLong(c.getColumnIndex(COL_TodayDate)));
                sheet.EndDate = c.isNull(c.getColumnIndex(COL_EndDate)) ? null : new Date(c.getLong(c.getColumnIndex(COL_EndDate)));
                sheet.Notes = c.getString(c.getColumnIndex(COL_Notes));
                sheet.StartDate = DRSLocationEntity.getStartDateFor(sheet.ID, database);
                sheet.Synced = c.getInt(c.getColumnIndex(COL_Synced)) > 0;
                sheet.ServerID = c.getString(c.getColumnIndex(COL_ServerID));
                sheet.Bonus = c.isNull(c.getColumnIndex(COL_Bonus)) ? null : c.getFloat(c.getColumnIndex(COL_Bonus));
                sheet.CustomerOrderNo = c.getString(c.getColumnIndex(COL_CustomerOrderNo));

                int locationsCount = DRSLocationEntity.locationsCount(sheet.ID, database);
                sheet.HasLocations = locationsCount > 0;
                sheet.LocationsCount = locationsCount;

                int materialsCount = DRSMaterialBrandsEntity.materialCount(sheet.ID, database);
                sheet.HasMaterials = materialsCount > 0;
                sheet.MaterialCount = materialsCount;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return sheet;
    }

    /**
     * True when at least one row has this ID; the selected columns are never read.
     */
    public static boolean exists(int id, SQLiteDatabase database) {
        Cursor c = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        boolean exists = c.moveToFirst();
        c.close();
        return exists;
    }

    /**
     * An unsaved object, whose ID is still 0, takes the insert branch unless a row with ID 0
     * exists.
     */
    public void persist(SQLiteDatabase database) {
        if (exists(ID, database)) {
            // getValues never includes ServerID, so an update keeps the ServerID made at insert.
            database.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(ID)});
        } else {
            ContentValues values = getValues();
            values.put(COL_ServerID, UUID.randomUUID().toString());
            // The today date from TodayEntity replaces any TodayDate that getValues put from the
            // field.
            values.put(COL_TodayDate, TodayEntity.GetTodayDate(TodayID, database));
            // SQLiteDatabase.insert returns the new row ID, or -1 on failure, and that value
            // becomes ID either way.
            ID = (int) database.insert(Entity, null, values);
        }
    }

    /**
     * ID is left out so AUTOINCREMENT assigns it, and ServerID is left out so updates keep it. The
     * two dates are put only when non-null, so an update with a null EndDate leaves the stored end
     * date as it was instead of clearing it.
     */
    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        if(EndDate != null) {
            values.put(COL_EndDate, EndDate.getTime());
        }
        if(TodayDate != null) {
            values.put(COL_TodayDate, TodayDate.getTime());
        }
        values.put(COL_Notes, Notes);
        values.put(COL_Bonus, Bonus);
        values.put(COL_JobID, JobID);
        values.put(COL_Type, drsType);
        values.put(COL_TodayID, TodayID);
        values.put(COL_Synced, Synced);
        values.put(COL_CustomerOrderNo, CustomerOrderNo);
        return values;
    }

    //region Model

    public int ID;
    public int JobID;
    /**
     * Table name used in every query here and in foreign keys elsewhere.
     */
    public static String Entity = "DRS";
    public int TodayID;
    public  Date TodayDate;
    /**
     * Stored in the Type column.
     */
    public int drsType;
    public Date EndDate;
    public String Notes;
    /**
     * Filled from the sheet's locations when read and never written back.
     */
    public Date StartDate;
    public boolean Synced;
    public String ServerID;
    public Float Bonus;
    public String CustomerOrderNo;
    /**
     * Derived on each read from location and material queries; getValues does not store them.
     */
    public boolean HasLocations, HasMaterials, NeedsMaterials;
    public int LocationsCount, MaterialCount;
    /**
     * Column names shared by the SQL strings, the cursor lookups and the ContentValues keys.
     */
    public static String COL_ID = "DRSID",
            COL_JobID = "JobID",
            COL_Type = "Type",
            COL_TodayID = "TodayID",
            COL_TodayDate = "TodayDate",
            COL_EndDate = "EndDate",
            COL_Notes = "Notes",
            COL_Synced = "Synced",
            COL_ServerID = "ServerID",
            COL_Bonus = "Bonus",
            COL_CustomerOrderNo = "CustomerOrderNo";

    //endregion
}
