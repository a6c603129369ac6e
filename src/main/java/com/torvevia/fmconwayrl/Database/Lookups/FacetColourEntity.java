/*
 * Keeps a lookup of colour codes and descriptions with an active flag in a local SQLite table
 * keyed by ColourID. createTable drops and rebuilds the table, so it comes before any other call.
 * persist saves by updating or inserting on the ID. get and getCursor read rows regardless of the
 * flag, while getAll returns only active colours sorted by code.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FacetColourEntity {

    public static String Entity = "FacetColours";
    public static String COL_ID = "ColourID";
    public static String COL_ColourCode = "ColourCode";
    public static String COL_ColourDescription = "ColourDescription";
    public static String COL_IsActive = "IsActive";

    public int ID;
    public String ColourCode;
    public String ColourDescription;
    public boolean IsActive;

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        db.execSQL("CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY NOT NULL ," +
                COL_ColourCode + " TEXT NOT NULL," +
                COL_ColourDescription + " TEXT NOT NULL," +
                COL_IsActive + " INTEGER NOT NULL)");
    }

    public static Cursor getCursor(SQLiteDatabase db) {
        // Renames the ID column to _id as CursorAdapter requires; the cursor is handed back open
        // for the caller to close.
        return db.rawQuery("SELECT " + COL_ID + " AS _id, * FROM " + Entity, null);
    }

    /**
     * Returns the row for the ID even when it is inactive, or null when no row matches.
     */
    public static FacetColourEntity get(int id, SQLiteDatabase db){
        Cursor cursor = db.rawQuery("SELECT * FROM "+Entity+" WHERE "+COL_ID+" = ?",new String[]{String.valueOf(id)});

        try{
            if (cursor.moveToFirst()){
                FacetColourEntity entity = new FacetColourEntity();
                entity.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                entity.ColourCode = cursor.getString(cursor.getColumnIndex(COL_ColourCode));
                entity.ColourDescription = cursor.getString(cursor.getColumnIndex((COL_ColourDescription)));
                // The integer flag maps to true for any value above zero.
                entity.IsActive = cursor.getInt(cursor.getColumnIndex(COL_IsActive)) > 0;

                return entity;
            }
        }
        finally{
            cursor.close();
        }
        return null;
    }

    public static List<FacetColourEntity> getAll(SQLiteDatabase db){
        List<FacetColourEntity> entities = new ArrayList<>();
        // Filters to IsActive = 1 and sorts by ColourCode, so an inactive colour never appears in
        // this list; with no active rows the list is empty.
        Cursor c = db.rawQuery("SELECT * FROM "+Entity+" WHERE "+COL_IsActive+" = 1"+" ORDER BY "+ COL_ColourCode,null);

        try{
            if (c.moveToFirst()){
                do{
                    FacetColourEntity entity = new FacetColourEntity();
                    entity.ID = c.getInt(c.getColumnIndex(COL_ID));
                    entity.ColourCode = c.getString(c.getColumnIndex(COL_ColourCode));
                    entity.ColourDescription = c.getString(c.getColumnIndex(COL_ColourDescription));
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
        // Checking first lets one call serve both new and changed colours while keeping a single
        // row per ColourID.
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
        val.put(COL_ColourCode,this.ColourCode);
        val.put(COL_ColourDescription,this.ColourDescription);
        // The boolean is written as 1 or 0, which the getAll filter and the > 0 read both depend
        // on.
        val.put(COL_IsActive, this.IsActive);
        return val;
    }
}
