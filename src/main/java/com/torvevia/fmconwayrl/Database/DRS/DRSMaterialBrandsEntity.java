/*
 * Stores and loads the materials recorded against a DRS record: each DRSMaterial row holds a
 * material ID, quantity, batch number and optional spread rate for one DrsID. Static methods query
 * by DRS or by row ID, count a DRS's rows, delete a row and rebuild the table. An instance writes
 * itself back through persist, which updates when exists finds its ID and inserts otherwise.
 * getAll also resolves each row's MaterialBrandEntity; get does not.
 */
package com.torvevia.fmconwayrl.Database.DRS;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.Lookups.MaterialBrandEntity;

import java.util.ArrayList;
import java.util.List;

public class DRSMaterialBrandsEntity {

    public static String Entity  = "DRSMaterial";

    public static String COL_ID = "DRSMaterialID";
    public static String COL_DrsID = "DrsID";
    public static String COL_MaterialID = "MaterialID";
    public static String COL_Quantity = "Quantity";
    public static String COL_BatchNo = "BatchNo";
    public static String COL_UnitID = "UnitID";
    public static String COL_SpreadRate = "SpreadRate";

    public int ID;
    public int DrsID;
    public int MaterialID;
    /**
     * Filled only by getAll through MaterialBrandEntity.get. get leaves it null and getValues
     * never writes it, so changing this object does not change MaterialID.
     */
    public MaterialBrandEntity Material;
    public double Quantity;
    public String BatchNo;
    /**
     * Kept as text in the only nullable data column, so it may be null on rows read back.
     */
    public String SpreadRate;

    /**
     * Returns every row for drsID in cursor order, or an empty list when there are none. Each row
     * runs one more MaterialBrandEntity.get query on the same database, so three rows cost four
     * queries.
     */
    public static List<DRSMaterialBrandsEntity> getAll(int drsID, SQLiteDatabase db){
        List<DRSMaterialBrandsEntity> result = new ArrayList<>();
        final String sql = "SELECT * FROM " + Entity + " WHERE " + COL_DrsID + " = ?";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(drsID)});

        try {
            if (c.moveToFirst()) {

                do {
                    DRSMaterialBrandsEntity materialBrandsEntity = new DRSMaterialBrandsEntity();

                    materialBrandsEntity.ID = c.getInt(c.getColumnIndex(COL_ID));
                    materialBrandsEntity.DrsID = c.getInt(c.getColumnIndex(COL_DrsID));
                    materialBrandsEntity.MaterialID = c.getInt(c.getColumnIndex(COL_MaterialID));
                    materialBrandsEntity.Quantity = c.getDouble(c.getColumnIndex(COL_Quantity));
                    materialBrandsEntity.BatchNo = c.getString(c.getColumnIndex(COL_BatchNo));
                    // Unlike the other reads, getColumnIndexOrThrow raises
                    // IllegalArgumentException here if the SpreadRate column is absent from the
                    // result.
                    materialBrandsEntity.SpreadRate = c.getString(c.getColumnIndexOrThrow(COL_SpreadRate));
                    materialBrandsEntity.Material = MaterialBrandEntity.get(materialBrandsEntity.MaterialID, db);
                    result.add(materialBrandsEntity);

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Returns null when no row has this ID; the Material reference is not loaded.
     */
    public static DRSMaterialBrandsEntity get(int id, SQLiteDatabase db){
        final String sql = "SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?";
        DRSMaterialBrandsEntity result;

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(id)});

        try {
            // The early return still passes through finally, so the cursor is closed on both
            // paths.
            if(!c.moveToFirst()){
                return null;
            }

            result = new DRSMaterialBrandsEntity();

            result.ID = c.getInt(c.getColumnIndex(COL_ID));
            result.DrsID = c.getInt(c.getColumnIndex(COL_DrsID));
            result.MaterialID = c.getInt(c.getColumnIndex(COL_MaterialID));
            result.Quantity = c.getDouble(c.getColumnIndex(COL_Quantity));
            result.BatchNo = c.getString(c.getColumnIndex(COL_BatchNo));
            result.SpreadRate = c.getString(c.getColumnIndex(COL_SpreadRate));

        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Counts rows for drsID. The COUNT(*) alias Materials lets the value be read by name, and the
     * result stays 0 if the cursor has no row.
     */
    public static int materialCount(int drsID, SQLiteDatabase db) {

        String query = "SELECT COUNT(*) AS Materials FROM " + Entity + " WHERE " + COL_DrsID + " = ? ";

        int materials = 0;

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(drsID)});
        try {
            if (cursor.moveToFirst()) {
                materials = cursor.getInt(cursor.getColumnIndex("Materials"));
            }
        } finally {
            cursor.close();
        }
        return materials;
    }

    /**
     * Removes at most the one row with this primary key; an unknown ID changes nothing.
     */
    public static void delete(int id, SQLiteDatabase db) {
        String query =  "DELETE FROM " + Entity + " WHERE " + COL_ID + " = ?";
        db.execSQL(query, new String[] {String.valueOf(id)});
    }

    /**
     * Drops the table first, so any stored rows are lost. The ON DELETE CASCADE on DrsID removes a
     * DRS record's materials when that record is deleted, provided SQLite foreign key enforcement
     * is on for the connection.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL( "DROP TABLE IF EXISTS " + Entity);

        String command = "CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
                COL_DrsID + " INTEGER NOT NULL," +
                COL_MaterialID + " INTEGER NOT NULL," +
                COL_Quantity + " REAL NOT NULL," +
                COL_BatchNo + " TEXT NOT NULL," +
                COL_SpreadRate + " TEXT," +
                "FOREIGN KEY (" + COL_DrsID + ") REFERENCES " + DRSEntity.Entity + "(" + DRSEntity.COL_ID + ") ON DELETE CASCADE," +
                "FOREIGN KEY (" + COL_MaterialID + ") REFERENCES MaterialsBrands(MaterialID))";

        db.execSQL(command);
    }

    public static boolean exists(int id, SQLiteDatabase db) {
        String query = "SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?";
        boolean result;
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(id)});
        result = c.moveToFirst();
        c.close();
        return result;
    }

    /**
     * Chooses update or insert by whether a row with ID exists. On insert the new row ID is stored
     * back into ID, and SQLiteDatabase.insert returns -1 if the insert fails.
     */
    public void persist(SQLiteDatabase db) {
        if(exists(ID, db)) {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[] {String.valueOf(ID)});
        } else {
            ID = (int)db.insert(Entity, null, getValues());
        }
    }

    /**
     * ID is left out so update never rewrites the key and insert lets SQLite assign it.
     */
    protected ContentValues getValues() {
        ContentValues values = new ContentValues();

        values.put(COL_MaterialID, MaterialID);
        values.put(COL_DrsID, DrsID);
        values.put(COL_Quantity, Quantity);
        values.put(COL_BatchNo, BatchNo);
        values.put(COL_SpreadRate, SpreadRate);

        return values;
    }
}
