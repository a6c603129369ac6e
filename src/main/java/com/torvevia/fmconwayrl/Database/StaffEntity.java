/*
 * Keeps staff members in a local SQLite table and loads them either alone or together with the
 * crews they belong to. Single-staff reads and the plain list map each row straight to a
 * StaffEntity. The crew-aware list joins the staff, crew-membership and crew tables and folds the
 * result, which has one row per membership, into one StaffEntity per person. getCrewCommaDel turns
 * a loaded Crews list into display text and caches it, so Crews should be filled before its first
 * call, and persist writes one record as insert-or-update by ID.
 */
package com.torvevia.fmconwayrl.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.Crew.CrewEntity;
import com.torvevia.fmconwayrl.Database.Crew.CrewStaffEntity;

import java.util.ArrayList;
import java.util.List;

public class StaffEntity {
    public static String Entity = "Staff";
    public static String COL_ID = "StaffID";

    public static String COL_Forename = "Forename";
    public static String COL_Surname = "Surname";
    public static String COL_Active = "Active";

    public int ID;
    public String Forename;
    public String Surname;
    public boolean Active;

    /**
     * Cache for getCrewCommaDel. It stays empty until a call finds at least one crew.
     */
    String _crewCommaDel = "";
    public List<CrewEntity> Crews =new ArrayList<>();

    public String getFullName() {
        return Forename + " " + Surname;
    }


    /**
     * Returns the staff member only if active, so an inactive ID and an unknown ID both give null.
     */
    public static StaffEntity get(int id, SQLiteDatabase db) {
        StaffEntity res = null;
        String query = "SELECT * FROM " + Entity + " WHERE "+COL_ID+" = ? AND "+COL_Active+" = 1";

        Cursor cursor = db.rawQuery(query, new String[]{ String.valueOf(id) });
        try {
            if (cursor.moveToFirst()) {
                res =new StaffEntity();
                res.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                res.Forename = cursor.getString(cursor.getColumnIndex(COL_Forename));
                res.Surname = cursor.getString(cursor.getColumnIndex(COL_Surname));
                res.Active = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;
            }
        }
        finally {
            cursor.close();
        }

        return res;
    }

    /**
     * Unlike get, this ignores Active, so an inactive member is still returned. It fills Crews
     * through CrewEntity.getByStaff and returns null if the ID is unknown.
     */
    public static StaffEntity getWithCrews(int id, SQLiteDatabase db) {
        StaffEntity res = null;
        String query = "SELECT * FROM " + Entity + " WHERE "+COL_ID+" = ? ";

        Cursor cursor = db.rawQuery(query, new String[]{ String.valueOf(id) });
        try {
            if (cursor.moveToFirst()) {
                res =new StaffEntity();
                res.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                res.Forename = cursor.getString(cursor.getColumnIndex(COL_Forename));
                res.Surname = cursor.getString(cursor.getColumnIndex(COL_Surname));
                res.Active = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;
                res.Crews = CrewEntity.getByStaff(res.ID, db);

            }
        }
        finally {
            cursor.close();
        }

        return res;
    }

    /**
     * Joins crew names with ", ", so crews A and B give "A, B". Once built, the string is returned
     * unchanged, so crews added to Crews later are not shown. With no crews it stays empty and is
     * rebuilt on each call.
     */
    public String getCrewCommaDel(){
        if(_crewCommaDel.length()>0)
            return _crewCommaDel;
        else{
            for(int i=0;i<Crews.size();i++){
                _crewCommaDel+=(i>0? ", ":"")+Crews.get(i).Name;
            }
            return _crewCommaDel;
        }
    }

    /**
     * Returns every staff member, active or not, sorted by forename and then surname, without
     * crews.
     */
    public static List<StaffEntity> get(SQLiteDatabase db) {
        List<StaffEntity> res = new ArrayList<>();
        String query = "SELECT * FROM " + Entity +
                " ORDER BY " + COL_Forename + ", "+COL_Surname
                ;

        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst()) {
            do {
                StaffEntity staff = new StaffEntity();
                staff.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                staff.Forename = cursor.getString(cursor.getColumnIndex(COL_Forename));
                staff.Surname = cursor.getString(cursor.getColumnIndex(COL_Surname));
                staff.Active = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;


                res.add(staff);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return res;
    }

    /**
     * The inner joins give one row per pair of active staff member and active crew, so staff with
     * no active crew are left out. Rows are grouped by a linear search of res: rows (1,A), (1,B),
     * (2,A) give staff 1 with crews A and B and staff 2 with crew A. The sort puts each person's
     * crews in name order, and only ID, Name and Active are set on each crew.
     */
    public static List<StaffEntity> getWithCrews(SQLiteDatabase db) {
        List<StaffEntity> res = new ArrayList<>();
        String query = "SELECT s.*, c.* FROM " + Entity +" s "+
                " INNER JOIN " + CrewStaffEntity.Entity +" cs "+
                " ON s."+COL_ID+" = cs."+CrewStaffEntity.COL_StaffID+
                " INNER JOIN " + CrewEntity.Entity +" c "+
                " ON c."+CrewEntity.COL_ID +" = cs."+CrewStaffEntity.COL_CrewID +
                " WHERE s." + COL_Active + " = 1 " +
                " AND c." + CrewEntity.COL_Active + " = 1 " +
                " ORDER BY " + COL_Forename + ", "+COL_Surname+", "+CrewEntity.COL_Name
                ;

        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst()) {
            do {
                int staffId = cursor.getInt(cursor.getColumnIndex(COL_ID));
                boolean found =false;
                for (int i=0;i<res.size();i++){
                    StaffEntity se=res.get(i);
                    if(se.ID==staffId) {
                        found = true;
                        CrewEntity crew = new CrewEntity();
                        crew.ID = cursor.getInt(cursor.getColumnIndex(CrewEntity.COL_ID));
                        crew.Name = cursor.getString(cursor.getColumnIndex(CrewEntity.COL_Name));
                        crew.Active = cursor.getInt(cursor.getColumnIndex(CrewEntity.COL_Active)) > 0;
                        se.Crews.add(crew);
                        break;
                    }
                }
                if(!found) {
                    StaffEntity item = new StaffEntity();
                    item.ID = staffId;
                    item.Forename = cursor.getString(cursor.getColumnIndex(COL_Forename));
                    item.Surname = cursor.getString(cursor.getColumnIndex(COL_Surname));
                    item.Active = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;
                    CrewEntity crew = new CrewEntity();
                    crew.ID = cursor.getInt(cursor.getColumnIndex(CrewEntity.COL_ID));
                    crew.Name = cursor.getString(cursor.getColumnIndex(CrewEntity.COL_Name));
                    crew.Active = cursor.getInt(cursor.getColumnIndex(CrewEntity.COL_Active)) > 0;
                    item.Crews.add(crew);
                    res.add(item);
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        return res;
    }


    /**
     * Drops the table before creating it, so all stored staff are lost and must be written again.
     */
    public static void createTable(SQLiteDatabase db) {

        db.execSQL(
                "DROP TABLE IF EXISTS " + Entity);

        String query = "CREATE TABLE " + Entity + "(" +
                COL_ID + " INTEGER PRIMARY KEY NOT NULL," +
                COL_Forename + " TEXT NOT NULL," +
                COL_Surname + " TEXT NOT NULL," +
                COL_Active + " INTEGER NOT NULL)";
        db.execSQL(query);
    }

    public static boolean exists(int id, SQLiteDatabase db) {
        String query = "SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?";

        Cursor cursor = db.rawQuery(query, new String[]{ String.valueOf(id)});
        boolean res = cursor.moveToFirst();
        cursor.close();
        return res;
    }

    /**
     * Insert-or-update by ID that writes every column from this object. Crews is not saved.
     */
    public void persist(SQLiteDatabase db) {

            if (exists(ID, db))
                db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(ID)});
            else
                db.insert(Entity, null, getValues());
}

    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COL_ID, ID);
        values.put(COL_Forename, Forename);
        values.put(COL_Surname, Surname);
        // Stores Active as 1 or 0, the form that the reads above test with > 0.
        values.put(COL_Active, Active ? 1 : 0);
        return values;
    }
}
