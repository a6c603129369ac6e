/*
 * Lists the DRS records of one job and opens DRSDetailActivity, either for a tapped record or,
 * from the floating button, without a record id. The job and "today" ids must already be in the
 * arguments bundle when onCreate runs, and the adapter is built from them once per fragment
 * instance. The adapter reloads on every resume, so changes made in the detail screen appear on
 * return.
 */
package com.torvevia.fmconwayrl.Job.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torvevia.fmconwayrl.DRS.DRSDetailActivity;
import com.torvevia.fmconwayrl.Job.JobDrsAdapter;
import com.torvevia.fmconwayrl.R;

public class JobDrsListFragment extends Fragment {

    int _jobID;
    int _todayID;
    JobDrsAdapter _jda;

    /**
     * The parameters are ignored and no arguments are set, so callers must call setArguments with
     * JobID and TodayID themselves before the fragment is created.
     */
    public static JobDrsListFragment newInstance(String param1, String param2) {
        return new JobDrsListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the bundle without a null check, so a bundle must be present; a missing key gives
        // 0.
        _jobID = getArguments().getInt("JobID");
        _todayID = getArguments().getInt("TodayID");
        _jda = new JobDrsAdapter(getContext(), _jobID, _todayID);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every return to the fragment, including the first display after onCreateView.
        _jda.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drs_list, container, false);
        ListView _drsList = (ListView)view.findViewById(R.id.fragment_job_drs_list);
        _drsList.setAdapter(_jda);
        _drsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Uses the tapped row view's id as the DRS id, so the adapter must set each row
                // view's id to its record's id.
                openDrs(view.getId());
            }
        });


        FloatingActionButton button = (FloatingActionButton) view.findViewById(R.id.addDrs);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDrs();
            }
        });

        return view;
    }

    private void openDrs(int drsID)
    {
        Intent intent = new Intent(getActivity(), DRSDetailActivity.class);
        intent.putExtra("JobID", _jobID);
        intent.putExtra("DRSID", drsID);
        startActivity(intent);
    }

    /**
     * Opens the same detail screen as openDrs but passes only JobID, with no DRSID extra.
     */
    public void addDrs()
    {
        Intent intent = new Intent(getActivity(), DRSDetailActivity.class);
        intent.putExtra("JobID", _jobID);
        startActivity(intent);
    }

}
