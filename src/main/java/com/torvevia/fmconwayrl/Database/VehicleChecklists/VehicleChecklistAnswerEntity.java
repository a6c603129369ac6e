/*
 * Stores one pass/fail answer per question of a vehicle checklist in a SQLite table and reads it
 * back. Rows are tied to a checklist through VehicleChecklistID, which the table declares as a
 * foreign key to the VehicleChecklist table with cascade delete. Callers call persist to either
 * update or insert a row depending on whether its ID already exists. They read answers back either
 * for one checklist and question, or for the whole checklist. deleteAllAnswers is the explicit
 * bulk removal that VehicleChecklistEntity.delete calls before deleting the checklist itself.
 */
package com.torvevia.fmconwayrl.Database.VehicleChecklists;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class VehicleChecklistAnswerEntity {

    public static String Entity = "VehicleChecklistAnswer";
    public static String COL_ID= "VehicleChecklistAnswerID";
    public static String COL_VehicleChecklistID= "VehicleChecklistID";
    public static String COL_QuestionID= "QuestionID";
    public static String COL_HasFailed= "HasFailed";
    public static String COL_Reason= "Reason";
    
    public int ID;
    public int VehicleChecklistID;
    public int QuestionID;
    /**
     * Held as a boxed Integer but stored in the HasFailed column, which is NOT NULL. The readers
     * always fill it from getInt, so a loaded entity never holds null here.
     */
    public Integer Answer;
    public String Reason;

    /**
     * Removes every answer of one checklist with a bound parameter. It does not depend on the
     * schema's ON DELETE CASCADE, which SQLite applies only when foreign key enforcement is
     * switched on for the connection.
     */
    public static void deleteAllAnswers(int vehicleChecklistId, SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + VehicleChecklistAnswerEntity.Entity + " WHERE " + VehicleChecklistAnswerEntity.COL_VehicleChecklistID + " = ?", new String[] {String.valueOf(vehicleChecklistId)});
    }
    
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Entity );
        // Dropping first means each call wipes all stored answers. The foreign key points at
        // VehicleChecklistEntity's table and its ID column.
        db.execSQL("CREATE TABLE " + Entity + "( "
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," 
                + COL_QuestionID + " INTEGER NOT NULL,"
                + COL_VehicleChecklistID  + " INTEGER NOT NULL,"                                
                + COL_HasFailed + " INTEGER NOT NULL,"
                + COL_Reason + " TEXT,"
                + " FOREIGN KEY (" + COL_VehicleChecklistID + ") REFERENCES " + VehicleChecklistEntity.Entity + "(" + VehicleChecklistEntity.COL_ID + ") ON DELETE CASCADE )");
    }

    /**
     * Returns the first row matching both the checklist and the question, or null when none match.
     * The schema does not make that pair unique, and there is no ORDER BY, so if duplicates exist
     * the query does not fix which one is returned.
     */
    public static VehicleChecklistAnswerEntity get(int vehicleChecklistId, int questionId, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_VehicleChecklistID + " = ? AND " + COL_QuestionID + " = ?", new String[] {String.valueOf(vehicleChecklistId), String.valueOf(questionId)});
        try {
            if (cursor.moveToFirst()) {
                VehicleChecklistAnswerEntity answerEntity = new VehicleChecklistAnswerEntity();
                answerEntity.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                answerEntity.VehicleChecklistID = cursor.getInt(cursor.getColumnIndex(COL_VehicleChecklistID));
                answerEntity.QuestionID = cursor.getInt(cursor.getColumnIndex(COL_QuestionID));
                answerEntity.Answer = cursor.getInt(cursor.getColumnIndex(COL_HasFailed));
                answerEntity.Reason = cursor.getString(cursor.getColumnIndex(COL_Reason));

                return answerEntity;
            }
            else
                return null;
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Returns an empty list, not null, when the checklist has no answers.
     */
    public static List<VehicleChecklistAnswerEntity> get(int vehicleChecklistId, SQLiteDatabase db) {
        List<VehicleChecklistAnswerEntity> result = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_VehicleChecklistID + " = ?", new String[] {String.valueOf(vehicleChecklistId)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    VehicleChecklistAnswerEntity answerEntity = new VehicleChecklistAnswerEntity();
                    answerEntity.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    answerEntity.VehicleChecklistID = cursor.getInt(cursor.getColumnIndex(COL_VehicleChecklistID));
                    answerEntity.QuestionID = cursor.getInt(cursor.getColumnIndex(COL_QuestionID));
                    answerEntity.Answer = cursor.getInt(cursor.getColumnIndex(COL_HasFailed));
                    answerEntity.Reason = cursor.getString(cursor.getColumnIndex(COL_Reason));

                    result.add(answerEntity);
                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }

        return result;
    }

    /**
     * The cursor is closed right after moveToFirst, so it is only used to test whether the row is
     * there.
     */
    public static boolean exists(int id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID +" = ?", new String[]{String.valueOf(id)});
        boolean exists = cursor.moveToFirst();
        cursor.close();

        return exists;
    }

    /**
     * An entity with a new ID, such as 0, finds no row because AUTOINCREMENT keys start at 1, so
     * it takes the insert branch and gets the generated key back. SQLiteDatabase.insert returns -1
     * on failure, and that value would be stored in ID.
     */
    public void persist(SQLiteDatabase db) {
        if (exists(ID, db))
            db.update(Entity, getValues(), COL_ID + " = ?", new String[] { String.valueOf(ID) });
        else {
            ID = (int) db.insert(Entity, null, getValues());
        }
    }
    /**
     * COL_ID is left out so that inserts let SQLite assign the key, and updates never change it.
     */
    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(VehicleChecklistAnswerEntity.COL_QuestionID, QuestionID);
        values.put(VehicleChecklistAnswerEntity.COL_VehicleChecklistID, VehicleChecklistID);
        values.put(VehicleChecklistAnswerEntity.COL_HasFailed, Answer);
        values.put(VehicleChecklistAnswerEntity.COL_Reason, Reason);

        return values;
    }
}
