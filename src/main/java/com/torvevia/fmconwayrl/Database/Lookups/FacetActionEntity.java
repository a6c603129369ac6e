/*
 * Holds a lookup of action codes and descriptions with an active flag in a local SQLite table
 * keyed by ActionID. createTable rebuilds the table from scratch, so earlier rows are lost.
 * persist updates or inserts by ID. get and getCursor read rows back without filtering on the
 * active flag.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FacetActionEntity {

    public static String Entity = "FacetActions";
    public static String COL_ID = "ActionID";
    public static String COL_ActionCode = "ActionCode";
    public static String COL_ActionDescription = "ActionDescription";
    public static String COL_IsActive = "IsActive";

    public int ID;
    public String ActionCode;
    public String ActionDescription;
    public boolean IsActive;

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        db.execSQL("CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY NOT NULL ," +
                COL_ActionCode + " TEXT NOT NULL," +
                COL_ActionDescription + " TEXT NOT NULL," +
                COL_IsActive + " INTEGER NOT NULL)");
    }

    public static Cursor getCursor(SQLiteDatabase db) {
        // The _id alias is the column name CursorAdapter needs; the returned cursor stays open
        // until the caller closes it.
        return db.rawQuery("SELECT " + COL_ID + " AS _id, * FROM " + Entity, null);
    }

    /**
     * Inactive rows are found too; null comes back when the ID is absent.
     */
    public static FacetActionEntity get(int id, SQLiteDatabase db){
        Cursor cursor = db.rawQuery("SELECT * FROM "+Entity+" WHERE "+COL_ID+" = ?",new String[]{String.valueOf(id)});

        try{
            if (cursor.moveToFirst()){
                FacetActionEntity entity = new FacetActionEntity();
                entity.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                entity.ActionCode = cursor.getString(cursor.getColumnIndex(COL_ActionCode));
                entity.ActionDescription = cursor.getString(cursor.getColumnIndex((COL_ActionDescription)));
                // The flag is stored as an integer; any value above zero reads as true, and zero
                // reads as false.
                entity.IsActive = cursor.getInt(cursor.getColumnIndex(COL_IsActive)) > 0;

                return entity;
            }
        }
        finally{
            cursor.close();
        }
        return null;
    }

    public static boolean exists(int serverId, SQLiteDatabase db){
        Cursor cursor = db.rawQuery("SELECT * FROM "+Entity+" WHERE "+COL_ID+" = ?",new String[]{String.valueOf(serverId)});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    public void persist(SQLiteDatabase db){
        // Updating an existing ID rather than inserting again keeps one row per ActionID.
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
        val.put(COL_ActionCode,this.ActionCode);
        val.put(COL_ActionDescription,this.ActionDescription);
        // The boolean goes in as the integer 1 or 0, which the > 0 test in get turns back into the
        // same value.
        val.put(COL_IsActive, this.IsActive);
        return val;
    }
}
