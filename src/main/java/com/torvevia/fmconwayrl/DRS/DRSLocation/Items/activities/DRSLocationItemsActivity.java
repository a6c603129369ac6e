/*
 * Shows the road lining items that match the action, material, colour and application passed in,
 * and opens the item screen for the tapped one. onCreate reads all filter IDs and the "All" flag
 * from the intent and hands them to ItemsAdapter. selectItem forwards only the DRS, location, job
 * and item IDs and the flag, so the next screen does not receive the filter values. A RESULT_OK
 * for request code 1 is passed back up and closes this screen, which lets the selection screens
 * opened before it close in turn.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation.Items.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.Items.adapters.ItemsAdapter;
import com.torvevia.fmconwayrl.R;

public class DRSLocationItemsActivity extends BaseActivity {

    ListView _lv;
    int _drsID;
    int _jobID;
    int _locationID;
    int actionID;
    int _materialTypeID;
    int colourID;
    int applicationID;
    boolean all;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drslocation_items);
        setupToolbar("Items");

        _drsID = getIntent().getIntExtra("DRSID", 0);
        _jobID = getIntent().getIntExtra("JobID", 0);
        actionID = getIntent().getIntExtra("ActionID", 0);
        // The extra key is "MaterialID", the key the material screen writes. Each ID here defaults
        // to 0 when its extra is absent.
        _materialTypeID = getIntent().getIntExtra("MaterialID", 0);
        colourID = getIntent().getIntExtra("ColourID", 0);
        applicationID = getIntent().getIntExtra("ApplicationID", 0);
        _locationID = getIntent().getIntExtra("LocationID", 0);
        all = getIntent().getBooleanExtra("All", false);

        _lv = (ListView) this.findViewById(R.id.search_list);

        _lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's view ID is the RoadLiningItemEntity ID that ItemsAdapter.getView
                // assigned to it.
                DRSLocationItemsActivity.this.selectItem(view.getId());
            }
        });

        // actionID is passed as the adapter's typeID, matching how the material screen filters.
        ItemsAdapter adapter = new ItemsAdapter(this, _jobID, actionID, _materialTypeID, colourID, applicationID, all);
        _lv.setAdapter(adapter);
    }

    private void selectItem(int id) {

        Intent intent = new Intent(this, DRSLocationItemActivity.class);
        intent.putExtra("DRSID", _drsID);
        intent.putExtra("LocationID", _locationID);
        intent.putExtra("JobID", _jobID);
        intent.putExtra("ItemID", id);
        intent.putExtra("All", all);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other outcome keeps the list visible so another item can be chosen.
        if (resultCode == RESULT_OK && requestCode == 1) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
