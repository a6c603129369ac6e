/*
 * Holds site risk assessments keyed to a location in SQLite and is also the Gson shape that
 * carries the date, road details, notes, satisfaction flag, answers and signatures. The local ID
 * and location ID are transient and so stay out of the JSON. get loads only the scalar columns for
 * a location and leaves Answers and signatures null, and persist likewise saves only the scalar
 * columns. persist updates by ID when the row exists, otherwise it inserts and takes the generated
 * key.
 */
package com.torvevia.fmconwayrl.Database.RiskAssessments;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class RiskAssessmentEntity {

    public static String Entity = "RiskAssessment";
    public static String COL_ID = "RiskAssessmentID";
    public static String COL_LOCID = "LocationID";
    public static String COL_ROADSPEED = "RoadSpeed";
    public static String COL_ROADTYPE = "RoadType";
    public static String COL_WORKINGHOURSRESTRICTIONS = "WorkingHours";
    public static String COL_NOTES = "Notes";
    public static String COL_SATISFIED = "Satisfied";
    public static String COL_DATE = "Date";

    public transient int ID;

    public transient int locationID;

    @SerializedName("Date")
    public Date date;

    @SerializedName("RoadSpeed")
    public String roadSpeed;

    @SerializedName("RoadType")
    public String roadType;

    @SerializedName("WorkingHours")
    public String workingHours;

    @SerializedName("Notes")
    public String notes;

    @SerializedName("Satisfied")
    public boolean satisfied;

    /**
     * Neither list is read or written by this class's database methods, so both must be handled
     * separately from persist and get.
     */
    @SerializedName("Answers")
    public List<RiskAssessmentAnswerEntity> Answers;

    @SerializedName("Signatures")
    public List<RiskAssessmentSignatureEntity> signatures;


    public static void createTable(SQLiteDatabase db)
    {
        // Dropping first clears every stored assessment when the table is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);

        // The Date column is an INTEGER holding epoch milliseconds, written by getValues through
        // getTime and turned back into a Date by get.
        db.execSQL("CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
                COL_LOCID + " INTEGER NOT NULL, " +
                COL_ROADSPEED + " TEXT NOT NULL, " +
                COL_ROADTYPE + " TEXT NOT NULL, " +
                COL_WORKINGHOURSRESTRICTIONS + " TEXT, " +
                COL_NOTES + " TEXT, " +
                COL_SATISFIED + " INTEGER NOT NULL, " +
                COL_DATE + " INTEGER NOT NULL " +
                ")");
    }

    public static RiskAssessmentEntity get(int locationID, SQLiteDatabase db) {

        // Only the first row for the location is read; no match yields null, and the cursor is
        // closed in either case.
        Cursor c = db.rawQuery("SELECT * FROM " + Entity+" WHERE "+ COL_LOCID + " = "+ locationID, null);

        try {
            if (c.moveToFirst()) {
                RiskAssessmentEntity riskAssessment = new RiskAssessmentEntity();
                riskAssessment.ID = c.getInt(c.getColumnIndex(COL_ID));
                riskAssessment.locationID = locationID;
                riskAssessment.roadSpeed = c.getString(c.getColumnIndex(COL_ROADSPEED));
                riskAssessment.roadType = c.getString(c.getColumnIndex(COL_ROADTYPE));
                riskAssessment.workingHours = c.getString(c.getColumnIndex(COL_WORKINGHOURSRESTRICTIONS));
                riskAssessment.notes = c.getString(c.getColumnIndex(COL_NOTES));
                riskAssessment.satisfied = c.getInt(c.getColumnIndex(COL_SATISFIED)) > 0;
                // The stored milliseconds are turned back into a Date; for example, a stored 0
                // reads back as the start of the epoch.
                riskAssessment.date = new Date(c.getLong(c.getColumnIndex(COL_DATE)));
                return riskAssessment;
            }
            return null;
        }finally {
            c.close();
        }
    }


    public static void deleteForLocation(int id, SQLiteDatabase db) {
        // Removes every assessment row for the location; the answer table's cascade clause removes
        // their answers when foreign keys are enforced, while signature rows have no foreign key
        // and stay.
        db.execSQL("DELETE FROM " + Entity + " WHERE " + COL_LOCID + " = ?", new String[]{String.valueOf(id)});
    }

    public static boolean exists(int id, SQLiteDatabase db)
    {
        Cursor c = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        boolean exists = c.moveToFirst();
        c.close();
        return exists;
    }

    public void persist(SQLiteDatabase db)
    {
        // A fresh object has ID 0, which AUTOINCREMENT never uses, so it is inserted and ID takes
        // the new key; later calls then update that row.
        if(exists(ID, db))
        {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(ID)});
        }
        else
        {
            ID = (int)db.insertOrThrow(Entity, null, getValues());
        }
    }

    protected ContentValues getValues()
    {
        // date must be set before persist, since getTime is called on it; satisfied is stored as 1
        // or 0, and ID is omitted so SQLite assigns it on insert.
        ContentValues cv = new ContentValues();
        cv.put(COL_ROADSPEED, roadSpeed);
        cv.put(COL_ROADTYPE, roadType);
        cv.put(COL_WORKINGHOURSRESTRICTIONS, workingHours);
        cv.put(COL_NOTES, notes);
        cv.put(COL_SATISFIED, satisfied);
        cv.put(COL_DATE, date.getTime());
        cv.put(COL_LOCID, locationID);
        return cv;
    }
}
