/*
 * Stores road lining items in a local SQLite table and reads them back, either as whole items or
 * as lists of distinct IDs used to narrow a choice step by step. The distinct-ID queries form a
 * chain: actions first, then materials for a chosen action, then colours for an action and
 * material, then applications for all three, with getByJob returning the matching items at the
 * end. Each step has a variant joined to the BofQEntity table for one job and a NoBoQ variant that
 * skips the join, and every query in the chain keeps only active rows whose UpliftTypeID is 5.
 * Loaded items pass through cursorToModel, which also fetches the linked material row, and
 * insertLarge writes batches as insert-or-update by ID.
 */
package com.torvevia.fmconwayrl.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.Jobs.BofQEntity;
import com.torvevia.fmconwayrl.Database.Lookups.FacetMaterialEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance mirrors one row. The static COL_ strings are the column names used both by
 * createTable and by every query, so renaming one changes the schema and all lookups together.
 */
public class RoadLiningItemEntity {
    public static String Entity = "RoadLiningItems";
    public static String COL_ID = "RoadLiningItemID";

    public static String COL_Code = "Code";
    public static String COL_Definition = "Definition";
    public static String COL_ActionID = "ActionID";
    public static String COL_ApplicationID = "ApplicationID";
    public static String COL_ColourID = "ColourID";
    public static String COL_DescriptionID = "DescriptionID";
    public static String COL_MaterialID = "MaterialID";
    public static String COL_MeasurementID = "MeasurementID";
    public static String COL_UnitID = "UnitID";
    public static String COL_BonusRate = "BonusRate";
    public static String COL_UpliftTypeID = "UpliftTypeID";
    public static String COL_IsActive = "IsActive";

    public int ID;
    public String Code;
    public String Definition;
    public int ActionID;
    public int ApplicationID;
    public int ColourID;
    public int DescriptionID;
    public int MaterialID;
    public int MeasurementID;
    public int UnitID;
    public int UpliftTypeID;
    public double BonusRate;
    public boolean IsActive;
    /**
     * Unit and IsOnDRSLocation have no column in this table and are never set or saved by the
     * methods here, so they stay null unless other code fills them.
     */
    public String Unit;
    public Boolean IsOnDRSLocation;
    /**
     * Filled by cursorToModel from MaterialID and not written back by getValues.
     */
    public FacetMaterialEntity Material;

    /**
     * Rebuilds the table from scratch. The DROP runs first, so every stored item is lost and must
     * be loaded again, for example through insertLarge.
     */
    public static void createTable(SQLiteDatabase db) {

        db.execSQL(
                "DROP TABLE IF EXISTS " + Entity);

        String query = "CREATE TABLE " + Entity +
                "( " + COL_ID + " INTEGER PRIMARY KEY NOT NULL, " +
                COL_Code + " TEXT NOT NULL, " +
                COL_Definition + " TEXT NOT NULL, " +
                COL_ActionID + " INTEGER NOT NULL, " +
                COL_ApplicationID + " INTEGER NOT NULL, " +
                COL_ColourID + " INTEGER NOT NULL, " +
                COL_DescriptionID + " INTEGER NOT NULL, " +
                COL_MaterialID + " INTEGER NOT NULL, " +
                COL_MeasurementID + " INTEGER NOT NULL, " +
                COL_UnitID + " INTEGER NOT NULL, " +
                COL_UpliftTypeID + " INTEGER NOT NULL, " +
                COL_BonusRate + " REAL NOT NULL, " +
                COL_IsActive + " INTEGER NOT NULL " +
                ")";
        db.execSQL(query);
    }

    /**
     * Last ID step of the job chain: returns the distinct ApplicationIDs still possible once the
     * action, material and colour are chosen, limited to items listed in BofQEntity for jobId. The
     * inner join on BofQEntity.COL_ItemID = RoadLiningItemID drops any item the job does not list.
     * The int parameters are concatenated into the SQL text rather than bound. No match gives an
     * empty list, never null.
     */
    public static List<Integer> getApplicationDistinctBy(int jobId, int activeWorkTypeId, int activeMaterialId, int activeColourId, SQLiteDatabase db) {
        List<Integer> res = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + COL_ApplicationID + " FROM " + Entity + " rli " +
                " INNER JOIN " + BofQEntity.Entity + " boq " +
                " ON boq." + BofQEntity.COL_ItemID + " = rli." + COL_ID +
                " WHERE " + COL_IsActive + " = 1 " +
                " AND boq." + BofQEntity.COL_JobID + " = " + jobId +
                " AND " + COL_IsActive +" = 1 " +
                " AND " + COL_ActionID +"=" + activeWorkTypeId +
                " AND " + COL_MaterialID +"=" + activeMaterialId +
                " AND " + COL_ColourID +"=" + activeColourId + " " +
                " AND "+COL_UpliftTypeID+" = 5 ", null);
        // The do/while runs only after moveToFirst succeeds, so an empty result skips the loop.
        // The finally block closes the cursor even if reading a row throws.
        try {
            if(cursor.moveToFirst()) {
                do {
                    res.add(cursor.getInt(0));

                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return res;
    }

    /**
     * Step before getApplicationDistinctBy: it uses the same job join and filters without the
     * colour condition, giving the ColourIDs still possible for the chosen action and material.
     */
    public static List<Integer> getColourDistinctBy(int jobId, int activeWorkTypeId, int activeMaterialId, SQLiteDatabase db) {
        List<Integer> res = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + COL_ColourID + " FROM " + Entity + " rli " +
                " INNER JOIN " + BofQEntity.Entity + " boq " +
                " ON boq." + BofQEntity.COL_ItemID + " = rli." + COL_ID +
                " WHERE " + COL_IsActive + " = 1 " +
                " AND boq." + BofQEntity.COL_JobID + " = " + jobId +
                " AND " + COL_IsActive +" = 1 " +
                " AND " + COL_ActionID +"=" + activeWorkTypeId +
                " AND " + COL_MaterialID +"=" + activeMaterialId +
                " AND "+COL_UpliftTypeID+" = 5 ", null);
        try {
            if(cursor.moveToFirst()) {
                do {
                    res.add(cursor.getInt(0));

                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return res;
    }

    /**
     * Second step of the job chain: returns the MaterialIDs for the chosen action among the items
     * that jobId lists.
     */
    public static List<Integer> getMaterialDistinctBy(int jobId, int activeWorkTypeId, SQLiteDatabase db) {
        List<Integer> res = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + COL_MaterialID + " FROM " + Entity + " rli " +
                " INNER JOIN " + BofQEntity.Entity + " boq " +
                " ON boq." + BofQEntity.COL_ItemID + " = rli." + COL_ID +
                " WHERE " + COL_IsActive + " = 1 " +
                " AND boq." + BofQEntity.COL_JobID + " = " + jobId +
                " AND " + COL_IsActive +" = 1 " +
                " AND " + COL_ActionID +"=" + activeWorkTypeId +
                " AND "+COL_UpliftTypeID+" = 5 ", null);
        try {
            if(cursor.moveToFirst()) {
                do {
                    res.add(cursor.getInt(0));

                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return res;
    }

    /**
     * First step of the job chain: returns every ActionID that has at least one active item with
     * UpliftTypeID 5 listed for jobId. If the job lists no such item, the list is empty and the
     * later steps have nothing to narrow.
     */
    public static List<Integer> getActionDistinctBy(int jobId, SQLiteDatabase db) {
        List<Integer> res = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + COL_ActionID + " FROM " + Entity + " rli " +
                " INNER JOIN " + BofQEntity.Entity + " boq " +
                " ON boq." + BofQEntity.COL_ItemID + " = rli." + COL_ID +
                " WHERE " + COL_IsActive + " = 1 " +
                " AND boq." + BofQEntity.COL_JobID + " = " + jobId +
                " AND " + COL_IsActive + " = 1 " +
                " AND "+COL_UpliftTypeID+" = 5 ", null);
        try {
            if(cursor.moveToFirst()) {
                do {
                    res.add(cursor.getInt(0));

                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return res;
    }

    /**
     * Same as getApplicationDistinctBy but over the whole table with no job join, so every active
     * item with UpliftTypeID 5 counts.
     */
    public static List<Integer> getApplicationDistinctNoBoQBy(int activeWorkTypeId, int activeMaterialId, int activeColourId, SQLiteDatabase db) {
        List<Integer> res = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + COL_ApplicationID + " FROM " + Entity + " WHERE " + COL_IsActive + " = 1 " +
            " AND " + COL_ActionID +"=" + activeWorkTypeId +
            " AND " + COL_MaterialID +"=" + activeMaterialId +
            " AND " + COL_ColourID +"=" + activeColourId + " "+
            " AND "+COL_UpliftTypeID+" = 5 ", null);
        try {
            if(cursor.moveToFirst()) {
                do {
                    res.add(cursor.getInt(0));

                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return res;
    }

    /**
     * Colour step of the chain without the job join: narrows by action and material only.
     */
    public static List<Integer> getColourDistinctNoBoQBy(int activeWorkTypeId, int activeMaterialId, SQLiteDatabase db) {
        List<Integer> res = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + COL_ColourID + " FROM " + Entity + " WHERE " + COL_IsActive + " = 1 " +
            " AND " + COL_ActionID +"=" + activeWorkTypeId +
            " AND " + COL_MaterialID +"=" + activeMaterialId + " " +
            " AND "+COL_UpliftTypeID+" = 5 ", null);
        try {
            if(cursor.moveToFirst()) {
                do {
                    res.add(cursor.getInt(0));

                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return res;
    }

    /**
     * Material step of the chain without the job join: narrows by action only.
     */
    public static List<Integer> getMaterialDistinctNoBoQBy( int activeWorkTypeId, SQLiteDatabase db) {
        List<Integer> res = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + COL_MaterialID + " FROM " + Entity + " WHERE " + COL_IsActive + " = 1 " +
            " AND " + COL_ActionID +"=" + activeWorkTypeId + " "+
            " AND "+COL_UpliftTypeID+" = 5 ", null);
        try {
            if(cursor.moveToFirst()) {
                do {
                    res.add(cursor.getInt(0));

                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return res;
    }

    /**
     * First step of the chain without the job join: returns every action used by any active item
     * with UpliftTypeID 5.
     */
    public static List<Integer> getActionsDistinctNoBoQBy(SQLiteDatabase db) {
        List<Integer> res = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + COL_ActionID + " FROM " + Entity+" WHERE " + COL_IsActive + " = 1 " +
            " AND "+COL_UpliftTypeID+" = 5 ", null);
        try {
            if(cursor.moveToFirst()) {
                do {
                    res.add(cursor.getInt(0));

                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return res;
    }

    /**
     * Returns all active items whatever their UpliftTypeID, each with its material loaded. The one
     * query here is therefore followed by one material lookup per row.
     */
    public static List<RoadLiningItemEntity> get(SQLiteDatabase db) {
        List<RoadLiningItemEntity> res = new ArrayList<>();
        String query = "SELECT * FROM " + Entity + " WHERE "+ COL_IsActive + " = 1";

        Cursor cursor = db.rawQuery(query, null);
        try {
            if(cursor.moveToFirst()) {
                do {
                    res.add(cursorToModel(cursor, db));

                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return res;
    }

    /**
     * Unlike the list query, this does not check IsActive, so an inactive item is still returned
     * by its ID. A null result means no row has that ID.
     */
    public static RoadLiningItemEntity get(int id, SQLiteDatabase db) {
        RoadLiningItemEntity res = null;
        String query = "SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?";

        Cursor cursor = db.rawQuery(query, new String[]{ String.valueOf(id) });
        try {
            if (cursor.moveToFirst()) {
                res = cursorToModel(cursor, db);
            }
        }
        finally {
            cursor.close();
        }

        return res;
    }

    /**
     * Reads columns by name, so it works on SELECT * results with or without the joined BofQEntity
     * columns, as long as the names it asks for are present. The material lookup runs a further
     * query on the same db while the caller's cursor is still open.
     */
    private static RoadLiningItemEntity cursorToModel(Cursor cursor, SQLiteDatabase db) {
        RoadLiningItemEntity res = new RoadLiningItemEntity();
        res.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
        res.Code = cursor.getString(cursor.getColumnIndex(COL_Code));
        res.Definition = cursor.getString(cursor.getColumnIndex(COL_Definition));
        res.ActionID = cursor.getInt(cursor.getColumnIndex(COL_ActionID));
        res.ApplicationID = cursor.getInt(cursor.getColumnIndex(COL_ApplicationID));
        res.ColourID = cursor.getInt(cursor.getColumnIndex(COL_ColourID));
        res.DescriptionID = cursor.getInt(cursor.getColumnIndex(COL_DescriptionID));
        res.MaterialID = cursor.getInt(cursor.getColumnIndex(COL_MaterialID));
        res.MeasurementID = cursor.getInt(cursor.getColumnIndex(COL_MeasurementID));
        res.UnitID = cursor.getInt(cursor.getColumnIndex(COL_UnitID));
        res.UpliftTypeID = cursor.getInt(cursor.getColumnIndex(COL_UpliftTypeID));
        res.BonusRate = cursor.getDouble(cursor.getColumnIndex(COL_BonusRate));
        // Any non-zero stored value counts as active, which matches the boolean that getValues
        // writes.
        res.IsActive = cursor.getInt(cursor.getColumnIndex(COL_IsActive)) > 0;
        res.Material = FacetMaterialEntity.get(res.MaterialID, db);
        return res;
    }


    /**
     * Despite its name, this overload takes no job and does no join. It returns every active item
     * that matches all four chosen IDs and has UpliftTypeID 5, making it the NoBoQ counterpart of
     * the next method.
     */
    public static List<RoadLiningItemEntity> getByJob(int activeWorkTypeId, int activeMaterialId, int activeColourId, int activeApplicationId, SQLiteDatabase db) {
        List<RoadLiningItemEntity> res = new ArrayList<>();
        String query = "SELECT * FROM " + Entity + " WHERE "+ COL_IsActive + " = 1 " +
                " AND " + COL_ActionID +"=" + activeWorkTypeId +
                " AND " + COL_MaterialID +"=" + activeMaterialId +
                " AND " + COL_ColourID +"=" + activeColourId +
                " AND " + COL_ApplicationID +"=" + activeApplicationId + "" +
                " AND "+COL_UpliftTypeID+" = 5 ";

        Cursor cursor = db.rawQuery(query, null);
        try {
            if(cursor.moveToFirst()) {
                do {
                    res.add(cursorToModel(cursor, db));

                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return res;
    }

    /**
     * Final step of the job chain: returns the items listed for jobId that match the chosen
     * action, material, colour and application. SELECT * also brings in the joined BofQEntity
     * columns, but cursorToModel reads only the item columns it names. An item listed more than
     * once for the job appears once per listing.
     */
    public static List<RoadLiningItemEntity> getByJob(int jobId, int activeWorkTypeId, int activeMaterialId, int activeColourId, int activeApplicationId, SQLiteDatabase db) {
        List<RoadLiningItemEntity> res = new ArrayList<>();
        String query = "SELECT * FROM " + Entity + " rli " +
                " INNER JOIN " + BofQEntity.Entity + " boq " +
                " ON boq." + BofQEntity.COL_ItemID + " = rli." + COL_ID +
                " WHERE boq." + BofQEntity.COL_JobID + " = "+ jobId +
                " AND " + COL_IsActive + " = 1 " +
                " AND " + COL_ActionID +"=" + activeWorkTypeId +
                " AND " + COL_MaterialID +"=" + activeMaterialId +
                " AND " + COL_ColourID +"=" + activeColourId +
                " AND " + COL_ApplicationID +"=" + activeApplicationId+ " "+
                " AND "+COL_UpliftTypeID+" = 5 ";

        Cursor cursor = db.rawQuery(query, null);
        try {
            if(cursor.moveToFirst()) {
                do {
                    res.add(cursorToModel(cursor, db));

                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return res;
    }

    /**
     * Checks only whether a row with this ID is present, whether active or not. insertLarge uses
     * it to choose between insert and update.
     */
    public static boolean exists(int id, SQLiteDatabase db) {
        String query = "SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?";

        Cursor cursor = db.rawQuery(query, new String[]{ String.valueOf(id)});
        boolean res = cursor.moveToFirst();
        cursor.close();
        return res;
    }

    /**
     * Upserts each model by ID in list order: an unknown ID is inserted, and a known one has all
     * its columns overwritten. Each model costs one exists query plus one write. A duplicate ID
     * later in the list overwrites the earlier one, and an empty list does nothing.
     */
    public static void insertLarge(List<RoadLiningItemEntity> models, SQLiteDatabase db) {
        for (int i = 0; i < models.size(); i++) {
            RoadLiningItemEntity model = models.get(i);

            if (!exists(model.ID, db))
                db.insert(Entity, null, model.getValues());
            else
                db.update(Entity, model.getValues(), COL_ID + " = ?", new String[]{String.valueOf(model.ID)});

        }

    }

    /**
     * Includes ID, so an insert keeps the given primary key instead of letting SQLite assign one.
     * Unit, IsOnDRSLocation and Material are not stored.
     */
    protected ContentValues getValues() {
        ContentValues values = new ContentValues();

        values.put(COL_ID, ID);
        values.put(COL_Code, Code);
        values.put(COL_Definition, Definition);
        values.put(COL_ActionID, ActionID);
        values.put(COL_ApplicationID, ApplicationID);
        values.put(COL_ColourID, ColourID);
        values.put(COL_DescriptionID, DescriptionID);
        values.put(COL_MaterialID, MaterialID);
        values.put(COL_MeasurementID, MeasurementID);
        values.put(COL_UnitID, UnitID);
        values.put(COL_UpliftTypeID, UpliftTypeID);
        values.put(COL_BonusRate, BonusRate);
        values.put(COL_IsActive, IsActive);

        return values;
    }

}
