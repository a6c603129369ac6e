/*
 * Caches the checklist questions used by risk assessments in SQLite, using the question IDs
 * supplied in the Gson data as primary keys. get returns the active questions. persist applies one
 * incoming question: it updates an active one already stored, deletes a stored one that has turned
 * inactive, and otherwise inserts.
 */
package com.torvevia.fmconwayrl.Database.RiskAssessments;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RiskAssessmentQuestionEntity {

    public static String Entity = "RiskAssessmentQuestions";
    public static String COL_ID = "RiskAssessmentQuestionID";
    public static String COL_Question = "Question";
    public static String COL_Active = "Active";
    public static String COL_Subsection = "Subsection";

    /**
     * The JSON key ChecklistQuestionID fills ID, which getValues then writes as the table key, so
     * local rows share the incoming IDs.
     */
    @SerializedName("ChecklistQuestionID")
    public int ID;

    @SerializedName("Question")
    public String Question;

    @SerializedName("Subsection")
    public String Subsection;

    @SerializedName("IsActive")
    public boolean Active;

    public static void createTable(SQLiteDatabase db)
    {
        // Rebuilding drops every cached question.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);

        db.execSQL("CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY NOT NULL ," +
                COL_Question + " TEXT NOT NULL," +
                COL_Subsection + " TEXT," +
                COL_Active + " INTEGER NOT NULL)");
    }

    public static List<RiskAssessmentQuestionEntity> get(SQLiteDatabase db) {
        List<RiskAssessmentQuestionEntity> questions = new ArrayList<>();

        // Inactive questions never appear here; no active rows gives an empty list, in whatever
        // order SQLite yields them.
        Cursor c = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_Active + " = 1", null);

        try {
            if (c.moveToFirst()) {
                do {
                    RiskAssessmentQuestionEntity question = new RiskAssessmentQuestionEntity();
                    question.ID = c.getInt(c.getColumnIndex(COL_ID));
                    question.Question = c.getString(c.getColumnIndex(COL_Question));
                    question.Active = c.getInt(c.getColumnIndex(COL_Active)) > 0;
                    question.Subsection = c.getString(c.getColumnIndex(COL_Subsection));
                    questions.add(question);
                } while (c.moveToNext());
            }
            return questions;
        }finally {
            c.close();
        }
    }

    public static boolean exists(int id, SQLiteDatabase db)
    {
        Cursor c = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        boolean exists = c.moveToFirst();
        c.close();
        return exists;
    }

    public void persist(SQLiteDatabase db)
    {
        // Worked cases: ID 7 stored and Active true updates row 7; ID 7 stored and Active false
        // deletes row 7; ID 9 not stored is inserted whether or not it is active, and an inactive
        // row inserted this way is then hidden by get.
        boolean exists = exists(ID, db);
        if(exists && Active)
        {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(ID)});
        }
        else if(exists && !Active)
        {
            db.delete(Entity, COL_ID+" = ?", new String[]{String.valueOf(ID)});
        }
        else
        {
            db.insert(Entity, null, getValues());
        }
    }

    protected ContentValues getValues()
    {
        ContentValues cv = new ContentValues();
        cv.put(COL_ID, ID);
        cv.put(COL_Question, Question);
        // Active is written explicitly as 1 or 0, so the Active = 1 filter in get matches saved
        // active questions.
        cv.put(COL_Active, Active ? 1 : 0);
        cv.put(COL_Subsection, Subsection);
        return cv;
    }
}
