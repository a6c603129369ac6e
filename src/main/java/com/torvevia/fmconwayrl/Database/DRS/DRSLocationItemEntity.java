/*
 * Maps rows of the LocationItems table, each linking a DRS location to a road lining item with a
 * quantity and an SOR flag. Readers copy the columns and then load the referenced item and
 * location as full objects through RoadLiningItemEntity.get and DRSLocationEntity.get, so each row
 * costs extra queries. persist updates when a row has the object's ID and inserts otherwise,
 * storing the new ID. createTable drops and rebuilds the table; deleting a location removes its
 * items by cascade when SQLite foreign keys are enforced.
 */
package com.torvevia.fmconwayrl.Database.DRS;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvevia.fmconwayrl.Database.RoadLiningItemEntity;

import java.util.ArrayList;
import java.util.List;

public class DRSLocationItemEntity {

    /**
     * Any stored items are lost on each rebuild. The item foreign key has no ON DELETE action, so
     * with enforcement on, a road lining item cannot be deleted while a row here points to it.
     */
    public static void createTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + Entity);
        String CREATE_TABLE = "CREATE TABLE " + Entity + "( "
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + COL_LocationID +" INTEGER NOT NULL, "
                + COL_ItemID + " INTEGER NOT NULL, "
                + COL_Quantity + " FLOAT NOT NULL, "
                + COL_SOR + " INTEGER NOT NULL, "
                + "FOREIGN KEY (" +  COL_LocationID + ") REFERENCES " + DRSLocationEntity.Entity +"(" + DRSLocationEntity.COL_ID + ") ON DELETE CASCADE,"
                + "FOREIGN KEY (" + COL_ItemID + ") REFERENCES "+ RoadLiningItemEntity.Entity + "(" + RoadLiningItemEntity.COL_ID + ")"
                +")";
        database.execSQL(CREATE_TABLE);
    }

    /**
     * Returns null when no row has this ID; otherwise Item and Location are each loaded by
     * separate lookups.
     */
    public static DRSLocationItemEntity get(int id, SQLiteDatabase database){
        DRSLocationItemEntity locationItem = null;
        Cursor c = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        try {
            if (c.moveToFirst()) {
                locationItem = new DRSLocationItemEntity();

                locationItem.ID = c.getInt(c.getColumnIndex(COL_ID));

                locationItem.ItemID = c.getInt(c.getColumnIndex(COL_ItemID));
                locationItem.Item = RoadLiningItemEntity.get(locationItem.ItemID, database);

                locationItem.LocationID = c.getInt(c.getColumnIndex(COL_LocationID));
                locationItem.Location = DRSLocationEntity.get(locationItem.LocationID, database);

                // SOR is stored as an integer, and any positive value reads as true.
                locationItem.SOR = c.getInt(c.getColumnIndex(COL_SOR)) > 0;
                locationItem.Quantity = c.getFloat(c.getColumnIndex(COL_Quantity));
            }
        } finally {
            if(c!=null){
                c.close();
            }
        }
        return locationItem;
    }

    /**
     * Returns an empty list when the location has no items. Each row loads its Location again, so
     * five items of one location load that same location five times.
     */
    public static List<DRSLocationItemEntity> getAll(int locationID, SQLiteDatabase database){
        Cursor c = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_LocationID + " = ?", new String[]{String.valueOf(locationID)});
        List<DRSLocationItemEntity> locationItems = new ArrayList<>();
        try {
            if (c.moveToFirst()) {
                do {
                    DRSLocationItemEntity locationItem = new DRSLocationItemEntity();

                    locationItem.ID = c.getInt(c.getColumnIndex(COL_ID));

                    locationItem.ItemID = c.getInt(c.getColumnIndex(COL_ItemID));
                    locationItem.Item = RoadLiningItemEntity.get(locationItem.ItemID, database);

                    locationItem.LocationID = c.getInt(c.getColumnIndex(COL_LocationID));
                    locationItem.Location = DRSLocationEntity.get(locationItem.LocationID, database);

                    locationItem.SOR = c.getInt(c.getColumnIndex(COL_SOR)) > 0;
                    locationItem.Quantity = c.getFloat(c.getColumnIndex(COL_Quantity));

                    locationItems.add(locationItem);

                } while (c.moveToNext());
            }
        } finally {
            if(c!=null){
                c.close();
            }
        }
        return locationItems;
    }

    public static void delete(int id, SQLiteDatabase database){
        database.execSQL("DELETE FROM "+ Entity +" WHERE "+ COL_ID +" = ?", new String[]{ String.valueOf(id) } );
    }

    public static boolean exists(int id, SQLiteDatabase database){
        Cursor c = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        boolean exists = c.moveToFirst();
        c.close();
        return exists;
    }

    /**
     * A new object with ID 0 is inserted unless a row with ID 0 exists.
     */
    public void persist(SQLiteDatabase database){
        if(exists(ID, database)){
            database.update(Entity, getValues(), COL_ID + " = ? ", new String[]{String.valueOf(ID)});
        } else {
            // insert returns -1 on failure, and that value becomes ID.
            ID = (int) database.insert(Entity, null, getValues());
        }
    }

    /**
     * ID is left out so AUTOINCREMENT assigns it on insert and the key is never rewritten on
     * update; SOR is put as a boolean, which SQLite stores as 1 or 0.
     */
    protected ContentValues getValues(){
        ContentValues values = new ContentValues();
        values.put(COL_LocationID, LocationID);
        values.put(COL_ItemID, ItemID);
        values.put(COL_Quantity, Quantity);
        values.put(COL_SOR, SOR);
        return values;
    }

    //region Model

    public int ID;
    /**
     * Table name, also the target of foreign keys from other tables.
     */
    public static String Entity = "LocationItems";
    public static String COL_ID = "LocationItemID",
            COL_LocationID = "LocationID",
            COL_ItemID = "ItemID",
            COL_Quantity = "Quantity",
            COL_SOR = "SOR";
    public int ItemID;
    /**
     * Loaded from ItemID when read and not written by getValues; only ItemID is stored.
     */
    public RoadLiningItemEntity Item;
    public int LocationID;
    /**
     * Loaded from LocationID when read; only LocationID is stored.
     */
    public DRSLocationEntity Location;
    public boolean SOR;
    public float Quantity;

    //endregion
}
