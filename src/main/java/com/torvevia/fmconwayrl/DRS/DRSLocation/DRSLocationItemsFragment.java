/*
 * Lists the items of one location and launches item screens. onCreate reads the job, DRS and
 * location IDs from its arguments and builds the item adapter for that location, and onCreateView
 * wires the new-item button and the list to it. onResume reloads the adapter, so items changed in
 * the launched activities appear on return. Tapping a row opens that item and the button opens the
 * item action screen, both carrying the same three IDs.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.torvevia.fmconwayrl.DRS.DRSLocation.Items.activities.DRSLocationItemActionActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.Items.activities.DRSLocationItemActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.Items.adapters.DRSLocationItemAdapter;
import com.torvevia.fmconwayrl.R;

public class DRSLocationItemsFragment extends Fragment {

    DRSLocationItemAdapter _iAdapter;
    int _drsID, _jobID, _locationID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before onCreate; DRSLocationFragmentAdapter supplies them, and a
        // missing key reads as 0.
        _jobID = getArguments().getInt("JobID");
        _drsID = getArguments().getInt("DRSID");
        _locationID = getArguments().getInt("LocationID");

        _iAdapter = new DRSLocationItemAdapter(getActivity(), _locationID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_drslocation_items, container, false);
        v.findViewById(R.id.drslocation_new_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewItem();
            }
        });

        ListView list = (ListView)v.findViewById(R.id.drslocation_items);
        list.setAdapter(_iAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                open(view);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each return to this page, not only on first display, so the list picks up items
        // saved in other screens.
        _iAdapter.refresh();
    }

    private void open(View view) {
        Intent intent = new Intent(getActivity(), DRSLocationItemActivity.class);
        intent.putExtra("JobID", _jobID);
        intent.putExtra("DRSID", _drsID);
        intent.putExtra("LocationID", _locationID);
        // The tapped row's view ID is sent as the item ID.
        intent.putExtra("DRSLIID", view.getId());
        startActivity(intent);
    }

    public static DRSLocationItemsFragment newInstance() {

        // The bundle is empty, so each ID read in onCreate comes out as 0.
        Bundle args = new Bundle();

        DRSLocationItemsFragment fragment = new DRSLocationItemsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void addNewItem() {
        Intent intent = new Intent(getActivity(), DRSLocationItemActionActivity.class);
        intent.putExtra("JobID", _jobID);
        intent.putExtra("DRSID", _drsID);
        intent.putExtra("LocationID", _locationID);
        startActivity(intent);
    }
}
