/*
 * Stores signature images as blobs in SQLite, each linked to a checklist ID and a vehicle ID. A
 * signature can be loaded by its own key, or all signatures of one checklist can be listed.
 * persist updates an existing row or inserts a new one. On insert it uses insertOrThrow, so a
 * failed insert raises an SQLException instead of returning -1.
 */
package com.torvevia.fmconwayrl.Database.VehicleChecklists;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class VehicleChecklistSignatureEntity {

    public static String Entity = "VehicleChecklistSignature";
    public static String COL_ID = "VehicleChecklistSignatureID";
    public static String COL_VehicleChecklistID = "VehicleChecklistID";
    public static String COL_VehicleID = "VehicleID";
    public static String COL_SignatureData = "SignatureData";

    public int ID;
    public int VehicleChecklistID;
    public int VehicleID;
    /**
     * Raw signature bytes, stored in the SignatureData column. That column is NOT NULL, so
     * persisting with a null array makes the insert throw.
     */
    public byte[] Signature;

    public static void createTable(SQLiteDatabase db)
    {
        // Recreating the table discards every stored signature.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);

        db.execSQL("CREATE TABLE " + Entity + "( "
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + COL_VehicleChecklistID + " INTERGER NOT NULL, "
                + COL_VehicleID + " INTEGER NOT NULL, "
                + COL_SignatureData + " BLOB NOT NULL )");
    }

    public static VehicleChecklistSignatureEntity get(int signatureId, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(signatureId)});
        try {
            if (cursor.moveToFirst()) {
                VehicleChecklistSignatureEntity vehicleChecklistSignatureEntity = new VehicleChecklistSignatureEntity();
                vehicleChecklistSignatureEntity.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                vehicleChecklistSignatureEntity.VehicleChecklistID = cursor.getInt(cursor.getColumnIndex(COL_VehicleChecklistID));
                vehicleChecklistSignatureEntity.VehicleID = cursor.getInt(cursor.getColumnIndex(COL_VehicleID));
                vehicleChecklistSignatureEntity.Signature = cursor.getBlob(cursor.getColumnIndex(COL_SignatureData));

                return vehicleChecklistSignatureEntity;
            }
            else
                return null;
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Returns an empty list when the checklist has no signatures.
     */
    public static List<VehicleChecklistSignatureEntity> getSignatures(int vehicleChecklistId, SQLiteDatabase db) {
        List<VehicleChecklistSignatureEntity> result = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_VehicleChecklistID + " =?", new String[]{String.valueOf(vehicleChecklistId)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    VehicleChecklistSignatureEntity vehicleChecklistSignatureEntity = new VehicleChecklistSignatureEntity();
                    vehicleChecklistSignatureEntity.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    // Taken from the parameter rather than the cursor. This gives the same value,
                    // since the WHERE clause matched it.
                    vehicleChecklistSignatureEntity.VehicleChecklistID = vehicleChecklistId;
                    vehicleChecklistSignatureEntity.VehicleID = cursor.getInt(cursor.getColumnIndex(COL_VehicleID));
                    vehicleChecklistSignatureEntity.Signature = cursor.getBlob(cursor.getColumnIndex(COL_SignatureData));

                    result.add(vehicleChecklistSignatureEntity);
                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }

        return result;
    }
    public static boolean exists(int id, SQLiteDatabase db) {
        // IDs of zero or below skip the query and count as absent, so a fresh entity goes straight
        // to insert.
        if (id <= 0)
            return false;

        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " =?", new String[]{String.valueOf(id)});
        boolean exists = cursor.moveToFirst();
        cursor.close();

        return exists;
    }

    public void persist (SQLiteDatabase db){
        if (exists(ID, db))
            db.update(Entity, getValues(), COL_ID + " =?", new String[]{String.valueOf(ID)});
        else {
            // insertOrThrow raises SQLException on failure, for example when Signature is null.
            // Otherwise ID receives the generated key.
            ID = (int) db.insertOrThrow(Entity, null, getValues());
        }
    }

    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COL_VehicleChecklistID, VehicleChecklistID);
        values.put(COL_VehicleID, VehicleID);
        // COL_ID is omitted here, so inserts let SQLite assign the key and updates leave it
        // unchanged.
        values.put(COL_SignatureData, Signature);

        return values;
    }

}
