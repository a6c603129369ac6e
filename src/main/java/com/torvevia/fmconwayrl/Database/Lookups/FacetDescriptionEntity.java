/*
 * Keeps a lookup of description codes and texts with an active flag in a local SQLite table keyed
 * by DescriptionID. createTable drops and recreates the table, so any existing rows are lost and
 * it must run before other calls. persist writes one object by updating or inserting on its ID.
 * get and getCursor see every row, while getAll returns only active rows in code order.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FacetDescriptionEntity {

    public static String Entity = "FacetDescriptions";
    public static String COL_ID = "DescriptionID";
    public static String COL_DescriptionCode = "DescriptionCode";
    public static String COL_DescriptionDescription = "DescriptionDescription";
    public static String COL_IsActive = "IsActive";

    public int ID;
    public String DescriptionCode;
    public String DescriptionDescription;
    public boolean IsActive;

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        db.execSQL("CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY NOT NULL ," +
                COL_DescriptionCode + " TEXT NOT NULL," +
                COL_DescriptionDescription + " TEXT NOT NULL," +
                COL_IsActive + " INTEGER NOT NULL)");
    }

    public static Cursor getCursor(SQLiteDatabase db) {
        // Adds the _id alias CursorAdapter expects; inactive rows are included, and the caller
        // owns and must close the cursor.
        return db.rawQuery("SELECT " + COL_ID + " AS _id, * FROM " + Entity, null);
    }

    /**
     * Finds one row by ID whatever its active flag, returning null when absent; finally closes the
     * cursor on both paths.
     */
    public static FacetDescriptionEntity get(int id, SQLiteDatabase db){
        Cursor cursor = db.rawQuery("SELECT * FROM "+Entity+" WHERE "+COL_ID+" = ?",new String[]{String.valueOf(id)});

        try{
            if (cursor.moveToFirst()){
                FacetDescriptionEntity entity = new FacetDescriptionEntity();
                entity.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                entity.DescriptionCode = cursor.getString(cursor.getColumnIndex(COL_DescriptionCode));
                entity.DescriptionDescription = cursor.getString(cursor.getColumnIndex((COL_DescriptionDescription)));
                // Any stored integer above zero reads as active.
                entity.IsActive = cursor.getInt(cursor.getColumnIndex(COL_IsActive)) > 0;

                return entity;
            }
        }
        finally{
            cursor.close();
        }
        return null;
    }

    public static List<FacetDescriptionEntity> getAll(SQLiteDatabase db){
        List<FacetDescriptionEntity> entities = new ArrayList<>();
        // Only rows with the flag equal to 1 are kept, ordered by DescriptionCode; a description
        // stored with IsActive 0 is missing from this list but still reachable through get.
        Cursor c = db.rawQuery("SELECT * FROM "+Entity+" WHERE "+COL_IsActive+" = 1"+" ORDER BY "+COL_DescriptionCode,null);

        try{
            if (c.moveToFirst()){
                do{
                    FacetDescriptionEntity entity = new FacetDescriptionEntity();
                    entity.ID = c.getInt(c.getColumnIndex(COL_ID));
                    entity.DescriptionCode = c.getString(c.getColumnIndex(COL_DescriptionCode));
                    entity.DescriptionDescription = c.getString(c.getColumnIndex(COL_DescriptionDescription));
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
        // An existing ID is overwritten with this object's values, and a new ID becomes a fresh
        // row, so repeated saves of ID 9 leave exactly one row.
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
        val.put(COL_DescriptionCode,this.DescriptionCode);
        val.put(COL_DescriptionDescription,this.DescriptionDescription);
        // The flag is written as 1 or 0, matching the IsActive = 1 filter in getAll and the > 0
        // test in get.
        val.put(COL_IsActive, this.IsActive);
        return val;
    }
}
