/*
 * Tracks which wagon vehicles are assigned to a TodayID record, each with a start and end
 * checklist ID. createTable drops and recreates the DRSWagon table, while updateTable creates it
 * only when sqlite_master shows it missing. Rows are read for a whole TodayID with the
 * VehicleEntity loaded, or for one vehicle and TodayID pair without it. Rows are deleted by ID, by
 * pair or by TodayID, and persist updates or inserts according to whether the row ID exists.
 */
package com.torvevia.fmconwayrl.Database.DRS;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.Vehicles.VehicleEntity;

import java.util.ArrayList;
import java.util.List;

public class DRSWagonEntity {

    public static String Entity  = "DRSWagon";

    public static String COL_ID = "DRSWagonID";
    public static String COL_TodayID = "TodayID";
    public static String COL_WagonID = "WagonID";
    public static String COL_ChecklistStartID = "ChecklistStartID";
    public static String COL_ChecklistEndID = "ChecklistEndID";

    public static void createTable(SQLiteDatabase db) {

        db.execSQL( "DROP TABLE IF EXISTS " + Entity);

        // DRSWagonID is an INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite picks the next
        // rowid and may reuse the ID of a deleted highest row. Only WagonID has a foreign key.
        // TodayID and the checklist IDs are limited only by NOT NULL, and no cascade is set.
        String command = "CREATE TABLE " + Entity + " (" +
                COL_ID + " INTEGER PRIMARY KEY NOT NULL," +
                COL_TodayID + " INTEGER NOT NULL," +
                COL_WagonID + " INTEGER NOT NULL," +
                COL_ChecklistStartID + " INTEGER NOT NULL," +
                COL_ChecklistEndID + " INTEGER NOT NULL," +
                "FOREIGN KEY (" + COL_WagonID + ") REFERENCES " + VehicleEntity.Entity + "(" + VehicleEntity.COL_ID + "))";
        db.execSQL(command);

    }

    // Creates the table if it is not yet present in the database
    public static void updateTable(SQLiteDatabase db) {
        // Exceptions from the lookup or the create are caught below and not passed to the caller.
        try {
            boolean tableExists = false;

            // The name filter already limits the result to this table; the loop's equality check
            // confirms it.
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type=? AND name=?", new String[]{"table", Entity});
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(cursor.getColumnIndex("name")).equals(Entity)) {
                        tableExists = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            // Leaves an existing table and its rows untouched, unlike calling createTable
            // directly.
            if(!tableExists){
                DRSWagonEntity.createTable(db);
            }

        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Returns rows for todayID in cursor order, or an empty list, each with its VehicleEntity
     * loaded by a further query. Exceptions are rethrown unchanged after finally closes the
     * cursor.
     */
    public static List<DRSWagonEntity> getAll(int todayID, SQLiteDatabase db){
        List<DRSWagonEntity> result = new ArrayList<>();
        final String sql = "SELECT * FROM " + Entity + " WHERE " + COL_TodayID + " = ?";

        // Starts null so finally skips close when rawQuery itself throws.
        Cursor c = null;

        try {

            c = db.rawQuery(sql, new String[]{String.valueOf(todayID)});
            if (c.moveToFirst()) {

                do {
                    DRSWagonEntity drsWagonEntity = new DRSWagonEntity();

                    drsWagonEntity.ID = c.getInt(c.getColumnIndex(COL_ID));
                    drsWagonEntity.TodayID = c.getInt(c.getColumnIndex(COL_TodayID));
                    drsWagonEntity.WagonID = c.getInt(c.getColumnIndex(COL_WagonID));
                    drsWagonEntity.checklistStartID = c.getInt(c.getColumnIndex(COL_ChecklistStartID));
                    drsWagonEntity.checklistEndID = c.getInt(c.getColumnIndex(COL_ChecklistEndID));
                    drsWagonEntity.Vehicle = VehicleEntity.get(drsWagonEntity.WagonID, db);

                    result.add(drsWagonEntity);

                } while (c.moveToNext());
            }
        } catch(Exception e){
            throw e;
        }
        finally {
            if (c != null) {
                c.close();
            }

        }
        return result;
    }

    /**
     * Parameter order is vehicle then today, the reverse of exists and delete for the pair. The
     * pair has no unique constraint, so the first matching row is returned, without its Vehicle,
     * or null when none match.
     */
    public static DRSWagonEntity get(int vehicleID, int todayID, SQLiteDatabase db){
        final String sql = "SELECT * FROM " + Entity + " WHERE " + COL_WagonID + " = ? AND " + COL_TodayID + " = ?";
        DRSWagonEntity result;

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(vehicleID), String.valueOf(todayID)});

        try {
            if(!c.moveToFirst()){
                return null;
            }

            result = new DRSWagonEntity();

            result.ID = c.getInt(c.getColumnIndex(COL_ID));
            result.TodayID = c.getInt(c.getColumnIndex(COL_TodayID));
            result.WagonID = c.getInt(c.getColumnIndex(COL_WagonID));
            result.checklistStartID = c.getInt(c.getColumnIndex(COL_ChecklistStartID));
            result.checklistEndID = c.getInt(c.getColumnIndex(COL_ChecklistEndID));

        } finally {
            c.close();
        }
        return result;
    }

    public static void delete(int id, SQLiteDatabase db) {
        String query =  "DELETE FROM " + Entity + " WHERE " + COL_ID + " = ?";
        db.execSQL(query, new String[] {String.valueOf(id)});
    }

    /**
     * Deletes every row matching the pair, which may be more than one.
     */
    public static void delete(int TodayID, int VehicleID, SQLiteDatabase db) {
        String query =  "DELETE FROM " + Entity + " WHERE " + COL_TodayID + " = ? AND " + COL_WagonID + " = ?";
        db.execSQL(query, new String[] {String.valueOf(TodayID), String.valueOf(VehicleID)});
    }

    /**
     * Removes all wagons of one TodayID in a single statement.
     */
    public static void deleteToday(int TodayID, SQLiteDatabase db) {
        String query =  "DELETE FROM " + Entity + " WHERE " + COL_TodayID + " = ? ";
        db.execSQL(query, new String[] {String.valueOf(TodayID)});
    }

    /**
     * Checks the TodayID and WagonID pair, not the row ID; persist does not use this overload.
     */
    public static boolean exists(int todayID, int wagonID, SQLiteDatabase db) {
        String query = "SELECT * FROM " + Entity + " WHERE " + COL_TodayID + " = ? AND " + COL_WagonID + " = ?";
        boolean result;
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(todayID), String.valueOf(wagonID)});
        result = c.moveToFirst();
        c.close();
        return result;
    }

    /**
     * The value is matched against DRSWagonID, which persist relies on.
     */
    public static boolean exists(int id, SQLiteDatabase db) {
        String query = "SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?";
        boolean result;
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(id)});
        result = c.moveToFirst();
        c.close();
        return result;
    }

    /**
     * The check uses ID rather than the TodayID and WagonID pair. A new object whose ID matches no
     * row is therefore inserted even when that pair is already stored, adding a second row for it.
     */
    public void persist(SQLiteDatabase db) {
        if(exists(ID, db)) {
            db.update(Entity, this.getValues(), COL_ID + " = ?", new String[] {String.valueOf(ID)});
        } else {
            ID = (int)db.insert(Entity, null, getValues());
        }
    }

    /**
     * ID and Vehicle are not written. Checklist IDs left unset are stored as 0, which satisfies
     * the NOT NULL columns.
     */
    protected ContentValues getValues() {
        ContentValues values = new ContentValues();

        values.put(COL_TodayID, TodayID);
        values.put(COL_WagonID, WagonID);
        values.put(COL_ChecklistStartID, checklistStartID);
        values.put(COL_ChecklistEndID, checklistEndID);

        return values;
    }

    public int ID;
    public int TodayID;
    /**
     * Read from the NOT NULL checklist columns; 0 on a new object until set.
     */
    public int checklistStartID;
    public int checklistEndID;
    public int WagonID;
    /**
     * Set only by getAll; get leaves it null.
     */
    public VehicleEntity Vehicle;
}
