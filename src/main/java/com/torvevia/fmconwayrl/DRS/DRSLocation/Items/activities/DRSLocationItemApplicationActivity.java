/*
 * Lists distinct applications that match an already chosen action, material and colour, and passes
 * the chosen one on to DRSLocationItemsActivity together with every ID received. With all false
 * the lookup is limited to the job; with all true a query taking no job ID is used. When the next
 * screen returns RESULT_OK, this one finishes with RESULT_OK as well.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation.Items.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.DRS.DRSLocation.Items.adapters.LocationItemSelectAdapter;
import com.torvevia.fmconwayrl.Database.Lookups.FacetApplicationEntity;
import com.torvevia.fmconwayrl.Database.RoadLiningItemEntity;
import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

public class DRSLocationItemApplicationActivity extends BaseActivity {

    int actionID;
    int _materialID;
    int colourID;
    int _jobID;
    int _locationID;
    int _drsID;
    boolean all;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drslocation_item_application);
        setupToolbar("Item application");

        // Missing extras default to 0 or false; all are forwarded unchanged, with the chosen
        // ApplicationID added.
        actionID = getIntent().getIntExtra("ActionID", 0);
        _materialID = getIntent().getIntExtra("MaterialID", 0);
        colourID = getIntent().getIntExtra("ColourID", 0);
        _jobID = getIntent().getIntExtra("JobID", 0);
        _drsID = getIntent().getIntExtra("DRSID", 0);
        _locationID = getIntent().getIntExtra("LocationID", 0);
        all = getIntent().getBooleanExtra("All", false);

        ListView lv = (ListView) findViewById(R.id.search_list);

        final LocationItemSelectAdapter adapter = new LocationItemSelectAdapter(this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row view's id, not the position i, is taken as the application ID.
                itemSelected(view.getId());
            }
        });

        setupApplication(adapter);
    }

    private void setupApplication(LocationItemSelectAdapter adapter) {
        SQLiteDatabase db = TApplication.getDatabase(getApplicationContext()).getReadableDatabase();
        List<Integer> applications;
        List<LocationItemSelectAdapter.Item> items = new ArrayList<>();

        // all chooses between the job-filtered query and one that ignores _jobID; both also filter
        // by action, material and colour.
        if (!all) {
            applications = RoadLiningItemEntity.getApplicationDistinctBy(_jobID, actionID, _materialID, colourID, db);
        } else {
            applications = RoadLiningItemEntity.getApplicationDistinctNoBoQBy(actionID, _materialID, colourID, db);
        }

        for (Integer appID : applications) {
            LocationItemSelectAdapter.Item item = new LocationItemSelectAdapter.Item();

            // IDs with no FacetApplicationEntity are skipped, and the Item built before the lookup
            // is simply dropped.
            FacetApplicationEntity application = FacetApplicationEntity.get(appID, db);

            if (application != null) {
                item.setDescription(application.ApplicationDescription);

                item.setId(appID);

                items.add(item);
            }
        }
        // The adapter receives the whole list once, after the loop.
        adapter.setList(items);
    }

    public void itemSelected(int id) {
        Intent intent = new Intent(this, DRSLocationItemsActivity.class);
        intent.putExtra("ActionID", actionID);
        intent.putExtra("MaterialID", _materialID);
        intent.putExtra("ApplicationID", id);
        intent.putExtra("JobID", _jobID);
        intent.putExtra("DRSID", _drsID);
        intent.putExtra("ColourID", colourID);
        intent.putExtra("LocationID", _locationID);
        intent.putExtra("All", all);

        // Request code 1 matches the check in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the success up the chain; any other result keeps this list open for another pick.
        if (resultCode == RESULT_OK && requestCode == 1) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
