/*
 * Maps rows of a SQLite table of location statuses to objects. Each status has a description and
 * flags for whether a reason, items or materials are needed, plus an active flag. createTable
 * rebuilds the table. get(db) reads active rows ordered by description, and getListForDropdown
 * prepends a placeholder to that list for selection lists. getCursor exposes raw rows with an _id
 * alias, and isReasonRequired reads a single flag. persist updates or inserts through exists and
 * getValues. toString returns the description, so the objects display as their text.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class LocationStatusEntity {
    /**
     * Column names shared by the schema, the readers and getValues. The field names below differ
     * in case from these names, and the Active column maps to isActive.
     */
    public static String Entity = "LocationStatuses";
    public static String COL_ID = "LocationStatusID";
    public static String COL_Description = "Description";
    public static String COL_ReasonRequired = "ReasonRequired";
    public static String COL_NeedsItems = "NeedsItems";
    public static String COL_NeedsMaterials = "NeedsMaterials";
    public static String COL_Active = "Active";

    public int ID;
    public String description;
    public boolean reasonRequired;
    public boolean needsItems;
    public boolean needsMaterials;
    public boolean isActive;

    public static void createTable(SQLiteDatabase db) {
        // Existing statuses are discarded before the table is recreated.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);
        db.execSQL("CREATE TABLE " + Entity + "( "
                + COL_ID + " INTEGER PRIMARY KEY NOT NULL ,"
                + COL_Description + " TEXT NOT NULL,"
                + COL_ReasonRequired + " INTEGER NOT NULL,"
                + COL_NeedsItems + " INTEGER NOT NULL,"
                + COL_NeedsMaterials + " INTEGER NOT NULL,"
                + COL_Active + " INTEGER NOT NULL"
                + ")");
    }

    /**
     * The primary key is aliased as _id so the cursor can back Android's CursorAdapter. It returns
     * all rows, including inactive ones, without ordering, and the caller must close it.
     */
    public static Cursor getCursor(SQLiteDatabase db) {
        String query = "SELECT "+COL_ID+" AS _id,* FROM "+ Entity;
        return db.rawQuery(query, null);
    }

    /**
     * Starts from the active rows sorted by description, then inserts a placeholder with ID 0 and
     * the text "Select a Status" at index 0. For example, two stored statuses produce a three-item
     * list with the placeholder first. The placeholder is not written to the database here.
     */
    public static List<LocationStatusEntity> getListForDropdown(SQLiteDatabase db) {
        List<LocationStatusEntity> locationStatuses = get(db);
        LocationStatusEntity defaultStatus = new LocationStatusEntity();
        defaultStatus.ID = 0;
        defaultStatus.description = "Select a Status";
        defaultStatus.reasonRequired = false;
        defaultStatus.needsItems = false;
        defaultStatus.needsMaterials = false;
        defaultStatus.isActive = true;

        // Inserting at index 0 shifts every stored status down by one, so a list position maps to
        // stored row position + 1.
        locationStatuses.add(0, defaultStatus);

        return locationStatuses;
    }

    /**
     * Returns null when no row has the ID and ignores the active flag; the cursor is closed on
     * each branch before returning.
     */
    public static LocationStatusEntity get(int id, SQLiteDatabase db) {
        LocationStatusEntity status;

        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            status = new LocationStatusEntity();
            status.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
            status.description = cursor.getString(cursor.getColumnIndex(COL_Description));
            status.reasonRequired = cursor.getInt(cursor.getColumnIndex(COL_ReasonRequired)) > 0;
            status.needsItems = cursor.getInt(cursor.getColumnIndex(COL_NeedsItems)) > 0;
            status.needsMaterials = cursor.getInt(cursor.getColumnIndex(COL_NeedsMaterials)) > 0;
            status.isActive = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;
            cursor.close();
        } else {
            cursor.close();
            return null;
        }

        return status;
    }

    /**
     * Returns false both when the flag is 0 and when no row has that ID, so the placeholder ID 0
     * reads as false unless a stored row uses key 0.
     */
    public static boolean isReasonRequired(int id, SQLiteDatabase db) {
        boolean isRequired = false;

        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            isRequired = cursor.getInt(cursor.getColumnIndex(COL_ReasonRequired)) > 0;
        }
        cursor.close();

        return isRequired;
    }

    public static List<LocationStatusEntity> get(SQLiteDatabase db) {
        List<LocationStatusEntity> locationStatusEntities = new ArrayList<>();
        // Active rows only, ordered by description, which also sets the order getListForDropdown
        // shows after its placeholder.
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_Active + " = 1 ORDER BY "+COL_Description, null);
        try {


            if (cursor.moveToFirst()) {
                do {
                    LocationStatusEntity locationStatus = new LocationStatusEntity();
                    locationStatus.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    locationStatus.description = cursor.getString(cursor.getColumnIndex(COL_Description));
                    locationStatus.reasonRequired = cursor.getInt(cursor.getColumnIndex(COL_ReasonRequired)) > 0;
                    locationStatus.needsItems = cursor.getInt(cursor.getColumnIndex(COL_NeedsItems)) > 0;
                    locationStatus.needsMaterials = cursor.getInt(cursor.getColumnIndex(COL_NeedsMaterials)) > 0;
                    locationStatus.isActive = cursor.getInt(cursor.getColumnIndex(COL_Active)) > 0;

                    locationStatusEntities.add(locationStatus);
                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }

        return locationStatusEntities;
    }

    public static boolean exists(int id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * The ID is written as the key, so a fresh instance (ID 0) is inserted under key 0. After an
     * insert, ID becomes the returned row ID, which is -1 if the insert fails.
     */
    public void persist(SQLiteDatabase db) {
        if (exists(ID, db)) {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(ID)});
        } else {
            this.ID = (int) db.insert(Entity, null, getValues());
        }
    }

    protected ContentValues getValues() {
        ContentValues cv = new ContentValues();
        cv.put(COL_ID, this.ID);
        cv.put(COL_Description, this.description);
        // Each boolean is bound as 1 or 0, matching the "> 0" reads and the Active = 1 filter.
        cv.put(COL_ReasonRequired, this.reasonRequired);
        cv.put(COL_NeedsItems, this.needsItems);
        cv.put(COL_NeedsMaterials, this.needsMaterials);
        cv.put(COL_Active, this.isActive);
        return cv;
    }

    /**
     * Any display that renders the object as a string shows the description; a null description
     * returns null.
     */
    @Override
    public String toString() {
        return description;
    }
}
