/*
 * Builds a flat list of job header rows and sheet rows from today's DRS sheets and shows whether
 * each sheet has been synced. refresh rebuilds the whole list from the database and must run
 * before anything shows. getItemViewType returns each row's Type, so the list keeps headers (0)
 * apart from sheet rows (1), matching the two declared view types.
 */
package com.torvevia.fmconwayrl.Job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DRS.DRSEntity;
import com.torvevia.fmconwayrl.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class JobSyncAdapter extends BaseAdapter
{
    Context _context;
    List<SyncJobDetails> _jobDetails;
    int _todayID;

    public JobSyncAdapter(Context context, int todayID)
    {
        _context = context;
        _todayID = todayID;
        _jobDetails = new ArrayList<SyncJobDetails>();
    }

    public void refresh() {

        SQLiteDatabase db = TApplication.getDatabase(_context).getReadableDatabase();

        // Clearing first stops repeated refresh calls, such as one per resume, from appending
        // duplicate rows.
        _jobDetails.clear();

        List<DRSEntity> drsEntities = DRSEntity.getTodaysSheets(_todayID, db);
        List<Integer> jobIDs = new ArrayList<>();
        // For sheets of jobs 7, 7 and 9 in that order, the list becomes header 7, sheet, sheet,
        // header 9, sheet: five rows.
        for(int i = 0; i < drsEntities.size(); i++)
        {
            DRSEntity drsEntity = drsEntities.get(i);

            // Job header row before the first sheet of each job
            if(!jobIDs.contains(drsEntity.JobID))
            {
                SyncJobDetails job = new SyncJobDetails();
                job.Title = String.valueOf(drsEntity.JobID);
                jobIDs.add(drsEntity.JobID);
                _jobDetails.add(job);
            }

            // Sheet rows set Type 1; header rows keep the default 0.
            SyncJobDetails details = new SyncJobDetails();
            details.Type = 1;
            // The sheet row's title is its start day as day/month/year, without the time.
            details.Title = new SimpleDateFormat("dd/MM/yyyy").format(drsEntity.StartDate);
            details.Synced = drsEntity.Synced;

            _jobDetails.add(details);
        }

        // With no sheets, a single header-type row carrying only a message is added, so the list
        // is never empty after refresh.
        if(_jobDetails.size() == 0)
        {
            SyncJobDetails job = new SyncJobDetails();
            job.Title = "No Jobs Available";

            _jobDetails.add(job);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _jobDetails.size();
    }

    @Override
    public Object getItem(int pos) {
        return _jobDetails.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        SyncJobDetails job = _jobDetails.get(position);
        return job.Type;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        SyncJobDetails job = _jobDetails.get(pos);
        View row;

        // Each call inflates a fresh row from the layout that matches Type.
        if(job.Type == 0)
        {
            LayoutInflater inflater = LayoutInflater.from(_context);
            row = inflater.inflate(R.layout.activity_job_sync_job_item, parent, false);

            TextView rowJob = (TextView)row.findViewById(R.id.job_no);
            rowJob.setText(job.Title);
        }
        else
        {
            LayoutInflater inflater = LayoutInflater.from(_context);
            row = inflater.inflate(R.layout.activity_job_sync_drs_item, parent, false);

            TextView rowDrs = (TextView)row.findViewById(R.id.job_drs);
            rowDrs.setText(job.Title);

            TextView rowDrsStatus = row.findViewById(R.id.job_drs_status);
            rowDrsStatus.setText(job.Synced ? "Synced":"Not Synced");
            rowDrsStatus.setTextColor(ResourcesCompat.getColor(_context.getResources(), job.Synced?R.color.wj_greenDark:R.color.wj_redDark, null));
        }

        return row;
    }

    /**
     * One list entry. Type 0 is a header whose Title is a job ID or a message. Type 1 is a sheet
     * whose Title is its start date and whose Synced flag picks the status text and colour.
     */
    public class SyncJobDetails
    {
        public int Type;
        public String Title;
        public boolean Synced;
    }
}
