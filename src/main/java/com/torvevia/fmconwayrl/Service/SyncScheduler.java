/*
 * Queues a one-off JobScheduler job that starts SyncService, and posts a "Sync Scheduled"
 * notification when it queues one. schedule is the entry point; the system later calls onStartJob,
 * which forwards an ID to SyncService as the "SID" extra. The static counter cnt is shared state:
 * each schedule call increments it, and it serves as the fallback ID. A new job is not queued
 * while any pending job already targets this class.
 */
package com.torvevia.fmconwayrl.Service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.torvevia.fmconwayrl.R;

import java.util.List;

public class SyncScheduler extends JobService
{
    /**
     * Process-wide counter that starts at 0 and rises by one on each schedule call; it is used
     * whenever no explicit ID is supplied.
     */
    public static int cnt;
    @Override
    public boolean onStartJob(JobParameters params)
    {
        // Falls back to the counter's current value when the job carries no "ID" extra.
        int ID = params.getExtras().containsKey("ID") ? params.getExtras().getInt("ID") : SyncScheduler.cnt;
        Log.d("SYNC", "ServiceRequest:Starting sync schedule");
        Intent service = new Intent(this, SyncService.class);
        service.putExtra("SID", ID);
        startService(service);
        // Returning false tells the system the job is finished, because the sync work is handed to
        // SyncService.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        Log.e("SYNC", "Scheduler STOPPED!");
        return false;
    }

    public static void schedule(Context context, Integer ID)
    {
        SyncScheduler.cnt++;

        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        String thisClass = SyncScheduler.class.getName();

        // Every job uses id 1. It may start at the earliest 1 second after scheduling and must run
        // within 1 hour, and it needs some network connection.
        JobInfo info = new JobInfo.Builder(
                1,
                new ComponentName(context.getPackageName(), thisClass))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1000)
                .setOverrideDeadline(1000 * 60 * 60)
                .build();

        // With no ID given, the freshly incremented counter becomes the notification id.
        if (ID != null)
            info.getExtras().putInt("ID", ID);
        else
            ID = cnt;

        List<JobInfo> js_jobs = js.getAllPendingJobs();

        // Check if sync has already been scheduled
        for (int i = 0; i < js_jobs.size(); i++) {
            if (js_jobs.get(i).getService().getClassName().equals(thisClass)) {
                return;
            }
        }

        // Create a notification to let the user know the service is running
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.logo_icon)
                .setContentTitle("Syncing")
                .setContentText("Sync Scheduled.");
        Notification notif = notifBuilder.build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // All of this app's notifications are cleared before the new one is posted.
        nm.cancelAll();
        nm.notify(ID, notif);

        int result = js.schedule(info);

        // JobScheduler.schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), so a value of 0
        // or less means the job was not queued.
        if (result <= 0)
        {
            new AlertDialog.Builder(context)
                    .setTitle("Sync Scheduler")
                    .setMessage("Failed to start Sync Scheduler!")
                    .show();
        }
    }
}
