/*
 * Shows the sync state of today's DRS sheets for the signed-in crew, grouped by job. onCreate
 * looks up the crew's uncompleted today record once and builds the adapter. onResume reloads the
 * adapter, so the list is current whenever the screen comes back.
 */
package com.torvevia.fmconwayrl.Job;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.R;

public class JobSyncActivity extends Activity
{
    JobSyncAdapter _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_sync);

        DatabaseManager dbManager = TApplication.getDatabase(this);
        User user = User.getAuthenticationToken(this);
        TodayEntity today = TodayEntity.getUncompleted(user.CrewID, dbManager.getReadableDatabase());

        // With no uncompleted today record, the adapter gets ID 0.
        _adapter = new JobSyncAdapter(this, today == null ? 0 : today.ID);

        ListView jobs = (ListView)findViewById(R.id.jobs);
        jobs.setAdapter(_adapter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        _adapter.refresh();
    }
}
