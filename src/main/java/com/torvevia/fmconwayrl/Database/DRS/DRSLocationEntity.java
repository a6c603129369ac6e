/*
 * Maps rows of the DRSLocation SQLite table to and from this class, which serves both as the
 * in-memory record and as the holder of static queries over the table. Reads run raw SQL with one
 * bound id argument, copy cursor columns into fields by name, and mostly close the cursor in a
 * finally block. Writes go through persist, which calls exists and then updates or inserts the
 * ContentValues built by getValues. Dates are kept as epoch milliseconds in INTEGER columns, and
 * booleans as integers read back with a greater-than-zero test. createTable must have run before
 * any other method, and running it again drops every stored row.
 */
package com.torvevia.fmconwayrl.Database.DRS;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.Lookups.LocationStatusEntity;
import com.torvevia.fmconwayrl.Database.Lookups.SurfaceTypeEntity;
import com.torvevia.fmconwayrl.Database.Lookups.WeatherEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * One row of the location table. The fields mirror the columns, plus display names (SurfaceType,
 * AmWeather, PmWeather) that only the joined reads fill in and that getValues never writes back. A
 * fresh instance has ID 0, which persist treats as not yet stored because AUTOINCREMENT keys start
 * at 1.
 */
public class DRSLocationEntity {

    /**
     * Table name, concatenated into every SQL string here and used by the joins and foreign keys.
     */
    public static String Entity = "DRSLocation";

    /**
     * Column names. The getColumnIndex lookups in the readers depend on these matching the CREATE
     * TABLE text exactly, so renaming one means changing the schema as well.
     */
    public static String COL_ID = "DRSLocationID";
    public static String COL_ServerID = "ServerID";
    public static String COL_DRSID = "DRSID";
    public static String COL_Location = "Location";
    public static String COL_SurfaceTypeID = "SurfaceTypeID";
    public static String COL_Notes = "Notes";
    public static String COL_StartDate = "StartDate";
    public static String COL_EndDate = "EndDate";
    public static String COL_Longitude = "Longitude";
    public static String COL_Latitude = "Latitude";
    public static String COL_AdhesionTestLocation1 = "AdhesionTestLocation1";
    public static String COL_AdhesionTestLocation2 = "AdhesionTestLocation2";
    public static String COL_AdhesionTestLocation3 = "AdhesionTestLocation3";
    public static String COL_FailureMode1 = "FailureMode1";
    public static String COL_FailureMode2 = "FailureMode2";
    public static String COL_FailureMode3 = "FailureMode3";
    public static String COL_FailureStress1 = "FailureStress1";
    public static String COL_FailureStress2 = "FailureStress2";
    public static String COL_FailureStress3 = "FailureStress3";
    public static String COL_DewPoint = "DewPoint";
    public static String COL_PreparationOnSite = "PreparationOnSite";
    public static String COL_SpreadRate = "SpreadRate";
    public static String COL_Ballotini = "Ballotini";
    public static String COL_AmWeatherID = "AmWeatherID";
    public static String COL_PmWeatherID = "PmWeatherID";
    public static String COL_MST = "MST";
    public static String COL_MET = "MET";
    public static String COL_AST = "AST";
    public static String COL_AET = "AET";
    public static String COL_GST = "GST";
    public static String COL_GET = "GET";
    public static String COL_LocationStatusID = "LocationStatusID";
    public static String COL_SurfaceConditionID = "SurfaceConditionID";
    public static String COL_SurfacePreparationID = "SurfacePreparationID";
    public static String COL_TrafficManagementID = "TrafficManagementID";
    public static String COL_StatusReason = "StatusReason";
    public static String COL_Ref1 = "Ref1";
    public static String COL_Ref2 = "Ref2";
    public static String COL_Ref3 = "Ref3";
    public static String COL_Ref4 = "Ref4";
    public static String COL_Ref5 = "Ref5";
    /**
     * The Java name differs from the column text ArrivedTime; only the string value matters to
     * SQL.
     */
    public static String COL_ArriveTime = "ArrivedTime";
    public static String COL_LeftTime = "LeftTime";

    /**
     * Disclaimer columns: Data holds a signature blob, Required is stored as an integer flag, and
     * Name is text.
     */
    public static String COL_Disclaimer1Data = "Disclaimer1Data";
    public static String COL_Disclaimer1Required = "Disclaimer1Required";
    public static String COL_Disclaimer1Name = "Disclaimer1Name";
    public static String COL_Disclaimer2Data = "Disclaimer2Data";
    public static String COL_Disclaimer2Required = "Disclaimer2Required";
    public static String COL_Disclaimer2Name = "Disclaimer2Name";


    /**
     * Local row key, assigned by SQLite on the first insert in persist; it stays 0 until then.
     */
    public int ID;
    public int DRSID;
    /**
     * A random UUID string is generated on the first insert. On update, whatever this field holds
     * is written back, so it must be loaded before a stored entity is persisted.
     */
    public String ServerID;
    public String Location;
    /**
     * Stored as epoch milliseconds. getValues dereferences StartDate unconditionally, so it must
     * be set before persist.
     */
    public Date StartDate;
    /**
     * Nullable: a NULL column reads back as null, and a null field is simply left out of
     * getValues.
     */
    public Date EndDate;
    public Date ArrivedTime;
    public Date LeftTime;
    public double Longitude;
    public double Latitude;
    public int SurfaceTypeID;
    /**
     * Filled from the joined surface type name by get and getAll; it is not a column of this
     * table.
     */
    public String SurfaceType;
    public String Notes;
    public String PreparationOnSite;
    public String SpreadRate;
    public String AdhesionTestLocation1;
    public String AdhesionTestLocation2;
    public String AdhesionTestLocation3;
    public String FailureMode1;
    public String FailureMode2;
    public String FailureMode3;
    public String FailureStress1;
    public String FailureStress2;
    public String FailureStress3;
    public String DewPoint;
    /**
     * Boxed so that a missing weather choice stays null and is written as SQL NULL rather than 0.
     * The matching name fields are set only when the id is present.
     */
    public Integer AmWeatherID;
    public String AmWeather;
    public Integer PmWeatherID;
    public String PmWeather;
    public int SurfaceConditionID;
    public int SurfacePreparationID;
    public int TrafficManagementID;
    public double MST;
    public double MET;
    public double AST;
    public double AET;
    public double GST;
    public double GET;
    public int locationStatusID;
    public String statusReason;
    /**
     * Stored as an integer and read back as true for any value above 0.
     */
    public boolean isBallotini;
    public String Ref1;
    public String Ref2;
    public String Ref3;
    public String Ref4;
    public String Ref5;

    public boolean Disclaimer1Required;
    public String Disclaimer1Name;
    /**
     * Never filled by get or getAll. Set it before persist to store a signature; otherwise the
     * stored blob is kept on update.
     */
    public byte[] Disclaimer1Data;
    public boolean Disclaimer2Required;
    public String Disclaimer2Name;
    public byte[] Disclaimer2Data;

    /**
     * Returns the earliest StartDate among the locations of one DRS, because the ordering is
     * ascending and only the first row is read. It returns null when the DRS has no locations.
     * Example: rows at 1000 ms and 500 ms give a Date of 500 ms.
     */
    public static Date getStartDateFor(int drsId, SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT " + COL_StartDate + " FROM " + Entity + " WHERE " + COL_DRSID + " = ? ORDER BY " + COL_StartDate, new String[]{String.valueOf(drsId)});
        try {
            if (cursor.moveToFirst()) {
                return new Date(cursor.getLong(cursor.getColumnIndex(COL_StartDate)));
            }
        } finally {
            // Closed in finally so the early return inside the try still releases the cursor.
            cursor.close();
        }

        return null;
    }

    /**
     * Builds a lightweight summary for each location of one DRS: id, name, dates, status
     * description and flags from the status lookup, and the number of item rows. Both joins are
     * LEFT, so a location with no matching status or no items still appears, with NULL in those
     * joined columns. There is no ORDER BY, so the list follows whatever order SQLite returns. An
     * unknown DRS yields an empty list.
     */
    public static List<DRSLocationOverview> getOverviewsFor(int drsId, SQLiteDatabase database) {
        List<DRSLocationOverview> overviews = new ArrayList<>();

        // The subquery groups the item table by location id and counts rows, and the outer LEFT
        // JOIN attaches that count to each location. For example, a location with three item rows
        // gets Items 3. The aliases Status, NeedsItems, NeedsMaterials and Items are the exact
        // names the loop reads back.
        String sql = "SELECT l." + COL_ID + ", l." + COL_Location + ", l." + COL_StartDate + ", l." + COL_EndDate + ", ls." + LocationStatusEntity.COL_Description + " AS Status, ls." + LocationStatusEntity.COL_NeedsItems + " AS NeedsItems, "
                + "ls." + LocationStatusEntity.COL_NeedsMaterials + " AS NeedsMaterials,  li.Items " +
                " FROM " + Entity + " l " +
                " LEFT JOIN " + LocationStatusEntity.Entity + " ls " +
                " ON l." + COL_LocationStatusID + " = ls." + LocationStatusEntity.COL_ID +
                " LEFT JOIN (SELECT " + DRSLocationItemEntity.COL_LocationID + ", COUNT(*) AS Items FROM " + DRSLocationItemEntity.Entity + " GROUP BY " + DRSLocationItemEntity.COL_LocationID + ") AS li " +
                " ON li." + DRSLocationItemEntity.COL_LocationID + " = l." + COL_ID +
                " WHERE l." + COL_DRSID + " = ? ";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(drsId)});
        try {
            // When moveToFirst returns false there are no rows and the list stays empty; otherwise
            // the do-while visits each row once.
            if (cursor.moveToFirst()) {
                do {
                    DRSLocationOverview overview = new DRSLocationOverview();
                    overview.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    overview.Location = cursor.getString(cursor.getColumnIndex(COL_Location));
                    overview.Start = new Date(cursor.getLong(cursor.getColumnIndex(COL_StartDate)));
                    // EndDate is nullable, so isNull is checked before getLong to keep a missing
                    // end as null instead of a Date at 0 ms.
                    overview.End = cursor.isNull(cursor.getColumnIndex(COL_EndDate)) ? null : new Date(cursor.getLong(cursor.getColumnIndex(COL_EndDate)));
                    overview.Status = cursor.getString(cursor.getColumnIndex("Status"));
                    // The status flags are integer columns, and any positive value counts as true.
                    overview.NeedsItems = cursor.getInt(cursor.getColumnIndex("NeedsItems")) > 0;
                    overview.NeedsMaterials = cursor.getInt(cursor.getColumnIndex("NeedsMaterials")) > 0;
                    // Items comes from the grouped count; a location without item rows has NULL in
                    // this column because of the LEFT JOIN.
                    overview.ItemCount = cursor.getInt(cursor.getColumnIndex("Items"));
                    overviews.add(overview);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return overviews;
    }


    /**
     * Loads every full location of one DRS, including the surface type name and the morning and
     * afternoon weather names. The surface type join is INNER, so a location whose SurfaceTypeID
     * has no lookup row is left out. The weather joins are LEFT and keep locations that have no
     * weather set. Signature blobs are not copied into the entities.
     */
    public static List<DRSLocationEntity> getAll(int drsId, SQLiteDatabase database) {
        List<DRSLocationEntity> locations = new ArrayList<>();

        // l.* brings in all table columns, and the three AS aliases add the lookup names that the
        // loop reads by those exact strings.
        String sql = "SELECT l.*, st." + SurfaceTypeEntity.COL_Name + " AS SurfaceType, amw." + WeatherEntity.COL_Name + " AS AmWeather, pmw." + WeatherEntity.COL_Name + " AS PmWeather" +
                " FROM " + Entity + " l " +
                " INNER JOIN " + SurfaceTypeEntity.Entity + " st " +
                " ON st." + SurfaceTypeEntity.COL_ID + " = l." + COL_SurfaceTypeID +
                " LEFT JOIN " + WeatherEntity.Entity + " amw " +
                " ON amw." + WeatherEntity.COL_ID + " = l." + COL_AmWeatherID +
                " LEFT JOIN " + WeatherEntity.Entity + " pmw " +
                " ON pmw." + WeatherEntity.COL_ID + " = l." + COL_PmWeatherID +
                " WHERE l." + COL_DRSID + " = ? ";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(drsId)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    DRSLocationEntity location = new DRSLocationEntity();

                    location.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    location.ServerID = cursor.getString(cursor.getColumnIndex(COL_ServerID));
                    location.DRSID = cursor.getInt(cursor.getColumnIndex(COL_DRSID));
                    location.Location = cursor.getString(cursor.getColumnIndex(COL_Location));
                    // StartDate is NOT NULL in the schema, so it is read without a null check.
                    location.StartDate = new Date(cursor.getLong(cursor.getColumnIndex(COL_StartDate)));
                    location.EndDate = cursor.isNull(cursor.getColumnIndex(COL_EndDate)) ? null : new Date(cursor.getLong(cursor.getColumnIndex(COL_EndDate)));
                    location.ArrivedTime = cursor.isNull(cursor.getColumnIndex(COL_ArriveTime)) ? null : new Date(cursor.getLong(cursor.getColumnIndex(COL_ArriveTime)));
                    location.LeftTime = cursor.isNull(cursor.getColumnIndex(COL_LeftTime)) ? null : new Date(cursor.getLong(cursor.getColumnIndex(COL_LeftTime)));
                    location.Longitude = cursor.getDouble(cursor.getColumnIndex(COL_Longitude));
                    location.Latitude = cursor.getDouble(cursor.getColumnIndex(COL_Latitude));
                    // The weather id and name are copied only when the id column is not NULL, so
                    // the boxed field stays null instead of receiving an integer for a missing
                    // weather.
                    if (!cursor.isNull(cursor.getColumnIndex(COL_AmWeatherID))) {
                        location.AmWeatherID = cursor.getInt(cursor.getColumnIndex(COL_AmWeatherID));
                        location.AmWeather = cursor.getString(cursor.getColumnIndex("AmWeather"));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex(COL_PmWeatherID))) {
                        location.PmWeatherID = cursor.getInt(cursor.getColumnIndex(COL_PmWeatherID));
                        location.PmWeather = cursor.getString(cursor.getColumnIndex("PmWeather"));
                    }
                    location.SurfaceTypeID = cursor.getInt(cursor.getColumnIndex(COL_SurfaceTypeID));
                    location.SurfaceType = cursor.getString(cursor.getColumnIndex("SurfaceType"));
                    location.Notes = cursor.getString(cursor.getColumnIndex(COL_Notes));
                    location.PreparationOnSite = cursor.getString(cursor.getColumnIndex(COL_PreparationOnSite));
                    location.SpreadRate = cursor.getString(cursor.getColumnIndex(COL_SpreadRate));
                    location.SurfaceConditionID = cursor.getInt(cursor.getColumnIndex(COL_SurfaceConditionID));
                    location.SurfacePreparationID = cursor.getInt(cursor.getColumnIndex(COL_SurfacePreparationID));
                    location.TrafficManagementID = cursor.getInt(cursor.getColumnIndex(COL_TrafficManagementID));
                    location.AdhesionTestLocation1 = cursor.getString(cursor.getColumnIndex(COL_AdhesionTestLocation1));
                    location.AdhesionTestLocation2 = cursor.getString(cursor.getColumnIndex(COL_AdhesionTestLocation2));
                    location.AdhesionTestLocation3 = cursor.getString(cursor.getColumnIndex(COL_AdhesionTestLocation3));
                    location.FailureMode1 = cursor.getString(cursor.getColumnIndex(COL_FailureMode1));
                    location.FailureMode2 = cursor.getString(cursor.getColumnIndex(COL_FailureMode2));
                    location.FailureMode3 = cursor.getString(cursor.getColumnIndex(COL_FailureMode3));
                    location.FailureStress1 = cursor.getString(cursor.getColumnIndex(COL_FailureStress1));
                    location.FailureStress2 = cursor.getString(cursor.getColumnIndex(COL_FailureStress2));
                    location.FailureStress3 = cursor.getString(cursor.getColumnIndex(COL_FailureStress3));
                    location.DewPoint = cursor.getString(cursor.getColumnIndex(COL_DewPoint));
                    location.MST = cursor.getDouble(cursor.getColumnIndex(COL_MST));
                    location.MET = cursor.getDouble(cursor.getColumnIndex(COL_MET));
                    location.AST = cursor.getDouble(cursor.getColumnIndex(COL_AST));
                    location.AET = cursor.getDouble(cursor.getColumnIndex(COL_AET));
                    location.GST = cursor.getDouble(cursor.getColumnIndex(COL_GST));
                    location.GET = cursor.getDouble(cursor.getColumnIndex(COL_GET));

                    // getValues writes Ballotini from a boolean, and it is read back here as true
                    // for any positive integer.
                    location.isBallotini = cursor.getInt(cursor.getColumnIndex(COL_Ballotini)) > 0;
                    location.locationStatusID = cursor.getInt(cursor.getColumnIndex(COL_LocationStatusID));
                    location.statusReason = cursor.getString(cursor.getColumnIndex(COL_StatusReason));

                    location.Ref1 = cursor.getString(cursor.getColumnIndex(COL_Ref1));
                    location.Ref2 = cursor.getString(cursor.getColumnIndex(COL_Ref2));
                    location.Ref3 = cursor.getString(cursor.getColumnIndex(COL_Ref3));
                    location.Ref4 = cursor.getString(cursor.getColumnIndex(COL_Ref4));
                    location.Ref5 = cursor.getString(cursor.getColumnIndex(COL_Ref5));

                    // Only the disclaimer names and flags are read here; the Data blobs stay null.
                    // Because getValues skips null blobs, persisting a loaded entity keeps the
                    // stored signatures.
                    location.Disclaimer1Name = cursor.getString(cursor.getColumnIndex(COL_Disclaimer1Name));
                    location.Disclaimer2Name = cursor.getString(cursor.getColumnIndex(COL_Disclaimer2Name));

                    location.Disclaimer1Required = cursor.getInt(cursor.getColumnIndex(COL_Disclaimer1Required)) > 0;
                    location.Disclaimer2Required = cursor.getInt(cursor.getColumnIndex(COL_Disclaimer2Required)) > 0;

                    // Each row becomes a new entity, appended in cursor order.
                    locations.add(location);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return locations;
    }

    /**
     * Loads one location by its local id, with the same joins and column mapping as getAll. The
     * INNER JOIN rule therefore still applies: a location with an unmatched surface type returns
     * null, just like an unknown id. ID is taken from the argument rather than the cursor.
     */
    public static DRSLocationEntity get(int locationId, SQLiteDatabase database) {
        DRSLocationEntity location = null;

        String sql = "SELECT l.*, st." + SurfaceTypeEntity.COL_Name + " AS SurfaceType, amw." + WeatherEntity.COL_Name + " AS AmWeather, pmw." + WeatherEntity.COL_Name + " AS PmWeather" +
                " FROM " + Entity + " l " +
                " INNER JOIN " + SurfaceTypeEntity.Entity + " st " +
                " ON st." + SurfaceTypeEntity.COL_ID + " = l." + COL_SurfaceTypeID +
                " LEFT JOIN " + WeatherEntity.Entity + " amw " +
                " ON amw." + WeatherEntity.COL_ID + " = l." + COL_AmWeatherID +
                " LEFT JOIN " + WeatherEntity.Entity + " pmw " +
                " ON pmw." + WeatherEntity.COL_ID + " = l." + COL_PmWeatherID +
                " WHERE " + COL_ID + " = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(locationId)});
        try {
            // The id is the primary key, so at most one row can match; only the first is read.
            if (cursor.moveToFirst()) {
                location = new DRSLocationEntity();
                location.ID = locationId;
                location.ServerID = cursor.getString(cursor.getColumnIndex(COL_ServerID));
                location.DRSID = cursor.getInt(cursor.getColumnIndex(COL_DRSID));
                location.Location = cursor.getString(cursor.getColumnIndex(COL_Location));
                location.StartDate = new Date(cursor.getLong(cursor.getColumnIndex(COL_StartDate)));
                location.EndDate = cursor.isNull(cursor.getColumnIndex(COL_EndDate)) ? null : new Date(cursor.getLong(cursor.getColumnIndex(COL_EndDate)));
                location.ArrivedTime = cursor.isNull(cursor.getColumnIndex(COL_ArriveTime)) ? null : new Date(cursor.getLong(cursor.getColumnIndex(COL_ArriveTime)));
                location.LeftTime = cursor.isNull(cursor.getColumnIndex(COL_LeftTime)) ? null :  new Date(cursor.getLong(cursor.getColumnIndex(COL_LeftTime)));
                location.Longitude = cursor.getDouble(cursor.getColumnIndex(COL_Longitude));
                location.Latitude = cursor.getDouble(cursor.getColumnIndex(COL_Latitude));
                // The same NULL guard as in getAll keeps an absent weather as null in both the id
                // and name fields.
                if (!cursor.isNull(cursor.getColumnIndex(COL_AmWeatherID))) {
                    location.AmWeatherID = cursor.getInt(cursor.getColumnIndex(COL_AmWeatherID));
                    location.AmWeather = cursor.getString(cursor.getColumnIndex("AmWeather"));
                }
                if (!cursor.isNull(cursor.getColumnIndex(COL_PmWeatherID))) {
                    location.PmWeatherID = cursor.getInt(cursor.getColumnIndex(COL_PmWeatherID));
                    location.PmWeather = cursor.getString(cursor.getColumnIndex("PmWeather"));
                }
                location.SurfaceTypeID = cursor.getInt(cursor.getColumnIndex(COL_SurfaceTypeID));
                location.SurfaceType = cursor.getString(cursor.getColumnIndex("SurfaceType"));
                location.PreparationOnSite = cursor.getString(cursor.getColumnIndex(COL_PreparationOnSite));
                location.SpreadRate = cursor.getString(cursor.getColumnIndex(COL_SpreadRate));
                location.SurfaceConditionID = cursor.getInt(cursor.getColumnIndex(COL_SurfaceConditionID));
                location.SurfacePreparationID = cursor.getInt(cursor.getColumnIndex(COL_SurfacePreparationID));
                location.TrafficManagementID = cursor.getInt(cursor.getColumnIndex(COL_TrafficManagementID));
                location.AdhesionTestLocation1 = cursor.getString(cursor.getColumnIndex(COL_AdhesionTestLocation1));
                location.AdhesionTestLocation2 = cursor.getString(cursor.getColumnIndex(COL_AdhesionTestLocation2));
                location.AdhesionTestLocation3 = cursor.getString(cursor.getColumnIndex(COL_AdhesionTestLocation3));
                location.FailureMode1 = cursor.getString(cursor.getColumnIndex(COL_FailureMode1));
                location.FailureMode2 = cursor.getString(cursor.getColumnIndex(COL_FailureMode2));
                location.FailureMode3 = cursor.getString(cursor.getColumnIndex(COL_FailureMode3));
                location.FailureStress1 = cursor.getString(cursor.getColumnIndex(COL_FailureStress1));
                location.FailureStress2 = cursor.getString(cursor.getColumnIndex(COL_FailureStress2));
                location.FailureStress3 = cursor.getString(cursor.getColumnIndex(COL_FailureStress3));
                location.DewPoint = cursor.getString(cursor.getColumnIndex(COL_DewPoint));
                location.Notes = cursor.getString(cursor.getColumnIndex(COL_Notes));
                location.MST = cursor.getDouble(cursor.getColumnIndex(COL_MST));
                location.MET = cursor.getDouble(cursor.getColumnIndex(COL_MET));
                location.AST = cursor.getDouble(cursor.getColumnIndex(COL_AST));
                location.AET = cursor.getDouble(cursor.getColumnIndex(COL_AET));
                location.GST = cursor.getDouble(cursor.getColumnIndex(COL_GST));
                location.GET = cursor.getDouble(cursor.getColumnIndex(COL_GET));
                location.isBallotini = cursor.getInt(cursor.getColumnIndex(COL_Ballotini)) > 0;
                location.locationStatusID = cursor.getInt(cursor.getColumnIndex(COL_LocationStatusID));
                location.statusReason = cursor.getString(cursor.getColumnIndex(COL_StatusReason));

                location.Ref1 = cursor.getString(cursor.getColumnIndex(COL_Ref1));
                location.Ref2 = cursor.getString(cursor.getColumnIndex(COL_Ref2));
                location.Ref3 = cursor.getString(cursor.getColumnIndex(COL_Ref3));
                location.Ref4 = cursor.getString(cursor.getColumnIndex(COL_Ref4));
                location.Ref5 = cursor.getString(cursor.getColumnIndex(COL_Ref5));

                // Blobs are skipped again; read them through getDisclaimer1Signature and
                // getDisclaimer2Signature.
                location.Disclaimer1Name = cursor.getString(cursor.getColumnIndex(COL_Disclaimer1Name));
                location.Disclaimer1Required = cursor.getInt(cursor.getColumnIndex(COL_Disclaimer1Required)) > 0;
                location.Disclaimer2Name = cursor.getString(cursor.getColumnIndex(COL_Disclaimer2Name));
                location.Disclaimer2Required = cursor.getInt(cursor.getColumnIndex(COL_Disclaimer2Required)) > 0;
            }
        } finally {
            cursor.close();
        }

        return location;
    }

    /**
     * Tells whether any location of one DRS has a status whose materials flag is positive. The
     * join is INNER, so locations without a matching status row are ignored, and a DRS with no
     * matching rows gives false. Example: flags 0, 1 and 0 across three locations yield true.
     */
    public static boolean areMaterialsRequired(int drsId, SQLiteDatabase database) {
        boolean materialsRequired = false;

        String sql = "SELECT s." + LocationStatusEntity.COL_NeedsMaterials + " " +
                "FROM " + Entity + " l " +
                "INNER JOIN " + LocationStatusEntity.Entity + " s " +
                "ON l." + COL_LocationStatusID + " = s." + LocationStatusEntity.COL_ID + " " +
                "WHERE l." + COL_DRSID + " = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(drsId)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    // The OR accumulates across rows and stays true once set, although the loop
                    // still walks the remaining rows.
                    materialsRequired = materialsRequired || cursor.getInt(cursor.getColumnIndex(LocationStatusEntity.COL_NeedsMaterials)) > 0;
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return materialsRequired;
    }

    /**
     * Reads the first disclaimer's signature blob for one location by local id, returning null
     * when no row matches that id. This is the only way the blob reaches callers, since the entity
     * readers leave it out.
     */
    public static byte[] getDisclaimer1Signature(int locationId, SQLiteDatabase database) {
        String sql = "SELECT " + COL_Disclaimer1Data + " " +
                        "FROM " + Entity + " " +
                        "WHERE " + COL_ID + " = ?";

        Cursor cursor = database.rawQuery(sql, new String[]{ String.valueOf(locationId) });

        try {
            if (cursor.moveToFirst()){
                return cursor.getBlob(cursor.getColumnIndex(COL_Disclaimer1Data));
            }
        }
        finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Same lookup as getDisclaimer1Signature, for the second disclaimer's blob column.
     */
    public static byte[] getDisclaimer2Signature(int locationId, SQLiteDatabase database) {
        String sql = "SELECT " + COL_Disclaimer2Data + " " +
                "FROM " + Entity + " " +
                "WHERE " + COL_ID + " = ?";

        Cursor cursor = database.rawQuery(sql, new String[]{ String.valueOf(locationId) });

        try {
            if (cursor.moveToFirst()){
                return cursor.getBlob(cursor.getColumnIndex(COL_Disclaimer2Data));
            }
        }
        finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Recreates the table from scratch. The DROP runs first, so calling this on an existing
     * database deletes every stored location. Dates and times are INTEGER millisecond columns,
     * flags are INTEGER and coordinates are REAL. The DRS foreign key cascades a DRS delete to its
     * locations, and the other keys point at the lookup tables; SQLite enforces foreign keys only
     * when support for them is switched on for the connection.
     */
    public static void createTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + Entity);
        // NOT NULL covers the id, ServerID, DRSID, Location, SurfaceTypeID, StartDate and both
        // coordinates, so an insert with a null Location makes insertOrThrow throw.
        database.execSQL("CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
                COL_ServerID + " TEXT NOT NULL," +
                COL_DRSID + " INTEGER NOT NULL," +
                COL_Location + " TEXT NOT NULL," +
                COL_SurfaceTypeID + " INTEGER NOT NULL," +
                COL_Notes + " TEXT," +
                COL_StartDate + " INTEGER NOT NULL," +
                COL_EndDate + " INTEGER," +
                COL_Longitude + " REAL NOT NULL, " +
                COL_Latitude + " REAL NOT NULL," +
                COL_AmWeatherID + " INTEGER," +
                COL_PmWeatherID + " INTEGER," +
                COL_AST + " REAL," +
                COL_AET + " REAL," +
                COL_GST + " REAL," +
                COL_GET + " REAL," +
                COL_MST + " REAL," +
                COL_MET + " REAL," +
                COL_PreparationOnSite + " TEXT," +
                COL_SpreadRate + " TEXT," +
                COL_SurfaceConditionID + " INTEGER," +
                COL_SurfacePreparationID + " INTEGER," +
                COL_TrafficManagementID + " INTEGER," +
                COL_DewPoint + " TEXT," +
                COL_AdhesionTestLocation1 + " TEXT," +
                COL_AdhesionTestLocation2 + " TEXT," +
                COL_AdhesionTestLocation3 + " TEXT," +
                COL_FailureMode1 + " TEXT," +
                COL_FailureMode2 + " TEXT," +
                COL_FailureMode3 + " TEXT," +
                COL_FailureStress1 + " TEXT," +
                COL_FailureStress2 + " TEXT," +
                COL_FailureStress3 + " TEXT," +
                COL_Ref1 + " TEXT, " +
                COL_Ref2 + " TEXT, " +
                COL_Ref3 + " TEXT, " +
                COL_Ref4 + " TEXT, " +
                COL_Ref5 + " TEXT, " +
                COL_Disclaimer1Data + " BLOB, " +
                COL_Disclaimer1Required + " INTEGER," +
                COL_Disclaimer1Name + " TEXT," +
                COL_Disclaimer2Data + " BLOB, " +
                COL_Disclaimer2Required + " INTEGER, " +
                COL_Disclaimer2Name + " TEXT," +
                COL_Ballotini + " INTEGER, " +
                COL_LocationStatusID + " INTEGER, " +
                COL_StatusReason + " TEXT, " +
                COL_ArriveTime + " INTEGER, " +
                COL_LeftTime + " INTEGER, " +
                "FOREIGN KEY (" + COL_DRSID + ") REFERENCES " + DRSEntity.Entity + "(" + DRSEntity.COL_ID + ") ON DELETE CASCADE," +
                "FOREIGN KEY (" + COL_SurfaceTypeID + ") REFERENCES " + SurfaceTypeEntity.Entity + "(" + SurfaceTypeEntity.COL_ID + ")," +
                "FOREIGN KEY (" + COL_AmWeatherID + ") REFERENCES " + WeatherEntity.Entity + "(" + WeatherEntity.COL_ID + ")," +
                "FOREIGN KEY (" + COL_PmWeatherID + ") REFERENCES " + WeatherEntity.Entity + "(" + WeatherEntity.COL_ID + ")" +
                ")");
    }

    /**
     * Sets only the EndDate of an existing location and leaves all other columns as stored. It
     * does nothing when the id is unknown. endDate must be non-null because its getTime is called.
     */
    public static void updateEndTime(int locationId, Date endDate, SQLiteDatabase database) {
        if (DRSLocationEntity.exists(locationId, database)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COL_EndDate, endDate.getTime());

            database.update(Entity, contentValues, COL_ID + " = ?", new String[]{String.valueOf(locationId)});
        }
    }

    /**
     * Counts the locations of one DRS. COUNT(*) returns one row even when nothing matches, so an
     * unknown DRS gets 0 from the query itself rather than from the fallback return.
     */
    public static int locationsCount(int drsId, SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) AS Locations FROM " + Entity + " WHERE " + COL_DRSID + " = ? ", new String[]{String.valueOf(drsId)});

        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("Locations"));
            }
        } finally {
            cursor.close();
        }

        return 0;
    }

    /**
     * Returns true when a row with this local id is present. persist uses it to choose between
     * update and insert, and updateEndTime uses it to skip unknown ids.
     */
    public static boolean exists(int locationId, SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(locationId)});
        boolean exists = cursor.moveToFirst();
        cursor.close();

        return exists;
    }

    /**
     * Saves this entity. If the id already exists, that row is updated with getValues; otherwise a
     * new row is inserted and ID takes the generated key. On insert, the ServerID from getValues
     * is overwritten with a new random UUID, so any ServerID set before the first save is
     * replaced. insertOrThrow throws an SQLException on a constraint failure, and ID is then left
     * unchanged.
     */
    public void persist(SQLiteDatabase database) {
        if (DRSLocationEntity.exists(ID, database)) {
            database.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(ID)});
        } else {
            ContentValues contentValues = getValues();
            contentValues.put(COL_ServerID, UUID.randomUUID().toString());
            // insertOrThrow returns the new row id as a long, which is narrowed to int to fit the
            // ID field.
            ID = (int) database.insertOrThrow(Entity, null, contentValues);
        }
    }

    /**
     * Removes one location by local id; an unknown id deletes nothing and raises no error.
     */
    public static void delete(int locationId, SQLiteDatabase database) {
        database.execSQL("DELETE FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(locationId)});
    }

    /**
     * Builds the column map used for both insert and update. Nullable dates and blobs are added
     * only when set. On an update, a missing key leaves the stored value untouched; on an insert,
     * that column becomes NULL. ID and the lookup display names are never included, so the key is
     * left to SQLite.
     */
    protected ContentValues getValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_ServerID, ServerID);
        contentValues.put(COL_DRSID, DRSID);
        contentValues.put(COL_Location, Location);
        // StartDate has no null check here, which matches its NOT NULL column.
        contentValues.put(COL_StartDate, StartDate.getTime());
        if (EndDate != null) {
            contentValues.put(COL_EndDate, EndDate.getTime());
        }
        if (ArrivedTime != null) {
            contentValues.put(COL_ArriveTime, ArrivedTime.getTime());
        }
        if (LeftTime != null) {
            contentValues.put(COL_LeftTime, LeftTime.getTime());
        }
        contentValues.put(COL_Longitude, Longitude);
        contentValues.put(COL_Latitude, Latitude);
        contentValues.put(COL_SurfaceTypeID, SurfaceTypeID);
        contentValues.put(COL_Notes, Notes);
        contentValues.put(COL_PreparationOnSite, PreparationOnSite);
        contentValues.put(COL_SpreadRate, SpreadRate);
        contentValues.put(COL_AdhesionTestLocation1, AdhesionTestLocation1);
        contentValues.put(COL_AdhesionTestLocation2, AdhesionTestLocation2);
        contentValues.put(COL_AdhesionTestLocation3, AdhesionTestLocation3);
        contentValues.put(COL_FailureMode1, FailureMode1);
        contentValues.put(COL_FailureMode2, FailureMode2);
        contentValues.put(COL_FailureMode3, FailureMode3);
        contentValues.put(COL_FailureStress1, FailureStress1);
        contentValues.put(COL_FailureStress2, FailureStress2);
        contentValues.put(COL_FailureStress3, FailureStress3);
        contentValues.put(COL_DewPoint, DewPoint);
        contentValues.put(COL_SurfaceConditionID, SurfaceConditionID);
        contentValues.put(COL_SurfacePreparationID, SurfacePreparationID);
        contentValues.put(COL_TrafficManagementID, TrafficManagementID);
        // A null boxed weather id is put as SQL NULL, so an update clears a previously stored
        // weather rather than keeping it.
        contentValues.put(COL_AmWeatherID, AmWeatherID);
        contentValues.put(COL_PmWeatherID, PmWeatherID);
        contentValues.put(COL_MST, MST);
        contentValues.put(COL_MET, MET);
        contentValues.put(COL_AST, AST);
        contentValues.put(COL_AET, AET);
        contentValues.put(COL_GST, GST);
        contentValues.put(COL_GET, GET);

        contentValues.put(COL_Ref1, Ref1);
        contentValues.put(COL_Ref2, Ref2);
        contentValues.put(COL_Ref3, Ref3);
        contentValues.put(COL_Ref4, Ref4);
        contentValues.put(COL_Ref5, Ref5);


        // ContentValues keeps these as booleans, and SQLite stores them as 1 or 0, which matches
        // the greater-than-zero reads in get and getAll.
        contentValues.put(COL_Ballotini, isBallotini);
        contentValues.put(COL_LocationStatusID, locationStatusID);
        contentValues.put(COL_StatusReason, statusReason);

        contentValues.put(COL_Disclaimer1Name, Disclaimer1Name);
        contentValues.put(COL_Disclaimer1Required, Disclaimer1Required);
        contentValues.put(COL_Disclaimer2Name, Disclaimer2Name);
        contentValues.put(COL_Disclaimer2Required, Disclaimer2Required);

        // Skipping a null blob keeps an existing signature on update, because the readers never
        // load it into the entity.
        if (Disclaimer1Data != null)
            contentValues.put(COL_Disclaimer1Data, Disclaimer1Data);

        if (Disclaimer2Data != null)
            contentValues.put(COL_Disclaimer2Data, Disclaimer2Data);

        return contentValues;
    }
}
