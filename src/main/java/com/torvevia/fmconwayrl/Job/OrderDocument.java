/*
 * Points the inherited Document storage at the OrderDocument table: table creation, lookup and the
 * owner ID go through Document's methods with this table's name and class, the owner being an
 * order ID rather than a job.
 */
package com.torvevia.fmconwayrl.Job;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * A document of one order, shared by the order's jobs.
 */
public class OrderDocument extends Document {

    public static String Entity = "OrderDocument";

    public static void createTable(SQLiteDatabase database) {
        createTable(Entity, database);
    }

    public static List<OrderDocument> get(int orderID, SQLiteDatabase db) {
        return get(OrderDocument.class, orderID, db);
    }

    public void setOrderID(int orderID) {
        OwnerID = orderID;
    }

    @Override
    String table() {
        return Entity;
    }
}
