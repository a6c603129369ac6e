/*
 * Runs one sync pass for the logged-in crew on IntentService's worker thread. It starts from the
 * "SID" extra that SyncScheduler passes in. Each stage posts a notification under that same SID:
 * started, then finished or failed. Each new notification replaces the one before it instead of
 * stacking. On error, the failure is logged and SyncScheduler.schedule is called again with the
 * same SID, so a retry keeps updating the same notification.
 */
package com.torvevia.fmconwayrl.Service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.R;
import com.torvevia.fmconwayrl.Utils.FMLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncService extends IntentService
{
    public SyncService()
    {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("FM Conway RL Services Sync Service");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A missing extra gives 0, which is then used as the notification id.
        final int sid = intent.getIntExtra("SID", 0);
        Log.d("SYNC", "ServiceRequest:Starting sync service");

        // Shows only the hour and minute of the start time, for example "14:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.logo_icon)
                .setContentTitle("Syncing")
                .setContentText("Started at " + sdf.format(new Date()));
        Notification notif = notifBuilder.build();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(sid, notif);

        // The crew id comes from the stored authentication token. The outcome arrives only through
        // the two ServiceRequest callbacks below.
        new ServiceManager(getApplicationContext()).synchronize(User.getAuthenticationToken(this).CrewID, new ServiceManager.ServiceRequest()
        {
            @Override
            public void onComplete()
            {
                Log.d("SYNC", "ServiceRequest:Complete");
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

                NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(SyncService.this.getApplicationContext())
                        .setSmallIcon(R.drawable.logo_icon)
                        .setContentTitle("Syncing")
                        .setContentText("Finished at " + sdf.format(new Date()));
                Notification notif = notifBuilder.build();

                NotificationManager nm = (NotificationManager) SyncService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(sid, notif);
            }

            @Override
            public void onError(Throwable e)
            {
                Log.d("SYNC", "ServiceRequest:Error received");
                // The error is logged through FMLogger here and again through
                // TApplication.LogError below.
                FMLogger.Error(e);

                NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(SyncService.this.getApplicationContext())
                        .setSmallIcon(R.drawable.logo_icon)
                        .setContentTitle("Syncing")
                        .setContentText("Syncing with server FAILED!\r\n\r\nSync will be rescheduled.");
                Notification notif = notifBuilder.build();

                NotificationManager nm = (NotificationManager) SyncService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(sid, notif);

                TApplication.LogError(e, SyncService.this.getApplicationContext());

                // Passing sid keeps the retry on the same notification id. If a sync job is
                // already pending, schedule returns without queuing another.
                SyncScheduler.schedule(SyncService.this.getApplicationContext(), sid);
            }
        });
    }
}
