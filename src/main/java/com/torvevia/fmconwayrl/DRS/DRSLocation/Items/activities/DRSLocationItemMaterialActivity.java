/*
 * Shows the material types available for the chosen action and passes the picked material on to
 * the colour screen. onCreate reads the job, DRS, location, action and "All" extras and builds a
 * MaterialAdapter from them. It wires row taps to itemSelected, which forwards every extra plus
 * the material ID. When the colour screen returns RESULT_OK for request code 1, this screen also
 * reports RESULT_OK and closes, so a completed selection unwinds back through the chain.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation.Items.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.Items.adapters.MaterialAdapter;
import com.torvevia.fmconwayrl.R;

public class DRSLocationItemMaterialActivity extends BaseActivity {

    int actionID;
    int _jobID;
    int _drsID;
    int _locationID;
    boolean all;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drslocation_item_material);
        setupToolbar("Material Type");

        // Missing extras fall back to 0, or false for "All", so the adapter queries with ID 0
        // rather than failing.
        actionID = getIntent().getIntExtra("ActionID", 0);
        _jobID = getIntent().getIntExtra("JobID", 0);
        _drsID = getIntent().getIntExtra("DRSID", 0);
        _locationID = getIntent().getIntExtra("LocationID", 0);
        all = getIntent().getBooleanExtra("All", false);

        ListView _lv = (ListView) this.findViewById(R.id.search_list);

        _lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // view.getId() is the material ID that MaterialAdapter.getView set on the row, not
                // the list position.
                DRSLocationItemMaterialActivity.this.itemSelected(view.getId());
            }
        });

        // actionID goes into the adapter's typeID parameter, so materials are filtered by the
        // action.
        MaterialAdapter adapter = new MaterialAdapter(this, _jobID, actionID, all);
        _lv.setAdapter(adapter);
    }

    public void itemSelected(int id) {

        Intent intent = new Intent(this, DRSLocationItemColourActivity.class);
        intent.putExtra("ActionID", actionID);
        intent.putExtra("MaterialID", id);
        intent.putExtra("JobID", _jobID);
        intent.putExtra("DRSID", _drsID);
        intent.putExtra("LocationID", _locationID);
        intent.putExtra("All", all);
        // Request code 1 must match the check in onActivityResult, or the result will not close
        // this screen.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or other result leaves this screen open, so the user can pick a different
        // material.
        if(resultCode == RESULT_OK && requestCode == 1) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
