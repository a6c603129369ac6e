/*
 * Keeps a lookup list of disclaimer texts in a local SQLite table keyed by DisclaimerID.
 * createTable drops and rebuilds the table, so it must come before any other call. persist writes
 * one object by updating the row with the same ID or inserting it when that ID is absent. get,
 * getAll and getCursor read rows back.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DisclaimerEntity{

    public static String Entity = "Disclaimers";
    public static String COL_ID = "DisclaimerID";
    public static String COL_DisclaimerText = "DisclaimerText";


    public int ID;
    public String DisclaimerText;


    public static void createTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS "+Entity);
        db.execSQL("CREATE TABLE "+Entity +"( "+
                COL_ID +" INTEGER PRIMARY KEY NOT NULL ,"+
                COL_DisclaimerText +" TEXT NOT NULL)");
    }

    public static Cursor getCursor(SQLiteDatabase db){
        // Aliasing the ID as _id gives the cursor the column name Android's CursorAdapter
        // requires; the cursor is returned open, so the caller must close it.
        return db.rawQuery("SELECT "+COL_ID+" AS _id, * FROM "+Entity,null);
    }

    /**
     * Returns null when no row has the ID, so callers must check before using the result.
     */
    public static DisclaimerEntity get(int id, SQLiteDatabase db){
        Cursor cursor = db.rawQuery("SELECT * FROM "+Entity+" WHERE "+COL_ID+" = ?",new String[]{String.valueOf(id)});

        try{
            if (cursor.moveToFirst()){
                DisclaimerEntity entity = new DisclaimerEntity();
                entity.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                entity.DisclaimerText = cursor.getString(cursor.getColumnIndex(COL_DisclaimerText));

                return entity;
            }
        }
        finally{
            cursor.close();
        }
        return null;
    }


    public static List<DisclaimerEntity> getAll(SQLiteDatabase db){
        List<DisclaimerEntity> entities = new ArrayList<>();
        // Rows come back unfiltered and in SQLite's own order; an empty table gives an empty list.
        Cursor c = db.rawQuery("SELECT * FROM "+Entity,null);

        try{
            if (c.moveToFirst()){
                do{
                    DisclaimerEntity entity = new DisclaimerEntity();
                    entity.ID = c.getInt(c.getColumnIndex(COL_ID));
                    entity.DisclaimerText = c.getString(c.getColumnIndex(COL_DisclaimerText));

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
        // An ID already stored, say 5, is updated in place; otherwise a new row with ID 5 is
        // inserted, so this keeps one row per ID.
        if (exists(this.ID, db)){
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(this.ID)});
        }
        else{
            db.insert(Entity,null,getValues());
        }
    }


    protected ContentValues getValues(){
        ContentValues val = new ContentValues();
        // The ID is written explicitly rather than generated by SQLite, so the stored key equals
        // the value held on this object.
        val.put(COL_ID,this.ID);
        val.put(COL_DisclaimerText,this.DisclaimerText);
        return val;
    }

}
