/*
 * Edits the description of one stored incident, loaded in onCreate from the IncidentID extra.
 * Leaving with Back, or opening the image list, first runs save. save refuses a blank description
 * and otherwise writes the trimmed text inside a transaction. The delete dialog instead removes
 * the record and closes the screen without saving.
 */
package com.torvevia.fmconwayrl.Job;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.ImageListActivity;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.IncidentEntity;
import com.torvevia.fmconwayrl.R;

public class JobIncidentActivity extends BaseActivity
{
    EditText _description;
    IncidentEntity _incident;
    DatabaseManager _dbManager;
    boolean _deleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_incident);

        setupToolbar("Incident");

        _dbManager = TApplication.getDatabase(this);

        SQLiteDatabase db = _dbManager.getReadableDatabase();

        int id = this.getIntent().getIntExtra("IncidentID", 0);

        _incident = IncidentEntity.get(id, db);

        _description = (EditText)findViewById(R.id.incident_description);
        _description.setText(_incident.Description);
    }

    @Override
    public void onBackPressed() {

        if(save())
            super.onBackPressed();
    }

    private boolean save()
    {
        // Whitespace-only text counts as blank: "   " trims to length 0, so nothing is written.
        if(_description.getText().toString().trim().length() == 0)
        {
            _description.setError("Please provide a description.");
            return false;
        }

        SQLiteDatabase db = _dbManager.getWritableDatabase();
        db.beginTransaction();

        try
        {
            _incident.Description = _description.getText().toString().trim();
            _incident.persist(db);

            // Without this mark, endTransaction rolls the write back. An exception from persist
            // therefore leaves the stored incident unchanged, while the finally block still closes
            // the transaction.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        return true;
    }

    private void deleteIncident()
    {
        SQLiteDatabase db = _dbManager.getWritableDatabase();
        db.beginTransaction();

        try
        {
            IncidentEntity.delete(_incident.ID, db);

            _deleted = true;

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        // finish closes the screen directly rather than through onBackPressed, so the deleted
        // incident is not saved again.
        finish();
    }

    public void cancel(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("This Incident will be delete.")
                .setTitle("Delete Incident")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteIncident();
                    }
                })
                .setNegativeButton("Cancel", null);

        builder.show();
    }

    public void imageList(View view)
    {
        // Saving first makes sure the description is written before the image list opens; a blank
        // description blocks opening it.
        if(save())
        {
            Intent intent = new Intent(this, ImageListActivity.class);
            intent.putExtra("ImageOwnerID", _incident.ID);
            intent.putExtra("ImageOwnerType", IncidentEntity.Entity);

            startActivity(intent);
        }
    }
}
