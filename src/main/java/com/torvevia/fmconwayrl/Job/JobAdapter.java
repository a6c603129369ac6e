/*
 * Shows the signed-in staff member's jobs for one crew in a list. refresh starts a JobLoader task
 * that queries the database off the UI thread and, back on the UI thread, swaps in the result,
 * redraws and calls the listener. getView binds each JobOverview to a recycled row through the
 * JobHolder stored in its tag. Today's list comes from JobEntity.getJobOverviewsForToday, and the
 * future list is every overview from getAllJobOverviews whose job number is not among today's.
 */
package com.torvevia.fmconwayrl.Job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvevia.fmconwayrl.Core.DateFormatters;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;
import com.torvevia.fmconwayrl.Database.Jobs.JobOverview;
import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The signed-in staff member's jobs: today's, or the future ones (every job not in today's list).
 * Each row's view id is the job number and its tag the JobHolder.
 */
public class JobAdapter extends BaseAdapter
{
    Context _context;
    List<JobOverview> _jobs;
    DatabaseManager _dbManager;
    /**
     * Passed with the staff id to both JobEntity queries.
     */
    int _crewID;

    public interface JobLoaderListener
    {
        void onFinished();
    }

    public JobAdapter(Context context, int crewID)
    {
        _context = context;
        _crewID = crewID;
        _jobs = new ArrayList<>();
        // Takes the process's single DatabaseManager from TApplication rather than opening its
        // own.
        _dbManager = TApplication.getDatabase(context);
    }

    /**
     * Loads off the UI thread, then redraws and tells the listener.
     */
    public void refresh(boolean future, JobLoaderListener listener)
    {
        // Each call starts a new task, so with two loads running the one that finishes last sets
        // the list.
        new JobLoader(future, listener).execute();
    }

    public class JobLoader extends AsyncTask<Void, Void, List<JobOverview>>
    {
        private boolean _future;
        private JobLoaderListener _listener;

        public JobLoader(boolean future, JobLoaderListener listener)
        {
            _future = future;
            _listener = listener;
        }

        @Override
        protected List<JobOverview> doInBackground(Void... unused)
        {
            SQLiteDatabase db = _dbManager.getReadableDatabase();
            // The staff id is read from the stored sign-in on every load, so a change of user
            // shows on the next refresh.
            int staffID = User.getAuthenticationToken(_context).StaffID;

            List<JobOverview> today = JobEntity.getJobOverviewsForToday(_crewID, db, staffID);
            if (!_future)
                return today;

            // Today's job numbers are collected to filter the full list. If today holds jobs 5 and
            // 7 and the full list 5, 7 and 9, the future tab shows only 9.
            List<Integer> todayIDs = new ArrayList<>();
            for (JobOverview job : today)
                todayIDs.add(job.JobNo);

            List<JobOverview> future = new ArrayList<>();
            for (JobOverview job : JobEntity.getAllJobOverviews(_crewID, db, staffID)) {
                // contains scans the list each time, so the filter costs today's count times the
                // full count.
                if (!todayIDs.contains(job.JobNo))
                    future.add(job);
            }
            return future;
        }

        @Override
        protected void onPostExecute(List<JobOverview> result)
        {
            // The list is replaced and announced only here on the UI thread, so getCount and
            // getView never see a half-built list.
            _jobs = result;
            notifyDataSetChanged();
            // The listener must not be null. It runs after the redraw has been requested, so it
            // sees the new rows.
            _listener.onFinished();
        }
    }

    @Override
    public int getCount() {
        return _jobs.size();
    }

    @Override
    public Object getItem(int pos) {
        return _jobs.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports 0; the job number reaches callers through the row view's id instead.
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        JobHolder holder;

        // A row is inflated only when none is recycled. Its holder caches the five TextViews in
        // the tag, so later binds skip findViewById.
        if (view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(_context);
            view = inflater.inflate(R.layout.activity_job_row, parent, false);

            holder = new JobHolder();
            holder.JobNo = (TextView)view.findViewById(R.id.job_row_no);
            holder.Customer = (TextView)view.findViewById(R.id.job_row_customer);
            holder.Site = (TextView)view.findViewById(R.id.job_row_site);
            holder.OrderNo = (TextView)view.findViewById(R.id.job_row_order_no);
            holder.Start = (TextView)view.findViewById(R.id.job_row_date);

            view.setTag(holder);
        }
        else
        {
            holder = (JobHolder)view.getTag();
        }

        JobOverview job = _jobs.get(pos);

        // The full Date stays on the holder, while the row shows only the date text that
        // DateFormatters gives.
        holder.FullDate = job.StartDate;
        holder.JobNo.setText(String.valueOf(job.JobNo));
        holder.Customer.setText(job.Customer);
        holder.Site.setText(job.Site);
        holder.OrderNo.setText(job.OrderNo);
        holder.Start.setText(DateFormatters.getDate(job.StartDate));

        // JobFragment reads the job number back from the row's id.
        view.setId(job.JobNo);

        return view;
    }

    public class JobHolder
    {
        public Date FullDate;
        public TextView JobNo;
        public TextView Customer;
        public TextView Site;
        public TextView OrderNo;
        public TextView Start;
    }
}
