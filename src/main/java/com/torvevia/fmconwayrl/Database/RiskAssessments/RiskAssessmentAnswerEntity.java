/*
 * Stores each answer to a risk assessment question as a row linked to both its assessment and its
 * question, and doubles as the Gson and Java-serialisable form sent with an assessment. Only
 * QuestionID, Failed and Reason are serialised; the transient fields carry local keys and display
 * text. getAnswersFor loads one assessment's answers. persist saves one answer, updating when
 * exists finds its ID and otherwise inserting and taking the generated key.
 */
package com.torvevia.fmconwayrl.Database.RiskAssessments;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RiskAssessmentAnswerEntity implements Serializable {

    public static String Entity = "RiskAssessmentAnswer";
    public static String COL_ID = "RiskAssessmentAnswerID";
    public static String COL_RiskAssessmentID = "RiskAssessmentID";
    public static String COL_QuestionID = "QuestionID";
    public static String COL_Failed = "Failed";
    public static String COL_Reason = "Reason";

    @SerializedName("QuestionID")
    public int QuestionID;

    @SerializedName("Failed")
    public Boolean Failed;

    @SerializedName("Reason")
    public String reason;

    /**
     * Transient keeps the local row key, owning assessment and display text out of both Gson
     * output and Java serialisation; getAnswersFor never fills question or subsection.
     */
    public transient int ID;

    public transient int RiskAssessmentID;

    public transient String question;

    public transient String subsection;

    public static void createTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS " + Entity);

        // The foreign keys tie each answer to a question row and to an assessment row, and the
        // cascade clause removes answers along with their assessment when SQLite enforces foreign
        // keys.
        db.execSQL("CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
                COL_RiskAssessmentID + " INTEGER NOT NULL," +
                COL_QuestionID + " INTEGER NOT NULL," +
                COL_Failed + " INTEGER NOT NULL, " +
                COL_Reason + " TEXT, " +
                "FOREIGN KEY ("+ COL_QuestionID +") REFERENCES "+RiskAssessmentQuestionEntity.Entity+" ("+RiskAssessmentQuestionEntity.COL_ID+"),"+
                "FOREIGN KEY ("+ COL_RiskAssessmentID +") REFERENCES "+RiskAssessmentEntity.Entity+" ("+RiskAssessmentEntity.COL_ID+") ON DELETE CASCADE"+
                ")");
    }

    public static List<RiskAssessmentAnswerEntity> getAnswersFor(int RiskAssessmentID, SQLiteDatabase db) {
        List<RiskAssessmentAnswerEntity> answers = new ArrayList<>();

        Cursor c = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_RiskAssessmentID + " = ?", new String[]{String.valueOf(RiskAssessmentID)});

        try {
            if (c.moveToFirst()) {
                do {
                    RiskAssessmentAnswerEntity answer = new RiskAssessmentAnswerEntity();
                    answer.ID = c.getInt(c.getColumnIndex(COL_ID));
                    answer.QuestionID = c.getInt(c.getColumnIndex(COL_QuestionID));
                    answer.RiskAssessmentID = RiskAssessmentID;
                    answer.reason = c.getString(c.getColumnIndex(COL_Reason));
                    // Failed is a nullable Boolean, so a NULL column maps to null rather than
                    // false; otherwise any value above zero is true.
                    answer.Failed = c.isNull(c.getColumnIndex(COL_Failed)) ? null : c.getInt(c.getColumnIndex(COL_Failed)) > 0;
                    answers.add(answer);
                } while (c.moveToNext());
            }
            return answers;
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
        // A new answer carries ID 0, which AUTOINCREMENT never assigns, so it is inserted; for
        // example, the first answer in a freshly created table gets row 1, ID becomes 1, and the
        // next persist call updates that row.
        if(exists(ID, db))
        {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(ID)});
        }
        else
        {
            // insertOrThrow raises an SQLException instead of returning -1, so after this line ID
            // holds a real row key.
            ID = (int)db.insertOrThrow(Entity, null, getValues());
        }
    }

    protected ContentValues getValues()
    {
        // ID is left out, so inserts let SQLite generate the key and updates never change it.
        ContentValues cv = new ContentValues();
        cv.put(COL_RiskAssessmentID, RiskAssessmentID);
        cv.put(COL_QuestionID, QuestionID);
        cv.put(COL_Failed, Failed);
        cv.put(COL_Reason, reason);
        return cv;
    }
}
