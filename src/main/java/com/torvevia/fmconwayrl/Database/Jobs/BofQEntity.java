/*
 * Stores which items belong to which job as JobID and ItemID pairs in the BofQ table. insertLarge
 * adds pairs for a job and skips any that are already present, get lists a job's items, and
 * deleteAll clears them. Each JobID refers to a Job row, and each ItemID refers to a road lining
 * item row.
 */
package com.torvevia.fmconwayrl.Database.Jobs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.RoadLiningItemEntity;

import java.util.ArrayList;
import java.util.List;

public class BofQEntity {

    public static String Entity = "BofQ";

    public static String COL_ItemID = "ItemID";
    public static String COL_JobID = "JobID";

    public int ItemID;
    public int JobID;


    public static void createTable(SQLiteDatabase database){

        database.execSQL("DROP TABLE IF EXISTS " + Entity);

        // ON DELETE CASCADE removes a job's BofQ rows when its Job row is deleted, provided SQLite
        // foreign key enforcement is switched on for the connection.
        database.execSQL( "CREATE TABLE " + Entity + "("
                + COL_ItemID + " INTEGER NOT NULL,"
                + COL_JobID + " INTEGER NOT NULL, "
                + "FOREIGN KEY (" + COL_JobID + ") REFERENCES " + JobEntity.Entity + "(" + JobEntity.COL_ID + ") ON DELETE CASCADE,"
                + "FOREIGN KEY (" + COL_ItemID + ") REFERENCES " + RoadLiningItemEntity.Entity + "(" + RoadLiningItemEntity.COL_ID + "))"
        );

    }

    public static void deleteAll(int job, SQLiteDatabase database){
        database.execSQL("DELETE FROM " + Entity + " WHERE " + COL_JobID + " = " + job);
    }

    /**
     * Only ItemID is read into each result, so JobID stays 0 on the returned objects. No match
     * gives an empty list.
     */
    public static List<BofQEntity> get(int job, SQLiteDatabase database){
        List<BofQEntity> bofq = new ArrayList<>();

        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_JobID + " = " + job, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    BofQEntity bofQ = new BofQEntity();
                    bofQ.ItemID = cursor.getInt(cursor.getColumnIndex(COL_ItemID));
                    bofq.add(bofQ);
                } while (cursor.moveToNext());
            }
            return bofq;
        }   finally {
            cursor.close();
        }
    }

    protected ContentValues getValues(){
        ContentValues values = new ContentValues();
        values.put(COL_JobID, JobID);
        values.put(COL_ItemID , ItemID);
        return values;
    }

    public static boolean exists(int jobID, int itemID, SQLiteDatabase database) {

        boolean result = false;

        // The arguments are bound in ItemID, JobID order to match the WHERE clause, which is the
        // reverse of this method's parameter order.
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ItemID + " = ? AND " + COL_JobID + " = ?" , new String[]{String.valueOf(itemID),String.valueOf(jobID)});

        result = cursor.moveToFirst();

        cursor.close();

        return result;
    }

    //Insert large amount of data
    public static void insertLarge(int job, List<Integer> values, SQLiteDatabase database){

        // The table has no primary key or unique constraint, so this exists check is what keeps a
        // pair from being stored twice. It also skips repeats within values, because the first
        // copy is inserted before the second is checked. Each item costs one SELECT and at most
        // one INSERT.
        for (int i = 0; i < values.size(); i++){
            if (!exists( job , values.get(i),database)){
                ContentValues insertValues = new ContentValues();
                insertValues.put(COL_ItemID, values.get(i));
                insertValues.put(COL_JobID,job);
                database.insert(Entity, null, insertValues);
            }
        }

    }

}
