/*
 * Links staff to crews through the CrewStaff table, with one row per crew and staff pair and an
 * Active flag. The table has no primary key, so exists and persist identify a row by the CrewID
 * and StaffID pair. get lists the active links of one crew, and CrewEntity.getByStaff reads the
 * same table from the staff side.
 */
package com.torvevia.fmconwayrl.Database.Crew;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.StaffEntity;

import java.util.ArrayList;
import java.util.List;

public class CrewStaffEntity {

    public int CrewID;
    public static String COL_CrewID = "CrewID";
    public int StaffID;
    public static String COL_StaffID = "StaffID";
    public boolean Active;
    public static String COL_Active = "Active";

    public static String Entity = "CrewStaff";

    /**
     * Only links with Active 1 are returned; an unknown crew, or one with no active links, gives
     * an empty list.
     */
    public static List<CrewStaffEntity> get(int crewId, SQLiteDatabase db) {
        List<CrewStaffEntity> results = new ArrayList<>();


        String query = "SELECT * FROM " + Entity + " WHERE " + COL_CrewID + " = ? AND " + COL_Active + " = 1";


        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(crewId)});

        try {
            if (cursor.moveToFirst()) {
                do {
                    CrewStaffEntity staff = new CrewStaffEntity();
                    staff.StaffID = cursor.getInt(cursor.getColumnIndex(COL_StaffID));
                    staff.CrewID = cursor.getInt(cursor.getColumnIndex(COL_CrewID));
                    staff.Active = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;

                    results.add(staff);

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return results;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        String sql = "CREATE TABLE " + Entity + "(" +
                COL_CrewID + " INTEGER NOT NULL," +
                COL_StaffID + " INTEGER NOT NULL," +
                COL_Active + " INTEGER NOT NULL," +
                "FOREIGN KEY (" + COL_CrewID + ") REFERENCES " + CrewEntity.Entity + "(" + CrewEntity.COL_ID + ")," +
                "FOREIGN KEY (" + COL_StaffID + ") REFERENCES " + StaffEntity.Entity + "(" + StaffEntity.COL_ID + ")" +
                ")";
        db.execSQL(sql);
    }

    public static boolean exists(int crewId, int staffId, SQLiteDatabase db) {
        String query = "SELECT * FROM " + Entity + " WHERE " + COL_CrewID + " = ? AND " + COL_StaffID + " = ? ";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(crewId), String.valueOf(staffId)});

        boolean exists = (cursor.moveToFirst());
        cursor.close();
        return exists;
    }


    public void persist(SQLiteDatabase db) {

        // Checking the pair first keeps one row per crew and staff pair when saving through here.
        // For an existing pair, the update rewrites Active and sets the two key columns to their
        // current values.
        if (!(exists(this.CrewID, this.StaffID, db))) {
            db.insert(Entity, null, getValues());
        } else {
            db.update(Entity,getValues(), COL_CrewID + " = ? AND " + COL_StaffID + " = ? ", new String[] {String.valueOf(this.CrewID), String.valueOf(this.StaffID)});
        }

    }

    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COL_CrewID, this.CrewID);
        values.put(COL_StaffID, this.StaffID);
        values.put(COL_Active, this.Active);

        return values;
    }

}
