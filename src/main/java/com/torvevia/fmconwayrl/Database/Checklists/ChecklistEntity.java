/*
 * Stores checklist definitions in the Checklists table, each with flags marking it as a vehicle
 * checklist, a risk assessment and active. Reads go through cursorToModel and can fetch the whole
 * table, a row by ID or a row by name. persist saves a row by calling exists and then update or
 * insert, and getValues supplies the column values for both paths.
 */
package com.torvevia.fmconwayrl.Database.Checklists;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ChecklistEntity {



    public int ID;
    public static String COL_ID = "ChecklistID";
    public String Name;
    public static String COL_Name = "Name";
    public boolean IsVehicleChecklist;
    public static String COL_IsVehicleChecklist = "IsVehicleChecklist";
    public boolean IsRiskAssessment;
    public static String COL_IsRiskAssessment = "IsRiskAssessment";
    public boolean IsActive;
    public static String COL_IsActive = "IsActive";

    public static String Entity = "Checklists";

    public static void createTable(SQLiteDatabase db) {
        // Any existing Checklists table and all its rows are dropped before the new table is
        // created.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        String sql = "CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY NOT NULL ," +
                COL_Name + " TEXT NOT NULL," +
                COL_IsVehicleChecklist + " INTEGER NOT NULL, " +
                COL_IsRiskAssessment + " INTEGER NOT NULL, " +
                COL_IsActive + " INTEGER NOT NULL" +
                " )";
        db.execSQL(sql);
    }

    /**
     * Returns every row, active or not; an empty table gives an empty list.
     */
    public static List<ChecklistEntity> get(SQLiteDatabase db) {
        List<ChecklistEntity> results = new ArrayList<>();
        String sql = "SELECT * FROM " + Entity;

        Cursor cursor = db.rawQuery(sql, null);

        try {
            if (cursor.moveToFirst())
                do {
                    ChecklistEntity result = cursorToModel(cursor);
                    results.add(result);
                } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }

        return results;
    }

    /**
     * Returns null rather than throwing when no row has the ID.
     */
    public static ChecklistEntity get(int Id, SQLiteDatabase db) {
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

    public static ChecklistEntity get(String name, SQLiteDatabase db) {
        String sql = "SELECT * FROM " + Entity + " WHERE " + COL_Name + " = ?";
        // Name has no UNIQUE constraint, so when several rows share a name only the first row the
        // cursor returns is used. String.valueOf turns a null name into the text "null", which is
        // then matched literally.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(name)});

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

    private static ChecklistEntity cursorToModel(Cursor cursor) {
        ChecklistEntity model = new ChecklistEntity();
        model.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
        model.Name = cursor.getString(cursor.getColumnIndex(COL_Name));
        // Each flag is stored as an integer and reads back as true for any value above zero.
        model.IsVehicleChecklist = cursor.getInt(cursor.getColumnIndex(COL_IsVehicleChecklist)) > 0;
        model.IsRiskAssessment = cursor.getInt(cursor.getColumnIndex(COL_IsRiskAssessment)) > 0;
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
        // exists checks the ID only, so an object whose ID matches a stored row overwrites every
        // column of that row.
        if (exists(this.ID, db)) {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(this.ID)});
        } else {
            // Because the values include ID, the new row keeps this.ID; for example, ID 5 gives
            // row 5. The return value is copied back and becomes -1 if the insert fails.
            this.ID = (int) db.insert(Entity, null, getValues());
        }
    }


    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COL_ID, this.ID);
        values.put(COL_Name, this.Name);
        values.put(COL_IsVehicleChecklist, this.IsVehicleChecklist);
        values.put(COL_IsRiskAssessment, this.IsRiskAssessment);
        values.put(COL_IsActive, this.IsActive);

        return values;
    }
}
