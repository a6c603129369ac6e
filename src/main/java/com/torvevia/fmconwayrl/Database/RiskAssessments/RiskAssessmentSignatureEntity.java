/*
 * Stores captured signatures as blobs, each tied to a staff member and to a risk assessment key,
 * and is the Gson form that carries them. get loads one by ID, getAll loads every row, and
 * getSignatures loads those for one assessment. persist saves a signature, updating when exists
 * finds its ID and otherwise inserting and taking the generated key. Unlike the other risk
 * assessment entities, the ID and both linking IDs are all serialised along with the signature
 * bytes.
 */
package com.torvevia.fmconwayrl.Database.RiskAssessments;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RiskAssessmentSignatureEntity {

    public static String Entity = "RiskAssessmentSignature";
    public static String COL_ID = "RiskAssessmentSignatureID";
    public static String COL_RISKASSESSMENTID = "RiskAssessmentID";
    public static String COL_STAFFID = "StaffID";
    public static String COL_SignatureData = "SignatureData";

    @SerializedName("ID")
    public int ID;

    @SerializedName("RiskAssessmentID")
    public int RiskAssessmentID;

    @SerializedName("StaffID")
    public int StaffID;

    /**
     * Gson writes a byte array as a JSON array of numbers under the key Signature.
     */
    @SerializedName("Signature")
    public byte[] Signature;


    public static void createTable(SQLiteDatabase db)
    {
        // Rebuilding wipes all stored signatures.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);

        // RiskAssessmentID allows NULL and has no foreign key, so no assessment row has to exist
        // for a signature to be stored.
        db.execSQL("CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
                COL_STAFFID + " INTEGER NOT NULL, " +
                COL_RISKASSESSMENTID + " INTEGER, " +
                COL_SignatureData + " BLOB NOT NULL " +
                ")");
    }

    public static RiskAssessmentSignatureEntity get(int id, SQLiteDatabase db) {

        // Only the first row with this key is read, and no match returns null.
        Cursor c = db.rawQuery("SELECT * FROM " + Entity+" WHERE "+ COL_ID + " = ?", new String[]{String.valueOf(id)});

        try {
            if (c.moveToFirst()) {
                RiskAssessmentSignatureEntity signature = new RiskAssessmentSignatureEntity();
                signature.ID = c.getInt(c.getColumnIndex(COL_ID));
                signature.Signature = c.getBlob(c.getColumnIndex(COL_SignatureData));
                signature.RiskAssessmentID = c.getInt(c.getColumnIndex(COL_RISKASSESSMENTID));
                signature.StaffID = c.getInt(c.getColumnIndex(COL_STAFFID));
                return signature;
            }
            return null;
        }finally {
            c.close();
        }
    }

    public static List<RiskAssessmentSignatureEntity> getAll(SQLiteDatabase db) {
        List<RiskAssessmentSignatureEntity> signatures = new ArrayList<>();

        // All signatures are returned regardless of assessment, in whatever order SQLite yields;
        // an empty table gives an empty list.
        Cursor c = db.rawQuery("SELECT * FROM " + Entity, null);

        try {
            if (c.moveToFirst()) {
                do {
                    RiskAssessmentSignatureEntity signature = new RiskAssessmentSignatureEntity();
                    signature.ID = c.getInt(c.getColumnIndex(COL_ID));
                    signature.RiskAssessmentID = c.getInt(c.getColumnIndex(COL_RISKASSESSMENTID));
                    signature.Signature = c.getBlob(c.getColumnIndex(COL_SignatureData));
                    signature.StaffID = c.getInt(c.getColumnIndex(COL_STAFFID));
                    signatures.add(signature);
                } while (c.moveToNext());
            }
            return signatures;
        }finally {
            c.close();
        }
    }

    public static List<RiskAssessmentSignatureEntity> getSignatures(int RiskAssessmentID, SQLiteDatabase db) {

        List<RiskAssessmentSignatureEntity> signatures = new ArrayList<>();

        // Filters on the assessment key and copies the argument into each result rather than
        // reading the column back.
        Cursor c = db.rawQuery("SELECT * FROM " + Entity+" WHERE "+ COL_RISKASSESSMENTID + " = ?", new String[]{String.valueOf(RiskAssessmentID)});

        try {
            if (c.moveToFirst()) {
                do {
                    RiskAssessmentSignatureEntity signatureEntity = new RiskAssessmentSignatureEntity();
                    signatureEntity.ID = c.getInt(c.getColumnIndex(COL_ID));
                    signatureEntity.RiskAssessmentID = RiskAssessmentID;
                    signatureEntity.Signature = c.getBlob(c.getColumnIndex(COL_SignatureData));
                    signatureEntity.StaffID = c.getInt(c.getColumnIndex(COL_STAFFID));
                    signatures.add(signatureEntity);
                } while (c.moveToNext());
            }
            return signatures;
        }finally {
            c.close();
        }
    }

    public static boolean exists(int id, SQLiteDatabase db)
    {
        // A new signature has ID 0, and AUTOINCREMENT keys start at 1, so any ID of zero or below
        // is treated as unsaved without running a query.
        if(id <= 0){
            return false;
        }

        Cursor c = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        boolean exists = c.moveToFirst();
        c.close();
        return exists;
    }

    public void persist(SQLiteDatabase db)
    {
        // Example: a signature with ID 0 skips the lookup, is inserted, and takes the new key, say
        // 5; a later persist finds row 5 and updates it.
        if(exists(ID, db))
        {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(ID)});
        }
        else
        {
            // insertOrThrow raises an SQLException on failure, for example when Signature is null
            // and breaks the NOT NULL constraint, so ID never becomes -1.
            ID = (int)db.insertOrThrow(Entity, null, getValues());
        }
    }

    protected ContentValues getValues()
    {
        // ID is omitted so SQLite generates it on insert and updates never change it;
        // RiskAssessmentID is always written as an int, so 0 is stored when none is set.
        ContentValues cv = new ContentValues();
        cv.put(COL_SignatureData, Signature);
        cv.put(COL_STAFFID, StaffID);
        cv.put(COL_RISKASSESSMENTID, RiskAssessmentID);
        return cv;
    }
}
