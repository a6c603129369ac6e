/*
 * Stores a job's briefing sheet in its own SQLite table, with one row per job keyed by the job's
 * id. createTable drops and recreates the table, so calling it deletes any stored sheets. persist
 * asks exists whether the key is present, then updates or inserts the column values built by
 * getValues, and getByJob reads a row back into a new object. The two dates are kept as epoch
 * milliseconds in INTEGER columns and become Date objects again on reading, with null kept as null
 * on both sides.
 */
package com.torvevia.fmconwayrl.Job;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

/**
 * A job's briefing sheet. Gson fills the fields from the job's "BriefingSheet" object, whose keys
 * are the field names; the row is keyed by the job's ID.
 */
public class JobBriefingSheet {

    /**
     * Used as the table name in every statement of this class, so renaming it moves all reads and
     * writes to another table.
     */
    public static String Entity = "JobBriefingSheet";

    /**
     * The primary key holds the job's id, so a job has at most one stored sheet and persist can
     * only replace it.
     */
    public static String COL_ID = "JobID";
    public static String COL_ReferenceNumber = "ReferenceNumber";
    public static String COL_VersionNumber = "VersionNumber";
    public static String COL_ContractTitle = "ContractTitle";
    public static String COL_SiteAddress = "SiteAddress";
    public static String COL_PreparedBy = "PreparedBy";
    public static String COL_EffectiveDate = "EffectiveDate";
    public static String COL_StartDate = "StartDate";
    public static String COL_ContractNo = "ContractNo";
    public static String COL_Duration = "Duration";
    public static String COL_SiteProfile = "SiteProfile";
    public static String COL_Operations = "Operations";
    public static String COL_Materials = "Materials";
    public static String COL_PlantEquipment = "PlantEquipment";
    public static String COL_HighRisk = "HighRisk";
    public static String COL_SiteEnvironment = "SiteEnvironment";
    public static String COL_SiteTraffic = "SiteTraffic";
    public static String COL_RAMSlink = "RAMSLink";

    /**
     * The field names are the JSON keys Gson fills, so renaming a field stops that value arriving
     * from the server.
     */
    private int ID;
    private String ReferenceNumber;
    private String VersionNumber;
    private String ContractTitle;
    private String SiteAddress;
    private String PreparedBy;
    private Date EffectiveDate;
    private Date StartDate;
    private String ContractNo;
    private String Duration;
    private String SiteProfile;
    private String Operations;
    private String Materials;
    private String PlantEquipment;
    private String HighRisk;
    private String SiteEnvironment;
    private String SiteTraffic;
    private String RAMSLink;

    /**
     * No foreign key to the job: the sheet is persisted before its job row.
     */
    public static void createTable(SQLiteDatabase database) {
        // Dropping first makes this a reset: the table is rebuilt empty whether or not it existed.
        database.execSQL("DROP TABLE IF EXISTS " + Entity);
        // The two date columns are INTEGER because getValues writes Date.getTime milliseconds into
        // them; every other column is TEXT and may be null.
        database.execSQL("CREATE TABLE " + Entity + "( "
                + COL_ID + " INTEGER PRIMARY KEY NOT NULL,"
                + COL_ReferenceNumber + " TEXT,"
                + COL_VersionNumber + " TEXT,"
                + COL_ContractTitle + " TEXT,"
                + COL_SiteAddress + " TEXT,"
                + COL_PreparedBy + " TEXT,"
                + COL_EffectiveDate + " INTEGER,"
                + COL_StartDate + " INTEGER,"
                + COL_ContractNo + " TEXT,"
                + COL_Duration + " TEXT,"
                + COL_SiteProfile + " TEXT,"
                + COL_Operations + " TEXT,"
                + COL_Materials + " TEXT,"
                + COL_PlantEquipment + " TEXT,"
                + COL_HighRisk + " TEXT,"
                + COL_SiteEnvironment + " TEXT,"
                + COL_SiteTraffic + " TEXT,"
                + COL_RAMSlink + " TEXT )");
    }

    public static boolean exists(int ID, SQLiteDatabase db) {
        // The id is bound as a parameter rather than joined into the SQL; only the fixed table and
        // column names are concatenated.
        Cursor result = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(ID)});
        // True when any row has this key. The cursor is closed before returning, because no
        // finally block guards it.
        boolean exists = result.moveToFirst();
        result.close();
        return exists;
    }

    /**
     * Returns null when the job has no sheet.
     */
    public static JobBriefingSheet getByJob(int jobID, SQLiteDatabase db) {
        // Reads the sheet with the same key lookup that exists uses.
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(jobID)});
        try {
            // An empty cursor means the job has no sheet. The finally block still closes the
            // cursor on this early return.
            if (!cursor.moveToFirst())
                return null;

            JobBriefingSheet sheet = new JobBriefingSheet();
            // The id comes from the argument rather than the cursor, since the query matched that
            // exact key.
            sheet.ID = jobID;
            sheet.ReferenceNumber = cursor.getString(cursor.getColumnIndex(COL_ReferenceNumber));
            sheet.VersionNumber = cursor.getString(cursor.getColumnIndex(COL_VersionNumber));
            sheet.ContractTitle = cursor.getString(cursor.getColumnIndex(COL_ContractTitle));
            sheet.SiteAddress = cursor.getString(cursor.getColumnIndex(COL_SiteAddress));
            sheet.PreparedBy = cursor.getString(cursor.getColumnIndex(COL_PreparedBy));
            // isNull is checked before getLong so that a missing date stays null instead of being
            // read as a number of milliseconds.
            sheet.EffectiveDate = cursor.isNull(cursor.getColumnIndex(COL_EffectiveDate)) ? null : new Date(cursor.getLong(cursor.getColumnIndex(COL_EffectiveDate)));
            sheet.StartDate = cursor.isNull(cursor.getColumnIndex(COL_StartDate)) ? null : new Date(cursor.getLong(cursor.getColumnIndex(COL_StartDate)));
            sheet.ContractNo = cursor.getString(cursor.getColumnIndex(COL_ContractNo));
            sheet.Duration = cursor.getString(cursor.getColumnIndex(COL_Duration));
            sheet.SiteProfile = cursor.getString(cursor.getColumnIndex(COL_SiteProfile));
            sheet.Operations = cursor.getString(cursor.getColumnIndex(COL_Operations));
            sheet.Materials = cursor.getString(cursor.getColumnIndex(COL_Materials));
            sheet.PlantEquipment = cursor.getString(cursor.getColumnIndex(COL_PlantEquipment));
            sheet.HighRisk = cursor.getString(cursor.getColumnIndex(COL_HighRisk));
            sheet.SiteEnvironment = cursor.getString(cursor.getColumnIndex(COL_SiteEnvironment));
            sheet.SiteTraffic = cursor.getString(cursor.getColumnIndex(COL_SiteTraffic));
            sheet.RAMSLink = cursor.getString(cursor.getColumnIndex(COL_RAMSlink));
            return sheet;
        } finally {
            cursor.close();
        }
    }

    /**
     * Updates the job's sheet when there is one, otherwise inserts it.
     */
    public void persist(SQLiteDatabase db) {
        // Updating by the same key the insert would use means that persisting a job's sheet a
        // second time replaces its fields rather than adding a second row.
        if (exists(this.ID, db)) {
            db.update(Entity, this.getValues(), COL_ID + " = ?", new String[]{String.valueOf(this.ID)});
        } else {
            // insertOrThrow raises SQLException when the insert fails, instead of returning -1 the
            // way insert does.
            db.insertOrThrow(Entity, null, this.getValues());
        }
    }

    /**
     * Puts one value per column, including the key, so the update above also rewrites the key to
     * the value it already has.
     */
    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COL_ID, ID);
        values.put(COL_ReferenceNumber, ReferenceNumber);
        values.put(COL_VersionNumber, VersionNumber);
        values.put(COL_ContractTitle, ContractTitle);
        values.put(COL_SiteAddress, SiteAddress);
        values.put(COL_PreparedBy, PreparedBy);
        // A null date becomes SQL NULL, so getByJob reads it back as null. Any other date is
        // stored as its getTime milliseconds.
        values.put(COL_EffectiveDate, EffectiveDate == null ? null : EffectiveDate.getTime());
        values.put(COL_StartDate, StartDate == null ? null : StartDate.getTime());
        values.put(COL_ContractNo, ContractNo);
        values.put(COL_Duration, Duration);
        values.put(COL_SiteProfile, SiteProfile);
        values.put(COL_Operations, Operations);
        values.put(COL_Materials, Materials);
        values.put(COL_PlantEquipment, PlantEquipment);
        values.put(COL_HighRisk, HighRisk);
        values.put(COL_SiteEnvironment, SiteEnvironment);
        values.put(COL_SiteTraffic, SiteTraffic);
        values.put(COL_RAMSlink, RAMSLink);
        return values;
    }

    /**
     * persist writes under whatever id this holds. getByJob sets it from its argument; otherwise
     * it must be set here before persisting.
     */
    public void setID(int jobID) {
        this.ID = jobID;
    }

    /**
     * These getters return the stored values unchanged: null where the column or the JSON had
     * none.
     */
    public String getReferenceNumber() {
        return ReferenceNumber;
    }

    public String getVersionNumber() {
        return VersionNumber;
    }

    public String getContractTitle() {
        return ContractTitle;
    }

    public String getSiteAddress() {
        return SiteAddress;
    }

    public String getPreparedBy() {
        return PreparedBy;
    }

    /**
     * Returns the sheet's own Date object, so a caller that changes it also changes the sheet and
     * what a later persist writes.
     */
    public Date getEffectiveDate() {
        return EffectiveDate;
    }

    public Date getStartDate() {
        return StartDate;
    }

    public String getContractNo() {
        return ContractNo;
    }

    public String getDuration() {
        return Duration;
    }

    public String getSiteProfile() {
        return SiteProfile;
    }

    public String getOperations() {
        return Operations;
    }

    public String getMaterials() {
        return Materials;
    }

    public String getPlantEquipment() {
        return PlantEquipment;
    }

    public String getHighRisk() {
        return HighRisk;
    }

    public String getSiteEnvironment() {
        return SiteEnvironment;
    }

    public String getSiteTraffic() {
        return SiteTraffic;
    }

    public String getRamsLink() {
        return RAMSLink;
    }
}
