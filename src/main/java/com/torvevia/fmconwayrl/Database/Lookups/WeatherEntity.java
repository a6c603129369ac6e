/*
 * Maps rows of the Weather SQLite table to objects with an ID, name and active flag, and writes
 * them back. createTable rebuilds the table, getCursor feeds list views, and get returns the
 * active entries. persist picks update or insert by asking exists whether the object's ID is
 * already stored.
 */
package com.torvevia.fmconwayrl.Database.Lookups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class WeatherEntity {

    public static String Entity = "Weather";
    public static String COL_ID = "WeatherID";
    public static String COL_Name = "Name";
    public static String COL_Active = "Active";

    public int ID;
    public String Name;
    public boolean Active;


    public static void createTable(SQLiteDatabase db)
    {
        // Each call discards any stored weather rows before recreating the table.
        db.execSQL("DROP TABLE IF EXISTS " + Entity);

        db.execSQL("CREATE TABLE " + Entity + "( " +
                COL_ID + " INTEGER PRIMARY KEY NOT NULL ," +
                COL_Name + " TEXT NOT NULL," +
                COL_Active + " TEXT NOT NULL)");
    }


    public static Cursor getCursor(SQLiteDatabase db)
    {
        // Aliasing the key as _id satisfies CursorAdapter; this cursor lists every row, active or
        // not, sorted by name, and the caller must close it.
        return db.rawQuery("SELECT " + COL_ID + " AS _id,* FROM " + Entity + " ORDER BY " + COL_Name, null);
    }

    public static List<WeatherEntity> get(SQLiteDatabase db) {
        List<WeatherEntity> weathers = new ArrayList<>();

        // Only rows whose Active equals 1 are read, in whatever order SQLite yields; no match
        // gives an empty list.
        Cursor c = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_Active + " = 1", null);

        try {
            if (c.moveToFirst()) {
                do {
                    WeatherEntity weather = new WeatherEntity();
                    weather.ID = c.getInt(c.getColumnIndex(COL_ID));
                    weather.Name = c.getString(c.getColumnIndex(COL_Name));
                    weather.Active = c.getInt(c.getColumnIndex(COL_Active)) > 0;
                    weathers.add(weather);
                } while (c.moveToNext());
            }
            return weathers;
        }finally {
            c.close();
        }
    }

    public static boolean exists(int id, SQLiteDatabase db)
    {
        Cursor c = db.rawQuery("SELECT * FROM " + Entity + " WHERE " + COL_ID + " = ?", new String[]{String.valueOf(id)});
        boolean exists = c.moveToFirst();
        c.close();
        return exists;
    }

    public void persist(SQLiteDatabase db)
    {
        if(exists(ID, db))
        {
            db.update(Entity, getValues(), COL_ID + " = ?", new String[]{String.valueOf(ID)});
        }
        else
        {
            // insert returns the new row ID, or -1 if the insert fails, and that value is kept in
            // ID; since getValues includes ID and an INTEGER PRIMARY KEY is the row ID, a
            // successful insert hands back the same ID the object already held.
            ID = (int)db.insert(Entity, null, getValues());
        }
    }

    protected ContentValues getValues()
    {
        ContentValues cv = new ContentValues();
        cv.put(COL_ID, ID);
        cv.put(COL_Name, Name);
        cv.put(COL_Active, Active);
        return cv;
    }
}
