/*
 * Fills the local database from the server, then replaces the task with TodayActivity. load runs a
 * full syncDatabase when isDatabasePopulated is false and only pullJobs otherwise, both for the
 * signed-in crew. Both report through one ServiceRequestWithStatus callback that drives the
 * progress bar, the status text and the retry button.
 */
package com.torvevia.fmconwayrl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Service.ServiceManager;
import com.torvevia.fmconwayrl.Today.TodayActivity;

public class PopulateDatabaseActivity extends Activity
{
    ServiceManager _serviceManager;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_populate_database);

        _serviceManager = new ServiceManager(this);
        load();
	}

    /**
     * Loads all the server's data on the first run, only the jobs after that, then opens Today.
     */
    void load() {
        final ProgressBar progressBar = findViewById(R.id.populate_progress);
        final TextView status = findViewById(R.id.populate_status);
        final View retry = findViewById(R.id.populate_retry);
        // Hidden at the start of every load, and shown again only from onError.
        retry.setVisibility(View.GONE);
        status.setText("Loading data...");

        ServiceManager.ServiceRequestWithStatus request = new ServiceManager.ServiceRequestWithStatus() {
            @Override
            public void onComplete() {
                // The sync date is recorded only after a successful load.
                _serviceManager.setSyncDate();
                Intent intent = new Intent(PopulateDatabaseActivity.this, TodayActivity.class);
                // Clearing the task means Back from Today does not return to this loading screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(Throwable error) {
                // The error's text is shown and the retry button made visible; the progress bar
                // keeps its last value.
                status.setText("Loading failed: " + error);
                retry.setVisibility(View.VISIBLE);
            }

            @Override
            public void progress(int progress) {
                progressBar.setProgress(progress);
            }
        };

        int crewID = User.getAuthenticationToken(this).CrewID;
        if (_serviceManager.isDatabasePopulated())
            _serviceManager.pullJobs(request, crewID);
        else
            _serviceManager.syncDatabase(request, crewID);
    }

    public void retry(View view) {
        // a new manager for the new load
        _serviceManager = new ServiceManager(this);
        load();
    }
}
