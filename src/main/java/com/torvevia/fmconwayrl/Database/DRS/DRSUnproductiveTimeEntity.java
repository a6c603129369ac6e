/*
 * Records unproductive time against a DRS record: each DRSUnproductiveTime row holds hours and
 * minutes for one DRSID and one unproductive reason. Reads by DRS (getAll) or by row ID (get) both
 * load the linked UnproductiveReasonEntity, while getCursor exposes the whole table raw. persist
 * inserts or updates by checking exists on ID, and createTable drops and recreates the table.
 */
package com.torvevia.fmconwayrl.Database.DRS;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.Lookups.UnproductiveReasonEntity;

import java.util.ArrayList;
import java.util.List;

public class DRSUnproductiveTimeEntity {

    public static String Entity  = "DRSUnproductiveTime";

    public static String COL_ID = "DRSUnproductiveTimeID";
    public static String COL_Hours = "Hours";
    public static String COL_Mins = "Mins";
    public static String COL_DrsID = "DRSID";
    public static String COL_ReasonID = "ReasonID";

    public int ID;
    /**
     * Hours and Minutes are separate whole-number columns, with Minutes stored in the column named
     * Mins. Nothing here folds 60 or more minutes into hours.
     */
    public int Hours;
    public int Minutes;
    public int DrsID;
    public int ReasonID;

    /**
     * Loaded from ReasonID by both get and getAll. getValues writes only ReasonID, so the ID, not
     * this object, decides what is saved.
     */
    public UnproductiveReasonEntity Reason;

    /**
     * Returns an open cursor over all rows of every DRS; the caller owns it and must close it.
     */
    public static Cursor getCursor(SQLiteDatabase db){
        final String sql = "SELECT * FROM " + Entity;
        return db.rawQuery(sql, null);
    }

    /**
     * Returns the rows for drsID in cursor order, or an empty list. Each row costs one extra
     * UnproductiveReasonEntity.get query.
     */
    public static List<DRSUnproductiveTimeEntity> getAll(int drsID, SQLiteDatabase db){
        List<DRSUnproductiveTimeEntity> result = new ArrayList<DRSUnproductiveTimeEntity>();
        final String sql = "SELECT * FROM " + Entity + " WHERE " + COL_DrsID + " = ?";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(drsID)});

        try {
            if (c.moveToFirst()) {

                do {
                    DRSUnproductiveTimeEntity unproductiveTimeEntity = new DRSUnproductiveTimeEntity();

                    unproductiveTimeEntity.ID = c.getInt(c.getColumnIndex(COL_ID));
                    unproductiveTimeEntity.DrsID = c.getInt(c.getColumnIndex(COL_DrsID));
                    unproductiveTimeEntity.ReasonID = c.getInt(c.getColumnIndex(COL_ReasonID));
                    unproductiveTimeEntity.Reason = UnproductiveReasonEntity.get(unproductiveTimeEntity.ReasonID, db);
                    unproductiveTimeEntity.Hours = c.getInt(c.getColumnIndex(COL_Hours));
                    unproductiveTimeEntity.Minutes = c.getInt(c.getColumnIndex(COL_Mins));

                    result.add(unproductiveTimeEntity);

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Returns null if no row has this ID. Otherwise the Reason is resolved too, unlike
     * DRSMaterialBrandsEntity.get.
     */
    public static DRSUnproductiveTimeEntity get(int id, SQLiteDatabase db){
        final String sql = "SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?";
        DRSUnproductiveTimeEntity result = null;

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(id)});

        try {
            if(!c.moveToFirst()){
                return null;
            }

            result = new DRSUnproductiveTimeEntity();

            result.ID = c.getInt(c.getColumnIndex(COL_ID));
            result.DrsID = c.getInt(c.getColumnIndex(COL_DrsID));
            result.ReasonID = c.getInt(c.getColumnIndex(COL_ReasonID));
            result.Reason = UnproductiveReasonEntity.get(result.ReasonID, db);
            result.Hours = c.getInt(c.getColumnIndex(COL_Hours));
            result.Minutes = c.getInt(c.getColumnIndex(COL_Mins));

        } finally {
            c.close();
        }
        return result;
    }

    public static void delete(int id, SQLiteDatabase db) {
        String query =  "DELETE FROM " + Entity + " WHERE " + COL_ID + " = ?";
        db.execSQL(query, new String[] {String.valueOf(id)});
    }

    /**
     * Rebuilds the table, discarding existing rows. Deleting the parent DRS row cascades to its
     * time rows when foreign keys are enabled. ReasonID must match a row of the reason table but
     * has no cascade.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL( "DROP TABLE IF EXISTS " + Entity);

        String command = "CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
                COL_DrsID + " INTEGER NOT NULL," +
                COL_ReasonID + " INTEGER NOT NULL," +
                COL_Hours + " INTEGER NOT NULL," +
                COL_Mins + " INTEGER NOT NULL," +
                "FOREIGN KEY (" + COL_DrsID + ") REFERENCES " + DRSEntity.Entity + "(" + DRSEntity.COL_ID + ") ON DELETE CASCADE," +
                " FOREIGN KEY (" + COL_ReasonID + ") REFERENCES " + UnproductiveReasonEntity.Entity + "(" + UnproductiveReasonEntity.COL_ID + "))";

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
     * An ID not found by exists leads to an insert whose new row ID replaces ID; -1 signals a
     * failed insert.
     */
    public void persist(SQLiteDatabase db) {
        if(exists(ID, db)) {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[] {String.valueOf(ID)});
        } else {
            ID = (int)db.insert(Entity, null, getValues());
        }
    }

    /**
     * Leaves out ID and Reason, so only the two foreign keys and the time values are written.
     */
    protected ContentValues getValues() {
        ContentValues values = new ContentValues();

        values.put(COL_ReasonID, ReasonID);
        values.put(COL_DrsID, DrsID);
        values.put(COL_Hours, Hours);
        values.put(COL_Mins, Minutes);

        return values;
    }
}
