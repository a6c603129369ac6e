/*
 * Shows the locations of one DRS and opens the location screen for viewing or adding. onCreate
 * reads the DRS and job IDs from its arguments and builds a DRSLocationAdapter, which onResume
 * reloads each time the fragment comes back into view. Tapping a row passes the location ID that
 * the adapter stored as the row's view ID; the floating button opens the same activity with no
 * location ID.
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DRS.DRSEntity;
import com.torvevia.fmconwayrl.R;

public class DRSLocationListFragment extends Fragment{

    DRSLocationAdapter _itemAdapter;
    int _drsID, _jobID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set, since DRSID and JobID are read from them without a null check.
        Bundle args = getArguments();
        _drsID = args.getInt("DRSID");
        _jobID = args.getInt("JobID");
        _itemAdapter = new DRSLocationAdapter(getContext(), _drsID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drsli, container, false);
        ListView list = (ListView) view.findViewById(R.id.drsli_list);
        list.setAdapter(_itemAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // DRSLocationAdapter.getView sets each row's view ID to its location ID.
                int locationID = view.getId();
                openLocation(locationID);
            }
        });

        ((FloatingActionButton)view.findViewById(R.id.drsli_fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addLocation();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        _itemAdapter.refresh();
    }

    public void openLocation(int locationID) {
        Intent intent = new Intent(getActivity(), DRSLocationActivity.class);
        intent.putExtra("DRSID", _drsID);
        intent.putExtra("JobID", _jobID);
        intent.putExtra("LocationID", locationID);
        // The DRS type is looked up on every open. If no DRS row is found, the extra is left out
        // and the activity reads 0.
        DRSEntity drs = DRSEntity.get(_drsID, TApplication.getDatabase(getActivity()).getReadableDatabase());
        if (drs != null){
            intent.putExtra("DRS_type", drs.drsType);
        }
        startActivity(intent);
    }

    public void addLocation() {
        // With no LocationID extra the activity reads 0 and shows only the Location tab.
        Intent intent = new Intent(getActivity(), DRSLocationActivity.class);
        intent.putExtra("DRSID", _drsID);
        intent.putExtra("JobID", _jobID);
        DRSEntity drs = DRSEntity.get(_drsID, TApplication.getDatabase(getActivity()).getReadableDatabase());
        if (drs != null){
            intent.putExtra("DRS_type", drs.drsType);
        }
        startActivity(intent);
    }
}
