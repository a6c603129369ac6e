/*
 * Hands out one lazily created DatabaseManager per process and records errors through it. Callers
 * on any thread pass any Context, and the lock on the application object makes concurrent first
 * calls build only one manager. LogError writes each error to logcat and also as a LogEntity row
 * through that same database.
 */
package com.torvevia.fmconwayrl.Core;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.torvevia.fmconwayrl.Constants;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.LogEntity;

import java.util.Date;

/**
 * The application: holds the process's one DatabaseManager and stores logged errors, which the
 * next sync sends to the error log.
 */
public class TApplication extends Application {

    private DatabaseManager _database;

    public static DatabaseManager getDatabase(Context context) {
        // Every context resolves to the one application object, so all callers share its field and
        // its lock.
        TApplication application = (TApplication) context.getApplicationContext();
        synchronized (application) {
            if (application._database == null)
                application._database = new DatabaseManager(application);
            return application._database;
        }
    }

    public static void LogError(Throwable error, Context context) {
        // A null error is still recorded, with a fixed message here and an empty stack trace
        // below.
        String message = error == null ? "Unknown error" : String.valueOf(error);
        Log.e(Constants.APP_TAG, message, error);
        try {
            LogEntity log = new LogEntity();
            log.Message = message;
            log.Exception = error == null ? "" : Log.getStackTraceString(error);
            log.Date = new Date();
            log.persist(getDatabase(context).getWritableDatabase());
        } catch (Exception e) {
            Log.e(Constants.APP_TAG, "Could not store the error", e);
        }
    }
}
