/*
 * Keeps checklist questions in the ChecklistQuestions table, each tied to a checklist through
 * ChecklistID. Questions can be read all at once, by checklist through getByChecklistID, or singly
 * by ID, and every read goes through cursorToModel. persist uses exists and IsActive together to
 * choose one of three outcomes: update, delete or insert.
 */
package com.torvevia.fmconwayrl.Database.Checklists;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ChecklistQuestionEntity {



    public int ID;
    public static String COL_ID = "ChecklistQuestionID";
    /**
     * Holds a Checklists row ID, but the table declares no foreign key, so SQLite does not check
     * the link.
     */
    public int ChecklistID;
    public static String COL_ChecklistID = "ChecklistID";
    public String Question;
    public static String COL_Question = "Question";
    public boolean IsActive;
    public static String COL_IsActive = "IsActive";

    public static String Entity = "ChecklistQuestions";

    public static void createTable(SQLiteDatabase db) {
        // Any existing table and its questions are dropped before the table is recreated.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        String sql = "CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY NOT NULL ," +
                COL_ChecklistID + " INTEGER NOT NULL," +
                COL_Question + " TEXT NOT NULL, " +
                COL_IsActive + " INTEGER NOT NULL" +
                " )";
        db.execSQL(sql);
    }

    public static List<ChecklistQuestionEntity> get(SQLiteDatabase db) {
        List<ChecklistQuestionEntity> results = new ArrayList<>();
        String sql = "SELECT * FROM " + Entity;

        Cursor cursor = db.rawQuery(sql, null);

        try {
            if (cursor.moveToFirst())
                do {
                    ChecklistQuestionEntity result = cursorToModel(cursor);
                    results.add(result);
                } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }

        return results;
    }

    /**
     * Returns the questions of one checklist, active and inactive alike; an unknown checklist ID
     * gives an empty list.
     */
    public static List<ChecklistQuestionEntity> getByChecklistID(int checklistId, SQLiteDatabase db) {
        List<ChecklistQuestionEntity> results = new ArrayList<>();
        String sql = "SELECT * FROM " + Entity + " WHERE " + COL_ChecklistID + " = ?";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(checklistId)});

        try {
            if (cursor.moveToFirst())
                do {
                    ChecklistQuestionEntity result = cursorToModel(cursor);
                    results.add(result);
                } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }

        return results;
    }

    public static ChecklistQuestionEntity get(int Id, SQLiteDatabase db) {
        String sql = "SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Id)});

        try {
            if (cursor.moveToFirst()) {
                return cursorToModel(cursor);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    private static ChecklistQuestionEntity cursorToModel(Cursor cursor) {
        ChecklistQuestionEntity model = new ChecklistQuestionEntity();
        model.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
        model.ChecklistID = cursor.getInt(cursor.getColumnIndex(COL_ChecklistID));
        model.Question = cursor.getString(cursor.getColumnIndex(COL_Question));
        // The INTEGER column reads back as true when its value is above zero.
        model.IsActive = cursor.getInt(cursor.getColumnIndex(COL_IsActive)) > 0;

        return model;

    }


    public static boolean exists(int id, SQLiteDatabase db) {
        String query = "SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});


        boolean exists = (cursor.moveToFirst());
        cursor.close();
        return exists;
    }

    public void persist(SQLiteDatabase db) {
        boolean exists = exists(this.ID, db);

        // Worked cases: a stored question with IsActive true is updated. A stored question with
        // IsActive false is deleted from the table rather than saved as inactive. A question not
        // yet stored is inserted whatever its IsActive value.
        if (exists && this.IsActive) {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(this.ID)});
        } else if (exists && !this.IsActive) {
            db.delete(Entity, COL_ID + " = ?", new String[]{String.valueOf(this.ID)});
        } else {
            // The insert keeps this.ID because getValues includes it. insert returns that row ID,
            // or -1 on failure, and the result is copied back into ID.
            this.ID = (int) db.insert(Entity, null, getValues());
        }
    }


    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COL_ID, this.ID);
        values.put(COL_ChecklistID, this.ChecklistID);
        values.put(COL_Question, this.Question);
        values.put(COL_IsActive, this.IsActive);


        return values;
    }
}
