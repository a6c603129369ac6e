/*
 * Shows the materials recorded against one DRS, whose ID comes from the fragment's arguments, and
 * starts the screens that add or edit them. The adapter is made once in onCreate with an empty
 * list and reloaded in onResume, so coming back from an add or edit screen shows the saved change.
 * Tapping a row opens the edit screen with the row's view ID, which the adapter sets to the
 * record's ID, and the button opens the material picker.
 */
package com.torvevia.fmconwayrl.DRS.DRSMaterial;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torvevia.fmconwayrl.R;

public class DRSMaterialFragment extends Fragment {

    DRSMaterialItemAdapter _adapter;
    int _drsID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments bundle must be set before the fragment is created, and a missing DRSID key
        // gives 0.
        _drsID = getArguments().getInt("DRSID", 0);
        _adapter = new DRSMaterialItemAdapter(getContext(), _drsID);

    }

    @Override
    public void onResume() {
        super.onResume();

        _adapter.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_drsmaterial, container, false);

        ListView listView = view.findViewById(R.id.drsmaterial_item_list);
        listView.setAdapter(_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editItem(view);
            }
        });

        final FloatingActionButton fab = view.findViewById(R.id.drsmaterial_new_item);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { newItem(); }
        });

        final SearchView searchView = view.findViewById(R.id.search_bar);
        // The search bar is hidden, so this list offers no filtering.
        searchView.setVisibility(View.GONE);

        return view;
    }

    private void editItem(View view){
        Intent intent = new Intent(getContext(), DRSMaterialItemActivity.class);
        intent.putExtra("DRSID", _drsID);
        // Passing DRSMaterialID rather than MaterialID makes the item screen load the existing
        // record.
        intent.putExtra("DRSMaterialID", view.getId());
        startActivity(intent);
    }

    private void newItem(){
        Intent intent = new Intent(getContext(), DRSMaterialListActivity.class);
        intent.putExtra("DRSID", _drsID);
        startActivity(intent);
    }
}
