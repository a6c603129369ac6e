/*
 * Lets the user choose a colour for the action and material picked earlier, then opens
 * DRSLocationItemApplicationActivity with the colour, every received ID and the all flag.
 * FacetColoursAdapter is given the job, action, material and all values to fill the list. A
 * RESULT_OK from the next screen closes this one with RESULT_OK.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation.Items.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.Items.adapters.FacetColoursAdapter;
import com.torvevia.fmconwayrl.R;

public class DRSLocationItemColourActivity extends BaseActivity {
    int actionID;
    int _materialID;
    int _jobID;
    int _locationID;
    int _drsID;
    boolean all;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drslocation_item_type);
        setupToolbar("Item colour");

        // Missing extras default to 0 or false and are forwarded as received.
        actionID = getIntent().getIntExtra("ActionID", 0);
        _materialID = getIntent().getIntExtra("MaterialID", 0);
        _jobID = getIntent().getIntExtra("JobID", 0);
        _drsID = getIntent().getIntExtra("DRSID", 0);
        _locationID = getIntent().getIntExtra("LocationID", 0);
        all = getIntent().getBooleanExtra("All", false);

        ListView lv = (ListView) findViewById(R.id.search_list);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked row view's id, not the position i, is used as the colour ID.
                itemSelected(view.getId());
            }
        });
        lv.setAdapter(new FacetColoursAdapter(this, _jobID, actionID, _materialID, all));
    }

    public void itemSelected(int id) {
        Intent intent = new Intent(this, DRSLocationItemApplicationActivity.class);
        intent.putExtra("ActionID", actionID);
        intent.putExtra("MaterialID", _materialID);
        intent.putExtra("JobID", _jobID);
        intent.putExtra("DRSID", _drsID);
        intent.putExtra("ColourID", id);
        intent.putExtra("LocationID", _locationID);
        intent.putExtra("All", all);

        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result leaves this list open so another colour can be picked.
        if (resultCode == RESULT_OK && requestCode == 1) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
