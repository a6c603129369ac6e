/*
 * Caches checklist questions locally and filters them for display. Instances are filled either by
 * Gson through the SerializedName mappings or from the table. persist then syncs each one into
 * SQLite: it updates active questions that are already stored, deletes stored ones that have
 * become inactive, and inserts the rest. Unlike the other checklist tables, the key comes from the
 * data, not from SQLite. Readers get only active rows, split between end-of-day and other
 * questions by the isEod flag.
 */
package com.torvevia.fmconwayrl.Database.VehicleChecklists;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class VehicleChecklistQuestionsEntity {

    public static String Entity = "VehicleChecklistQuestions";
    public static String COL_ID= "VehicleChecklistID";
    public static String COL_Title= "Title";
    public static String COL_Description= "Description";
    public static String COL_Active= "Active";
    public static String COL_ISEOD= "IsEod";
    public static String COL_Subsection = "Subsection";

    /**
     * Gson maps the JSON keys ChecklistQuestionID, Question, IsActive and Subsection onto these
     * fields. Description and isEod use their own field names.
     */
    @SerializedName("ChecklistQuestionID")
    public int ID;
    
    @SerializedName("Question")
    public String Title;
    
    public String Description;

    @SerializedName("IsActive")
    public boolean Active;

    /**
     * Stays false unless it is set, so get(db) without a flag returns the questions that are not
     * end-of-day.
     */
    public boolean isEod = false;

    @SerializedName("Subsection")
    public String Subsection;

    public static List<VehicleChecklistQuestionsEntity> get(SQLiteDatabase db)
    {
        return get(db, false);
    }

    
    public static List<VehicleChecklistQuestionsEntity> get(SQLiteDatabase db, boolean isEod) {
        List<VehicleChecklistQuestionsEntity> result= new ArrayList<>();
        // Inactive rows are filtered out in SQL, and the isEod split is done in Java below.
        Cursor cursor = db.rawQuery("SELECT * FROM " + VehicleChecklistQuestionsEntity.Entity+ " WHERE " + COL_Active + " = 1", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    VehicleChecklistQuestionsEntity entity = new VehicleChecklistQuestionsEntity();
                    entity.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    entity.Title = cursor.getString(cursor.getColumnIndex(COL_Title));
                    entity.Description = cursor.getString(cursor.getColumnIndex(COL_Description));
                    entity.Active = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;
                    entity.isEod = cursor.getInt(cursor.getColumnIndex(COL_ISEOD)) > 0;
                    entity.Subsection = cursor.getString(cursor.getColumnIndex(COL_Subsection));


                    // For example, with active rows A having IsEod 0 and B having IsEod 1, get(db,
                    // false) returns only A and get(db, true) returns only B.
                    if (entity.isEod == isEod) {
                        result.add(entity);
                    }
                } while (cursor.moveToNext());
            }
        }
        finally{
            cursor.close();
        }

        return result;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Entity );
        db.execSQL("CREATE TABLE " + Entity + "( "
                + COL_ID + " INTEGER PRIMARY KEY NOT NULL ," 
                + COL_Title  + " TEXT NOT NULL,"                                
                + COL_Description + " TEXT,"
                + COL_Active + " INTEGER NOT NULL, "
                + COL_Subsection + " TEXT, "
                + COL_ISEOD + " INTEGER NOT NULL )");
    }

    public static boolean exists(int id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID +" = ?", new String[]{String.valueOf(id)});
        boolean exists = cursor.moveToFirst();
        cursor.close();

        return exists;
    }

    /**
     * A stored question that becomes inactive is deleted rather than updated. A question that is
     * not yet stored is inserted even when it is inactive, and get then hides it. Because the ID
     * is supplied, insert returns that same rowid. For example, ID 42 gives back 42.
     */
    public void persist(SQLiteDatabase db) {
        boolean exists = exists(ID, db);
        if (exists && Active) {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[] { String.valueOf(ID) });
        } else if (exists && !Active) {
            db.delete(Entity, COL_ID + " = ?", new String[] { String.valueOf(ID) });
        } else {
            ID = (int) db.insert(Entity, null, getValues());
        }
    }

    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        // The ID is written explicitly here, unlike the other entities, so that the key from the
        // data is kept. The booleans are stored as 1 or 0, which the readers turn back into
        // booleans with > 0.
        values.put(VehicleChecklistQuestionsEntity.COL_ID, ID);
        values.put(VehicleChecklistQuestionsEntity.COL_Title, Title);
        values.put(VehicleChecklistQuestionsEntity.COL_Description, Description);
        values.put(VehicleChecklistQuestionsEntity.COL_Subsection, Subsection);
        values.put(VehicleChecklistQuestionsEntity.COL_Active, Active);
        values.put(VehicleChecklistQuestionsEntity.COL_ISEOD, isEod);

        return values;
    }
}
