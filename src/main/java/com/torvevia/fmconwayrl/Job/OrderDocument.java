package com.torvevia.fmconwayrl.Job;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A document of one order. Gson fills it from the server's document object (ID, Filename,
 * StoredFilename, ContentType, Data). Data is written to a file by the caller and is not stored
 * here.
 */
public class OrderDocument {

    public static String Entity = "OrderDocument";

    public static String COL_ID = "OrderDocumentID";
    public static String COL_OrderID = "OrderID";
    public static String COL_Filename = "Filename";
    public static String COL_StoredFilename = "StoredFilename";
    public static String COL_ContentType = "ContentType";

    private int ID;
    private int OrderID;
    private String Filename;
    private String StoredFilename;
    private String ContentType;
    private byte[] Data;

    /**
     * No foreign key to an order: documents arrive after the job pull.
     */
    public static void createTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + Entity);
        database.execSQL("CREATE TABLE " + Entity + "( "
                + COL_ID + " INTEGER PRIMARY KEY NOT NULL,"
                + COL_OrderID + " INTEGER NOT NULL,"
                + COL_Filename + " TEXT,"
                + COL_StoredFilename + " TEXT,"
                + COL_ContentType + " TEXT )");
    }

    public static boolean exists(int ID, SQLiteDatabase db) {
        Cursor result = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(ID)});
        boolean exists = result.moveToFirst();
        result.close();
        return exists;
    }

    public static List<OrderDocument> get(int orderID, SQLiteDatabase db) {
        List<OrderDocument> documents = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_OrderID + " = ?", new String[]{String.valueOf(orderID)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    OrderDocument document = new OrderDocument();
                    document.ID = cursor.getInt(cursor.getColumnIndex(COL_ID));
                    document.OrderID = orderID;
                    document.Filename = cursor.getString(cursor.getColumnIndex(COL_Filename));
                    document.StoredFilename = cursor.getString(cursor.getColumnIndex(COL_StoredFilename));
                    document.ContentType = cursor.getString(cursor.getColumnIndex(COL_ContentType));
                    documents.add(document);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return documents;
    }

    public void persist(SQLiteDatabase db) {
        if (exists(this.ID, db)) {
            db.update(Entity, this.getValues(), COL_ID + " = ?", new String[]{String.valueOf(this.ID)});
        } else {
            db.insertOrThrow(Entity, null, this.getValues());
        }
    }

    protected ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COL_ID, ID);
        values.put(COL_OrderID, OrderID);
        values.put(COL_Filename, Filename);
        values.put(COL_StoredFilename, StoredFilename);
        values.put(COL_ContentType, ContentType);
        return values;
    }

    public int getId() {
        return ID;
    }

    public void setOrderID(int orderID) {
        this.OrderID = orderID;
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
