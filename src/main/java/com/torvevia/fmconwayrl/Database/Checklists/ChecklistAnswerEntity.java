/*
 * Maps rows of the ChecklistAnswers table to ChecklistAnswerEntity objects and back, using the
 * SQLiteDatabase passed into each call. createTable rebuilds the table, and the two get methods
 * read rows through cursorToModel. persist writes the current field values from getValues, calling
 * exists first to choose between update and insert.
 */
package com.torvevia.fmconwayrl.Database.Checklists;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ChecklistAnswerEntity {



    public int ID;
    public static String COL_ID = "ChecklistAnswerID";
    public String Answer;
    public static String COL_Answer = "Answer";
    public boolean IsActive;
    public static String COL_IsActive = "IsActive";

    /**
     * Table name; it is joined with the column constants above to build each SQL string here.
     */
    public static String Entity = "ChecklistAnswers";

    public static void createTable(SQLiteDatabase db) {
        // Any existing table is dropped first, so calling this on a populated database discards
        // every stored answer.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        String sql = "CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY NOT NULL ," +
                COL_Answer + " TEXT NOT NULL," +
                COL_IsActive + " INTEGER NOT NULL" +
                " )";
        db.execSQL(sql);
    }

    public static List<ChecklistAnswerEntity> get(SQLiteDatabase db) {
        List<ChecklistAnswerEntity> results = new ArrayList<>();
        String sql = "SELECT * FROM " + Entity;

        Cursor cursor = db.rawQuery(sql, null);

        try {
            // moveToFirst returns false on an empty table, which skips the loop and leaves the
            // list empty rather than null.
            if (cursor.moveToFirst())
                do {
                    ChecklistAnswerEntity result = cursorToModel(cursor);
                    results.add(result);
                } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }

        return results;
    }

    public static ChecklistAnswerEntity get(int Id, SQLiteDatabase db) {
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

    private static ChecklistAnswerEntity cursorToModel(Cursor cursor) {
        ChecklistAnswerEntity model = new ChecklistAnswerEntity();
        model.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
        model.Answer = cursor.getString(cursor.getColumnIndex(COL_Answer));
        // IsActive is kept in an INTEGER column, so any stored value above zero reads back as
        // true.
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
        if (exists(this.ID, db)) {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(this.ID)});
        } else {
            // getValues includes ID and the ID column is INTEGER PRIMARY KEY, so the new row keeps
            // the given ID. For example, an unsaved answer with ID 12 is stored as row 12 and
            // insert returns 12. If the insert fails, insert returns -1 and ID becomes -1.
            this.ID = (int) db.insert(Entity, null, getValues());
        }
    }


    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COL_ID, this.ID);
        values.put(COL_Answer, this.Answer);
        values.put(COL_IsActive, this.IsActive);

        return values;
    }
}
