/*
 * Maps the ProcessType table, keyed by ProcessTypeID, to objects and back. Reads return either one
 * row by ID or lists of rows with Active = 1, and each read copies the same three columns into a
 * fresh instance. persist() asks exists() whether the ID is stored and then updates in place or
 * inserts; on insert it stores the returned row id back into ID so the instance matches its row.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.Jobs.BofQEntity;
import com.torvevia.fmconwayrl.Database.RoadLiningItemEntity;

import java.util.ArrayList;
import java.util.List;

public class ProcessTypeEntity {

    public static String Entity = "ProcessType";

    public static String COL_ID = "ProcessTypeID";
    public static String COL_Name = "Name";
    public static String COL_Active = "Active";

    public int ID;
    public String Name;
    public boolean Active;

    public static void createTable(SQLiteDatabase db) {
        // Rebuilding drops the old table, so every stored process type is lost and must be
        // persisted again afterwards.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);

        String CREATE_TABLE =
                "CREATE TABLE " + Entity + "( " +
                        COL_ID + " INTEGER PRIMARY KEY NOT NULL ," +
                        COL_Name + " TEXT NOT NULL," +
                        COL_Active + " INTEGER NOT NULL)";

        db.execSQL(CREATE_TABLE);
    }

    /**
     * Returns null rather than throwing when no row has the given ID; the cursor is closed on both
     * paths before returning.
     */
    public static ProcessTypeEntity get(int id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " +
                        Entity +
                        " WHERE " + COL_ID + " = ?",
                new String[] {String.valueOf(id)});

        if (cursor.moveToFirst()) {
            ProcessTypeEntity instance = new ProcessTypeEntity();
            instance.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
            instance.Name = cursor.getString(cursor.getColumnIndex(COL_Name));
            instance.Active = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;

            cursor.close();
            return instance;
        }

        cursor.close();
        return null;
    }

    public static List<ProcessTypeEntity> get(SQLiteDatabase db) {
        List<ProcessTypeEntity> ret = new ArrayList<>();

        // Unlike the sorted lookup lists, no ORDER BY is applied here, so rows come back in
        // whatever order SQLite returns them.
        Cursor cursor = db.rawQuery("SELECT * FROM " +
                Entity +
                " WHERE " + COL_Active + " = 1",
                null);

        try{
            if (cursor.moveToFirst()) {
                do {
                    ProcessTypeEntity instance = new ProcessTypeEntity();
                    instance.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    instance.Name = cursor.getString(cursor.getColumnIndex(COL_Name));
                    // Any positive stored Active value reads as true.
                    instance.Active = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;

                    ret.add(instance);
                }
                while (cursor.moveToNext());
            }
        }finally{
            cursor.close();
        }


        return ret;
    }

    public static List<ProcessTypeEntity> getForJob(int jobId, SQLiteDatabase db) {
        List<ProcessTypeEntity> ret = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT DISTINCT pt.* " +
                        "FROM " + Entity + " pt " +
                        " INNER JOIN " + BofQEntity.Entity + " boq " +
                        " ON boq." + BofQEntity.COL_ItemID + " = rli." + RoadLiningItemEntity.COL_ID +
                        " WHERE pt." + COL_Active + " = 1 " +
                        " AND boq." + BofQEntity.COL_JobID + " = ?",
                new String[] {String.valueOf(jobId)});

        try{
            if (cursor.moveToFirst()) {
                do {
                    ProcessTypeEntity instance = new ProcessTypeEntity();
                    // Columns are looked up by name, so the selected columns must keep the
                    // ProcessType column names for these reads to find them.
                    instance.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    instance.Name = cursor.getString(cursor.getColumnIndex(COL_Name));
                    instance.Active = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;

                    ret.add(instance);
                }
                while (cursor.moveToNext());
            }
        }finally{
            cursor.close();
        }


        return ret;
    }

    public static boolean exists(int id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[] {String.valueOf(id)});

        // moveToFirst() is true only when at least one row matched, which tests existence without
        // counting rows.
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    public void persist(SQLiteDatabase db) {
        if (exists(ID, db)) {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[] {String.valueOf(ID)});
        }
        else {
            // For an INTEGER PRIMARY KEY column the returned row id equals the key that was
            // written, so a given ID is kept; SQLiteDatabase.insert returns -1 on failure, and
            // that value would then be stored in ID.
            ID = (int)db.insert(Entity, null, getValues());
        }
    }

    protected ContentValues getValues() {
        ContentValues values = new ContentValues();

        // ID goes into the values for inserts too, so new rows take the caller's key instead of an
        // auto-assigned one; an unset ID of 0 becomes key 0.
        values.put(COL_ID, ID);
        values.put(COL_Name, Name);
        // The boolean is bound as 1 or 0, which matches the Active = 1 filters used by the reads.
        values.put(COL_Active, Active);

        return values;
    }
}
