/*
 * Points the inherited Document storage at the JobDocument table: table creation, lookup and the
 * owner ID all go through Document's methods with this table's name and class, the owner being a
 * job ID.
 */
package com.torvevia.fmconwayrl.Job;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * A document of one job.
 */
public class JobDocument extends Document {

    public static String Entity = "JobDocument";

    public static void createTable(SQLiteDatabase database) {
        createTable(Entity, database);
    }

    public static List<JobDocument> get(int jobID, SQLiteDatabase db) {
        return get(JobDocument.class, jobID, db);
    }

    public void setJobID(int jobID) {
        OwnerID = jobID;
    }

    @Override
    String table() {
        return Entity;
    }
}
