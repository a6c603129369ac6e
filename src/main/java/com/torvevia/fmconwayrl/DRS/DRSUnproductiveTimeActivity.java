/*
 * Edits one block of unproductive time for a DRS: hours, minutes and a reason. With a DRSUTID
 * extra above 0 it loads that entry, preselects its reason, fills its time and swaps the Cancel
 * action for Delete; otherwise it starts blank and creates the entry on save. The reason spinner
 * is fed by a cursor adapter whose rows carry each reason ID as their view ID, and the selection
 * listener copies that ID into _reasonID. save and delete write inside a transaction before
 * finishing, and onDestroy releases the cursor.
 */
package com.torvevia.fmconwayrl.DRS;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DRS.DRSUnproductiveTimeEntity;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Lookups.UnproductiveReasonEntity;
import com.torvevia.fmconwayrl.R;

public class DRSUnproductiveTimeActivity extends BaseActivity {

    /**
     * Null for a new entry until save creates it; loaded in onCreate when editing.
     */
    DRSUnproductiveTimeEntity _time;
    int _drsID;
    DatabaseManager _dbManager;
    /**
     * Reason ID of the spinner's selected row; stays 0 until the spinner reports a selection.
     */
    int _reasonID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drsunproductive_time);
        setupToolbar("Unproductive Time");
        _dbManager = TApplication.getDatabase(this);

        int timeID = getIntent().getIntExtra("DRSUTID", 0);
        _drsID = getIntent().getIntExtra("DRSID", 0);

        SQLiteDatabase db = _dbManager.getReadableDatabase();
        if (timeID > 0) {
            _time = DRSUnproductiveTimeEntity.get(timeID, db);
        }

        Cursor reasons = UnproductiveReasonEntity.getCursor(db);
        // The third argument turns on auto-requery, so the adapter refreshes when the cursor's
        // data changes.
        CursorAdapter reasonsAdapter = new CursorAdapter(this, reasons, true) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.simple_item_row, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((TextView) view.findViewById(R.id.simple_title)).setText(cursor.getString(cursor.getColumnIndex(UnproductiveReasonEntity.COL_Name)));
                // The reason ID is stored as the row's view ID so onItemSelected can read it back.
                view.setId(cursor.getInt(cursor.getColumnIndex(UnproductiveReasonEntity.COL_ID)));
            }
        };
        Spinner reasonsSpinner = (Spinner) findViewById(R.id.drsut_reasons);
        reasonsSpinner.setAdapter(reasonsAdapter);
        reasonsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                _reasonID = view.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        if (_time != null) {
            // getItem moves the shared cursor to position i, and the loop stops at the first
            // reason ID equal to the stored one. With no match the spinner keeps its first reason.
            for (int i = 0; i < reasonsAdapter.getCount(); i++) {
                Cursor cursor = (Cursor) reasonsAdapter.getItem(i);
                if (cursor.getInt(cursor.getColumnIndex(UnproductiveReasonEntity.COL_ID)) == _time.ReasonID) {
                    reasonsSpinner.setSelection(i);
                    break;
                }
            }
            // A zero part leaves its field empty, which save reads back as 0.
            if (_time.Hours > 0) {
                ((EditText) findViewById(R.id.drsut_hours)).setText(String.valueOf(_time.Hours));
            }
            if (_time.Minutes > 0) {
                ((EditText) findViewById(R.id.drsut_mins)).setText(String.valueOf(_time.Minutes));
            }

            findViewById(R.id.cancel_action).setVisibility(View.GONE);
            findViewById(R.id.delete_action).setVisibility(View.VISIBLE);
        }
    }

    /**
     * With an existing entry this confirms and then deletes it. With a new one it closes without
     * saving, even once a refused save has made its entity (ID still 0).
     */
    public void cancel(View view) {
        if (_time != null && _time.ID > 0) {
            new AlertDialog.Builder(this).setTitle("Delete Time").setMessage("Are you sure you want to delete this Unproductive Time?").setNegativeButton("No", null).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    delete();
                }
            }).show();
        } else {
            finish();
        }
    }

    /**
     * Reached only from cancel's confirmation, when _time has an ID above 0.
     */
    private void delete() {
        SQLiteDatabase db = _dbManager.getWritableDatabase();
        db.beginTransaction();
        try {
            DRSUnproductiveTimeEntity.delete(_time.ID, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes the reasons cursor the spinner's adapter holds.
        ((CursorAdapter) ((Spinner) findViewById(R.id.drsut_reasons)).getAdapter()).changeCursor(null);
        super.onDestroy();
    }

    public void save(View view) {
        DatabaseManager dbManager = TApplication.getDatabase(this);
        SQLiteDatabase db = dbManager.getWritableDatabase();
        db.beginTransaction();
        try {
            if (_time == null) {
                _time = new DRSUnproductiveTimeEntity();
                _time.DrsID = _drsID;
            }
            String hoursString = ((EditText) findViewById(R.id.drsut_hours)).getText().toString().trim();
            String minsString = ((EditText) findViewById(R.id.drsut_mins)).getText().toString().trim();

            // Empty fields count as 0, so at least one of hours or minutes must be filled.
            int hours = hoursString.length() > 0 ? Integer.parseInt(hoursString) : 0;
            int mins = minsString.length() > 0 ? Integer.parseInt(minsString) : 0;
            // Example: 1 and 75 fails the minutes check; 0 and 0, or both fields empty, fails the
            // second check; 2 and 30 is stored as Hours 2, Minutes 30. Hours has no upper bound
            // here.
            if (mins > 59) {
                ((EditText) findViewById(R.id.drsut_mins)).setError("Minutes must be between 0 - 59.");
                // Returning inside try ends the transaction without marking it successful, so
                // nothing is written and the screen stays open.
                return;
            } else if (hours + mins == 0) {
                ((EditText) findViewById(R.id.drsut_mins)).setError("You must add some time.");
                return;
            }
            _time.Hours = hours;
            _time.Minutes = mins;
            _time.ReasonID = _reasonID;
            // persist writes inside the open transaction, which commits only once
            // setTransactionSuccessful has run.
            _time.persist(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        finish();
    }
}
