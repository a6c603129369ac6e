/*
 * Stores crews in the Crew table and reads them back, filtering on the Active column. get and
 * getByStaff return only crews marked active, and getByStaff finds them through the CrewStaff link
 * table. exists and persist look at the ID alone.
 */
package com.torvevia.fmconwayrl.Database.Crew;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class CrewEntity {

    public int ID;
    public static String COL_ID = "CrewID";
    public String Name;
    public static String COL_Name = "Name";
    public boolean Active;
    public static String COL_Active = "Active";
    /**
     * Not a column of the Crew table, and neither getValues nor the readers set it, so its value
     * lives only in memory.
     */
    public int WagonID;


    public static String Entity = "Crew";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        String sql = "CREATE TABLE " + Entity + "(" +
                COL_ID + " INTEGER PRIMARY KEY NOT NULL," +
                COL_Name + " TEXT NOT NULL," +
                COL_Active + " INTEGER NOT NULL)";
        db.execSQL(sql);
    }


    public static CrewEntity get(int id, SQLiteDatabase db) {
        // Inactive crews are filtered out, so this returns null for a crew whose row exists with
        // Active 0, even though exists returns true for it.
        String query = "SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ? AND " + COL_Active + " = 1";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});

        try {
            if (cursor.moveToFirst()) {
                CrewEntity crew = new CrewEntity();
                crew.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                crew.Name = cursor.getString(cursor.getColumnIndex(COL_Name));
                crew.Active = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;

                return crew;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public static List<CrewEntity> getByStaff(int staffId, SQLiteDatabase db) {
        List<CrewEntity> results = new ArrayList<>();

        // Only Crew columns are selected, so the lookups below find the Crew column names. StaffID
        // needs no prefix because only CrewStaff has that column. The join keeps only active crews
        // and does not check the link row's own Active flag. One entry is returned per matching
        // CrewStaff row.
        String query = "SELECT c.* " +
                "FROM  " + Entity + " c " +
                "INNER JOIN " + CrewStaffEntity.Entity + " cs " +
                "ON c." + COL_ID + " = cs." + CrewStaffEntity.COL_CrewID + " " +
                "WHERE " + CrewStaffEntity.COL_StaffID + " = ? " +
                "AND c." + COL_Active + " = 1";


        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(staffId)});

        try {
            if (cursor.moveToFirst()) {
                do {
                    CrewEntity crew = new CrewEntity();
                    crew.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    crew.Name = cursor.getString(cursor.getColumnIndex(COL_Name));
                    crew.Active = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;

                    results.add(crew);

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return results;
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
        }else {
            // The insert's return value is not copied back, so the row keeps the ID taken from
            // getValues.
            db.insert(Entity, null, getValues());
        }
    }


    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COL_ID, this.ID);
        values.put(COL_Name, this.Name);
        values.put(COL_Active, this.Active);
        return values;
    }
}
