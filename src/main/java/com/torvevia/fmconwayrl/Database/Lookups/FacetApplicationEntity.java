/*
 * Holds a lookup of application codes and descriptions with an active flag in a local SQLite table
 * keyed by ApplicationID. createTable must run first, since it drops and recreates the table.
 * persist writes one object by updating or inserting on its ID. get and getCursor see every row,
 * while getAll lists only active ones in code order.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FacetApplicationEntity {

    public static String Entity = "FacetApplications";
    public static String COL_ID = "ApplicationID";
    public static String COL_ApplicationCode = "ApplicationCode";
    public static String COL_ApplicationDescription = "ApplicationDescription";
    public static String COL_IsActive = "IsActive";

    public int ID;
    public String ApplicationCode;
    public String ApplicationDescription;
    public boolean IsActive;

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        db.execSQL("CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY NOT NULL ," +
                COL_ApplicationCode + " TEXT NOT NULL," +
                COL_ApplicationDescription + " TEXT NOT NULL," +
                COL_IsActive + " INTEGER NOT NULL)");
    }

    public static Cursor getCursor(SQLiteDatabase db) {
        // Exposes the ID as _id for CursorAdapter use; this cursor includes inactive rows, and the
        // caller must close it.
        return db.rawQuery("SELECT " + COL_ID + " AS _id, * FROM " + Entity, null);
    }

    /**
     * Looks up one row by ID whatever its active flag, returning null when none matches; the
     * cursor is closed in finally even on the early return.
     */
    public static FacetApplicationEntity get(int id, SQLiteDatabase db){
        Cursor cursor = db.rawQuery("SELECT * FROM "+Entity+" WHERE "+COL_ID+" = ?",new String[]{String.valueOf(id)});

        try{
            if (cursor.moveToFirst()){
                FacetApplicationEntity entity = new FacetApplicationEntity();
                entity.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                entity.ApplicationCode = cursor.getString(cursor.getColumnIndex(COL_ApplicationCode));
                entity.ApplicationDescription = cursor.getString(cursor.getColumnIndex((COL_ApplicationDescription)));
                // Any stored value above zero counts as active.
                entity.IsActive = cursor.getInt(cursor.getColumnIndex(COL_IsActive)) > 0;

                return entity;
            }
        }
        finally{
            cursor.close();
        }
        return null;
    }

    public static List<FacetApplicationEntity> getAll(SQLiteDatabase db){
        List<FacetApplicationEntity> entities = new ArrayList<>();
        // Only rows whose flag is exactly 1 are returned, sorted by ApplicationCode; a row stored
        // with IsActive 0 is left out here, yet get and getCursor still find it.
        Cursor c = db.rawQuery("SELECT * FROM "+Entity+" WHERE "+COL_IsActive+" = 1"+" ORDER BY "+COL_ApplicationCode,null);

        try{
            if (c.moveToFirst()){
                do{
                    FacetApplicationEntity entity = new FacetApplicationEntity();
                    entity.ID = c.getInt(c.getColumnIndex(COL_ID));
                    entity.ApplicationCode = c.getString(c.getColumnIndex(COL_ApplicationCode));
                    entity.ApplicationDescription = c.getString(c.getColumnIndex(COL_ApplicationDescription));
                    entity.IsActive = c.getInt(c.getColumnIndex(COL_IsActive)) > 0;

                    entities.add(entity);
                }
                while (c.moveToNext());
            }
        }
        finally{
            c.close();
        }
        return entities;
    }

    public static boolean exists(int serverId, SQLiteDatabase db){
        Cursor cursor = db.rawQuery("SELECT * FROM "+Entity+" WHERE "+COL_ID+" = ?",new String[]{String.valueOf(serverId)});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    public void persist(SQLiteDatabase db){
        // An ID already present is updated in place, and any other ID gets a new row, so repeated
        // persists of ID 3 leave one row with the latest values.
        if (exists(this.ID, db)){
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(this.ID)});
        }
        else{
            db.insert(Entity,null,getValues());
        }
    }

    protected ContentValues getValues(){
        ContentValues val = new ContentValues();
        val.put(COL_ID,this.ID);
        val.put(COL_ApplicationCode,this.ApplicationCode);
        val.put(COL_ApplicationDescription,this.ApplicationDescription);
        // Stored as 1 for true and 0 for false, which matches the IsActive = 1 filter in getAll.
        val.put(COL_IsActive, this.IsActive);
        return val;
    }
}
