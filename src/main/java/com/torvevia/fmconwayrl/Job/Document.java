package com.torvevia.fmconwayrl.Job;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A document of a job or an order, one table each. Gson fills it from the server's document object
 * (ID, Filename, StoredFilename, ContentType, Data). Data is written to a file by the caller and is
 * not stored here.
 */
abstract class Document {

    public static String COL_ID = "ID";
    public static String COL_OwnerID = "OwnerID";
    public static String COL_Filename = "Filename";
    public static String COL_StoredFilename = "StoredFilename";
    public static String COL_ContentType = "ContentType";

    int ID;
    int OwnerID;
    String Filename;
    String StoredFilename;
    String ContentType;
    byte[] Data;

    /** The table of this kind of document. */
    abstract String table();

    /**
     * No foreign key to the owner: documents arrive after the job pull, and jobs get deleted.
     */
    static void createTable(String table, SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + table);
        database.execSQL("CREATE TABLE " + table + "( "
                + COL_ID + " INTEGER PRIMARY KEY NOT NULL,"
                + COL_OwnerID + " INTEGER NOT NULL,"
                + COL_Filename + " TEXT,"
                + COL_StoredFilename + " TEXT,"
                + COL_ContentType + " TEXT )");
    }

    static <T extends Document> List<T> get(Class<T> type, int ownerID, SQLiteDatabase db) {
        List<T> documents = new ArrayList<>();
        try {
            String table = type.newInstance().table();
            Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE " + COL_OwnerID + " = ?", new String[]{String.valueOf(ownerID)});
            try {
                while (cursor.moveToNext()) {
                    T document = type.newInstance();
                    document.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    document.OwnerID = ownerID;
                    document.Filename = cursor.getString(cursor.getColumnIndex(COL_Filename));
                    document.StoredFilename = cursor.getString(cursor.getColumnIndex(COL_StoredFilename));
                    document.ContentType = cursor.getString(cursor.getColumnIndex(COL_ContentType));
                    documents.add(document);
                }
            } finally {
                cursor.close();
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return documents;
    }

    /** Inserts the document, or updates it when its ID is stored already. */
    public void persist(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(COL_ID, ID);
        values.put(COL_OwnerID, OwnerID);
        values.put(COL_Filename, Filename);
        values.put(COL_StoredFilename, StoredFilename);
        values.put(COL_ContentType, ContentType);
        db.insertWithOnConflict(table(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int getId() {
        return ID;
    }

    public String getFilename() {
        return Filename;
    }

    public String getStoredFilename() {
        return StoredFilename;
    }

    public String getContentType() {
        return ContentType;
    }

    public byte[] getData() {
        return Data;
    }
}
