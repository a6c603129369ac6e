/*
 * Lists a job's incidents for one day, one row per incident showing a shortened description. The
 * list is empty until refresh loads it from the database. After that, getView binds rows by
 * position, reusing any row view passed in.
 */
package com.torvevia.fmconwayrl.Job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.IncidentEntity;
import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

public class JobIncidentAdapter extends BaseAdapter
{
    Context _context;
    List<IncidentEntity> _incidents;
    DatabaseManager _dbManager;
    int _jobID;
    int _todayID;

    public JobIncidentAdapter(Context context, int jobID, int todayID)
    {
        _context = context;
        _incidents = new ArrayList<IncidentEntity>();
        _dbManager = TApplication.getDatabase(_context);
        _jobID = jobID;
        _todayID = todayID;
    }

    public void refresh() {

        SQLiteDatabase db = _dbManager.getReadableDatabase();

        _incidents = IncidentEntity.getAll(_jobID, _todayID, db);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _incidents.size();
    }

    @Override
    public Object getItem(int pos) {
        return _incidents.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        if(view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(_context);
            view = inflater.inflate(R.layout.activity_job_incident_row, parent, false);
        }

        IncidentEntity incident = _incidents.get(pos);

        TextView description = (TextView)view.findViewById(R.id.incident_description);
        // Descriptions over 100 characters are cut to their first 100 plus "...", so a
        // 150-character text shows as 103 characters; shorter ones show whole.
        description.setText(incident.Description.length() > 100 ? incident.Description.substring(0,100) + "..." : incident.Description);

        // The incident's record ID is set on the row view at every bind, since a recycled row
        // still holds the ID of the incident it showed before.
        view.setId(incident.ID);

        return view;
    }
}
