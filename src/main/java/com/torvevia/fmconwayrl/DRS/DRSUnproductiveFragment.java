/*
 * Lists the unproductive time entries of one DRS and opens DRSUnproductiveTimeActivity to add or
 * edit one. The DRS ID from the arguments feeds both the list adapter and each launched intent.
 * The adapter is refreshed on each resume, so changes made in that activity appear on return.
 */
package com.torvevia.fmconwayrl.DRS;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.torvevia.fmconwayrl.R;

public class DRSUnproductiveFragment extends Fragment {

    int _drsID;
    DRSUnproductiveTimeAdapter _adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // No default is given, so a missing key yields 0.
        _drsID = args.getInt("DRSID");
        // Built once in onCreate, so the same adapter is reattached if the view is recreated.
        _adapter = new DRSUnproductiveTimeAdapter(getContext(), _drsID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drsunproductive, container, false);

        view.findViewById(R.id.drsunprod_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addUnprodTime();
            }
        });

        ListView listview = (ListView) view.findViewById(R.id.drsunprod_list);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the clicked row view's own ID as the entry ID, not the list position or
                // the id argument.
                editUnprodTime(view.getId());
            }
        });

        listview.setAdapter(_adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the entries after returning from the add or edit activity.
        _adapter.refresh();
    }

    private void editUnprodTime(int id) {
        Intent intent = new Intent(getActivity(), DRSUnproductiveTimeActivity.class);
        intent.putExtra("DRSID", _drsID);
        intent.putExtra("DRSUTID", id);
        startActivity(intent);
    }

    private void addUnprodTime() {
        // Omits DRSUTID, which in this code is sent only when editing an existing entry.
        Intent intent = new Intent(getActivity(), DRSUnproductiveTimeActivity.class);
        intent.putExtra("DRSID", _drsID);
        startActivity(intent);
    }

}
