/*
 * Maps rows of the Images table to ImageEntity objects and back. createTable builds the table, the
 * static get methods read one row by ImageID or all rows for a ParentID and ParentType pair, and
 * persist writes an instance back as an update or an insert. An image is tied to its owner by the
 * ParentID and ParentType pair rather than by a foreign key, so its rows are removed through the
 * two delete methods rather than by a cascade. The picture itself is stored as a file path, and
 * ServerID may be NULL.
 */
package com.torvevia.fmconwayrl.Database.Images;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageEntity {

    public static String Entity = "Images";

    public static String COL_ID = "ImageID";
    public static String COL_ParentID = "ParentID";
    public static String COL_ParentType = "ParentType";
    public static String COL_ServerID = "ServerID";
    public static String COL_ImagePath = "ImagePath";
    public static String COL_IsSignature = "IsSignature";
    public static String COL_ThumbData = "ThumbData";

    /**
     * Filled by SQLite's AUTOINCREMENT on the first insert. It stays 0 on a new object until
     * persist runs, and 0 never matches a generated ID, because those start at 1.
     */
    public int ID;
    public int ParentID;
    public String ParentType;
    /**
     * Boxed so that a missing server ID can round-trip as SQL NULL rather than as a number.
     */
    public Integer ServerID;
    public String ImagePath;
    public boolean IsSignature;


    public static void createTable(SQLiteDatabase database){

        // Dropping first means that calling this wipes every stored image row; the table is then
        // recreated empty.
        database.execSQL("DROP TABLE IF EXISTS " + Entity);

        database.execSQL( "CREATE TABLE " + Entity + "("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + COL_ParentID + " INTEGER NOT NULL,"
                + COL_ParentType + " TEXT NOT NULL,"
                + COL_ServerID + " INTEGER,"
                + COL_ImagePath + " TEXT NOT NULL,"
                + COL_IsSignature + " INTEGER "
                + ")"
        );
    }

    public static boolean exists(int id, SQLiteDatabase database){
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[] {String.valueOf(id)});
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    public static ImageEntity get(int id, SQLiteDatabase database){
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[] {String.valueOf(id)});
        try {
            if (cursor.moveToFirst()) {
                ImageEntity image = new ImageEntity();
                image.ID = id;
                image.ParentID = cursor.getInt(cursor.getColumnIndex(COL_ParentID));
                image.ParentType = cursor.getString(cursor.getColumnIndex(COL_ParentType));
                // isNull is checked first because getInt cannot return null, so a NULL column
                // would otherwise be read as a number.
                image.ServerID = cursor.isNull(cursor.getColumnIndex(COL_ServerID)) ? null : cursor.getInt(cursor.getColumnIndex(COL_ServerID));
                image.ImagePath = cursor.getString(cursor.getColumnIndex(COL_ImagePath));
                // getValues stores IsSignature as 1 or 0, and any positive value reads back as
                // true.
                image.IsSignature = cursor.getInt(cursor.getColumnIndex(COL_IsSignature)) > 0;
                return image;
            }
            // When no row has that ImageID the result is null, not an empty object.
            return null;
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Both ParentID and ParentType must match, so the same numeric parent under a different type
     * returns nothing. With no matches the list is empty, never null.
     */
    public static List<ImageEntity> get(int parent, String type, SQLiteDatabase database){
        Cursor cursor = database.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ParentID + " = ? AND " + COL_ParentType + " = ?", new String[] {String.valueOf(parent), type});
        try {
            List<ImageEntity> images = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    ImageEntity image = new ImageEntity();
                    image.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    image.ParentID = cursor.getInt(cursor.getColumnIndex(COL_ParentID));
                    image.ParentType = cursor.getString(cursor.getColumnIndex(COL_ParentType));
                    image.ServerID = cursor.isNull(cursor.getColumnIndex(COL_ServerID)) ? null : cursor.getInt(cursor.getColumnIndex(COL_ServerID));
                    image.ImagePath = cursor.getString(cursor.getColumnIndex(COL_ImagePath));
                    image.IsSignature = cursor.getInt(cursor.getColumnIndex(COL_IsSignature)) > 0;
                    images.add(image);
                } while(cursor.moveToNext());
            }
            return images;
        }
        finally {
            cursor.close();
        }
    }

    public void persist(SQLiteDatabase database){
        // A new object has ID 0, which exists never finds, so it is inserted. An object loaded by
        // get has a real ID and is updated in place.
        if (exists(ID, database)){
            database.update(Entity, getValues(), COL_ID + " = ?", new String[] { String.valueOf(ID) });
        }
        else{
            // SQLiteDatabase.insert returns the new row ID, or -1 on failure, so a failed insert
            // leaves ID at -1.
            ID = (int)database.insert(Entity, null, getValues());
        }
    }

    /**
     * COL_ID is left out, so inserts get an AUTOINCREMENT key and updates never rewrite the key.
     * The boolean is stored as 1 or 0.
     */
    protected ContentValues getValues(){
        ContentValues values = new ContentValues();
        values.put(COL_ParentID, ParentID);
        values.put(COL_ParentType, ParentType);
        values.put(COL_ServerID, ServerID);
        values.put(COL_ImagePath, ImagePath);
        values.put(COL_IsSignature, IsSignature ? 1 : 0);
        return values;
    }

    private byte[] getBytes(Bitmap bitmap){
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        }
        return null;
    }

    public static void delete(int id, SQLiteDatabase database){
        // The ID is passed as a bound argument. Deleting an ID that is not present changes
        // nothing.
        database.execSQL("DELETE FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Both ParentID and ParentType must match, as in get.
     */
    public static void deleteForParent(int parent, String type, SQLiteDatabase database){
        database.execSQL("DELETE FROM " + Entity + " WHERE " + COL_ParentID + " = ? AND " + COL_ParentType + " = ?", new String[]{ String.valueOf(parent), type });
    }

}
