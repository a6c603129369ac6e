/*
 * First step of choosing a road lining item for a DRS location: lists distinct actions and passes
 * the chosen one, with the job, DRS and location IDs and the all flag, to
 * DRSLocationItemMaterialActivity. By default only actions found for the job are listed; the
 * floating button toggles all to use a query that takes no job ID, reloading the list and
 * switching the button's icon and colour. A RESULT_OK coming back from the next screen makes this
 * one finish with RESULT_OK too.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation.Items.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.DRS.DRSLocation.Items.adapters.LocationItemSelectAdapter;
import com.torvevia.fmconwayrl.Database.Lookups.FacetActionEntity;
import com.torvevia.fmconwayrl.Database.RoadLiningItemEntity;
import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

public class DRSLocationItemActionActivity extends BaseActivity {

    int _jobID;
    int _drsID;
    int _locationID;
    /**
     * False lists only the job's actions; flipped by the floating button and forwarded as the All
     * extra so later screens query the same way.
     */
    private boolean all = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drslocation_item_process);
        setupToolbar(getString(R.string.action_type));

        _jobID = this.getIntent().getIntExtra("JobID", 0);
        _drsID = getIntent().getIntExtra("DRSID", 0);
        _locationID = getIntent().getIntExtra("LocationID", 0);

        ListView lv = (ListView) findViewById(R.id.search_list);

        LocationItemSelectAdapter adapter = new LocationItemSelectAdapter(this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Passes the clicked row view's id, not the list position i, as the action ID.
                itemSelected(view.getId());
            }
        });

        adapter.setList(getAdapterItemList());

        (findViewById(R.id.idMoreBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                all = !all;
                // Reloads from the database on each toggle, so the list matches the new value of
                // all.
                adapter.setList(getAdapterItemList());

                if (all) {
                    ((FloatingActionButton) findViewById(R.id.idMoreBtn)).setImageResource(R.drawable.baseline_clear_white_18dp);
                    ((FloatingActionButton) findViewById(R.id.idMoreBtn)).setColorFilter(getResources().getColor(R.color.wj_red));
                } else {
                    ((FloatingActionButton) findViewById(R.id.idMoreBtn)).setImageResource(R.drawable.baseline_add_black_24dp);
                    ((FloatingActionButton) findViewById(R.id.idMoreBtn)).setColorFilter(getResources().getColor(R.color.wj_green));
                }
            }
        });
    }

    private List<LocationItemSelectAdapter.Item> getAdapterItemList() {
        SQLiteDatabase db = TApplication.getDatabase(getApplicationContext()).getReadableDatabase();
        List<Integer> actions;
        List<LocationItemSelectAdapter.Item> items = new ArrayList<>();

        if (all) {
            actions = RoadLiningItemEntity.getActionsDistinctNoBoQBy(db);
        } else {
            actions = RoadLiningItemEntity.getActionDistinctBy(_jobID, db);
        }

        // Action IDs with no FacetActionEntity are dropped, so the list can be shorter than the ID
        // list.
        for (Integer actionId : actions) {
            FacetActionEntity action = FacetActionEntity.get(actionId, db);

            if (action != null) {
                LocationItemSelectAdapter.Item item = new LocationItemSelectAdapter.Item();

                item.setDescription(action.ActionDescription);

                item.setId(action.ID);

                items.add(item);
            }
        }

        return items;
    }

    public void itemSelected(int id) {
        Intent intent = new Intent(this, DRSLocationItemMaterialActivity.class);
        intent.putExtra("ActionID", id);
        intent.putExtra("JobID", _jobID);
        intent.putExtra("DRSID", _drsID);
        intent.putExtra("LocationID", _locationID);
        intent.putExtra("All", all);

        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Finishing with RESULT_OK passes the success back to whatever opened this screen; any
        // other result leaves the user here to pick again.
        if (resultCode == RESULT_OK && requestCode == 1) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
