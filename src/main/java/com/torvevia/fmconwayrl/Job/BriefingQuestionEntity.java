/*
 * Holds the briefing checklist questions in a local SQLite table and maps them from JSON through
 * Gson's SerializedName keys. This lets the same object be parsed from a server reply and then
 * persisted. get returns the active questions used to build a job's checklist. persist updates or
 * inserts a row keyed by the question's own ID.
 */
package com.torvevia.fmconwayrl.Job;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BriefingQuestionEntity {

    public static String Entity = "BriefingQuestions";

    public static String COL_ID = "BriefingChecklistID";
    public static String COL_Title = "Title";
    public static String COL_Active = "Active";

    /**
     * Gson fills ID from ChecklistQuestionID, Title from Question and Active from IsActive. The
     * table uses the different column names given by the constants above.
     */
    @SerializedName("ChecklistQuestionID")
    public int ID;
    @SerializedName("Question")
    public String Title;
    @SerializedName("IsActive")
    public boolean Active;


    public static List<BriefingQuestionEntity> get(SQLiteDatabase db) {
        List<BriefingQuestionEntity> items = new ArrayList<>();
        // Returns only rows whose Active is 1, in no set order; an empty table gives an empty
        // list.
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_Active + " = 1", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    BriefingQuestionEntity bqe = new BriefingQuestionEntity();
                    bqe.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    bqe.Title = cursor.getString(cursor.getColumnIndex(COL_Title));
                    bqe.Active = cursor.getInt(cursor.getColumnIndex(COL_Active))>0;
                    items.add(bqe);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    public static void createTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + BriefingQuestionEntity.Entity);
        String queryCreateBriefingItemsTable = "CREATE TABLE " + Entity + "( " + COL_ID + " INTEGER PRIMARY KEY NOT NULL ,"
                + COL_Title + " TEXT NOT NULL,"
                + COL_Active + " INTEGER NOT NULL )";
        database.execSQL(queryCreateBriefingItemsTable);
    }

    public static boolean exists(int ID, SQLiteDatabase db){
        Cursor result = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(ID)});
        boolean exists = result.moveToFirst();
        result.close();
        return exists;
    }

    /**
     * getValues writes the ID, and because the column is INTEGER PRIMARY KEY, the rowid that
     * insert returns is that same ID. If insert fails it returns -1 instead.
     */
    public void persist(SQLiteDatabase db){
        if(exists(this.ID, db)){
            db.update(Entity, this.getValues(), COL_ID + " = ?", new String[]{String.valueOf(this.ID)});
        } else {
            this.ID = (int) db.insert(Entity, null, this.getValues());
        }
    }

    protected ContentValues getValues(){
        ContentValues values = new ContentValues();
        values.put(COL_ID, this.ID);
        values.put(COL_Title, this.Title);
        values.put(COL_Active, this.Active);
        return values;
    }

}
