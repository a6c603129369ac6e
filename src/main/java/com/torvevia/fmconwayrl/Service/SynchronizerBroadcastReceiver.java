/*
 * When a broadcast arrives, schedules a sync if the logged-in crew has a day that needs syncing.
 */
package com.torvevia.fmconwayrl.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;

public class SynchronizerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // on the device's start, a finished day that is still waiting is synced
        if (TodayEntity.requiresSync(User.getAuthenticationToken(context).CrewID, TApplication.getDatabase(context).getReadableDatabase()))
            SyncScheduler.schedule(context, null);
    }
}
