/*
 * Lists one job's incidents and opens JobIncidentActivity for a tapped incident. The floating
 * button first writes a blank incident for this job, day and crew to the database in a
 * transaction, then opens it by its new id. The job and "today" ids must be in the arguments
 * bundle by onCreate, where the adapter is built once; the adapter reloads on every resume, so new
 * or edited incidents appear on return.
 */
package com.torvevia.fmconwayrl.Job.fragments;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.IncidentEntity;
import com.torvevia.fmconwayrl.Job.JobIncidentActivity;
import com.torvevia.fmconwayrl.Job.JobIncidentAdapter;
import com.torvevia.fmconwayrl.R;

import java.util.Date;

public class JobIncidentsFragment extends ListFragment {

    JobIncidentAdapter _incidentAdapter;
    DatabaseManager _dbManager;
    ListView _incidentList;
    int _jobID;
    int _todayID;

    /**
     * The parameters are ignored and the bundle it sets is empty, so JobID and TodayID must be
     * added before onCreate, or both read as 0.
     */
    public static JobIncidentsFragment newInstance(String param1, String param2) {
        JobIncidentsFragment fragment = new JobIncidentsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _jobID = getArguments().getInt("JobID");
        _todayID = getArguments().getInt("TodayID");
        _dbManager = TApplication.getDatabase(getActivity());
        _incidentAdapter = new JobIncidentAdapter(getActivity(),_jobID, _todayID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_job_incidents, container, false);
        // ListFragment needs the custom layout's list to use the android.R.id.list id to wire item
        // clicks to onListItemClick.
        _incidentList = (ListView)layout.findViewById(android.R.id.list);
        _incidentList.setAdapter(_incidentAdapter);
        FloatingActionButton addIncident = (FloatingActionButton)layout.findViewById(R.id.addInc);
        addIncident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addIncident(view);
            }
        });
        return layout;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row view's id is used as the incident id, so the adapter must set it on each row.
        openIncident(v.getId());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        _incidentAdapter.refresh();
    }


    private void openIncident(int incidentID)
    {
        Intent intent = new Intent(getActivity(), JobIncidentActivity.class);
        intent.putExtra("IncidentID", incidentID);
        startActivity(intent);
    }

    public void addIncident(View view)
    {
        SQLiteDatabase db = _dbManager.getWritableDatabase();

        db.beginTransaction();
        // Declared outside the try so that its ID can still be read after the transaction ends.
        IncidentEntity incident = new IncidentEntity();

        try {
            incident.JobID = _jobID;
            incident.TodayID = _todayID;
            incident.CrewID = User.getAuthenticationToken(getContext()).CrewID;
            // A new incident starts with an empty description, the current time as its date, and
            // the crew id from the authentication token.
            incident.Description = "";
            incident.Date = new Date();
            // openIncident relies on this call having set incident.ID.
            incident.persist(db);

            db.setTransactionSuccessful();
        } finally {
            // The write is committed only if setTransactionSuccessful was reached; if persist
            // throws, the transaction is rolled back and the exception skips openIncident.
            db.endTransaction();
        }

        openIncident(incident.ID);

    }

}
