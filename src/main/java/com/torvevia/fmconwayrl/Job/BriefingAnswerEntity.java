/*
 * Stores a job's answers to the briefing questions, one row per job and question. Failed holds
 * true for a fail, false for a pass, and null when neither was chosen. Answers are read back by
 * job. persist either updates the row with the current ID or inserts a new row and takes the ID
 * SQLite generates.
 */
package com.torvevia.fmconwayrl.Job;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;

import java.util.ArrayList;
import java.util.List;

public class BriefingAnswerEntity {

    public static String Entity = "BriefingAnswer";

    public static String COL_ID = "BriefingAnswerID";
    public static String COL_JobID = "JobID";
    public static String COL_QuestionID = "QuestionID";
    public static String COL_Failed = "Failed";

    public int ID;
    public Boolean Failed;
    public int JobID;
    public int QuestionID;
    /**
     * Question text for display only. It has no column, so it stays null on objects read by
     * getAnswersFor.
     */
    public String question;


    /**
     * Drops the table first, erasing all answers. When SQLite foreign key enforcement is on,
     * deleting a job also deletes its answers through ON DELETE CASCADE.
     */
    public static void createTable(SQLiteDatabase database) {

        database.execSQL("DROP TABLE IF EXISTS " + BriefingAnswerEntity.Entity);
        String query = "CREATE TABLE " + Entity + "( "
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,"
                + COL_JobID + " INTEGER NOT NULL,"
                + COL_QuestionID + " INTEGER NOT NULL,"
                + COL_Failed + " INTEGER,"
                + " FOREIGN KEY ("
                + COL_QuestionID + ") REFERENCES " + BriefingQuestionEntity.Entity + " (" + BriefingQuestionEntity.COL_ID + ")"
                + ",FOREIGN KEY ("
                + COL_JobID + ") REFERENCES " + JobEntity.Entity + " (" + JobEntity.COL_ID + ") ON DELETE CASCADE)";
        database.execSQL(query);

    }

    public static List<BriefingAnswerEntity> getAnswersFor(int jobID, SQLiteDatabase db) {
        List<BriefingAnswerEntity> answers = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + BriefingAnswerEntity.Entity + " WHERE " + COL_JobID + " = ?", new String[]{String.valueOf(jobID)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    BriefingAnswerEntity item = new BriefingAnswerEntity();
                    item.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    item.QuestionID = cursor.getInt(cursor.getColumnIndex(COL_QuestionID));
                    item.JobID = jobID;
                    // The isNull check keeps a stored NULL as null. Without it, getInt would turn
                    // NULL into 0, which would read as a pass.
                    item.Failed = cursor.isNull(cursor.getColumnIndex(COL_Failed)) ? null : cursor.getInt(cursor.getColumnIndex(COL_Failed)) > 0;
                    answers.add(item);
                } while (cursor.moveToNext());
            }
            return answers;
        } finally {
            cursor.close();
        }
    }

    public static boolean exists(int ID, SQLiteDatabase db) {
        Cursor result = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(ID)});
        boolean exists = result.moveToFirst();
        result.close();
        return exists;
    }

    /**
     * An AUTOINCREMENT column assigns ids from 1 upward, so a new answer with ID 0 finds no row
     * and is inserted. insertOrThrow throws on failure rather than returning -1, which lets a
     * caller's transaction roll back.
     */
    public void persist(SQLiteDatabase db) {
        if (exists(this.ID, db)) {
            db.update(Entity, this.getValues(), COL_ID + " = ?", new String[]{String.valueOf(this.ID)});
        } else {
            this.ID = (int) db.insertOrThrow(Entity, null, this.getValues());
        }
    }

    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        // ID is left out so SQLite assigns it on insert; an update keeps the existing ID.
        values.put(COL_JobID, this.JobID);
        values.put(COL_QuestionID, this.QuestionID);
        values.put(COL_Failed, this.Failed);
        return values;
    }
}
