package com.torvevia.fmconwayrl.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SynchronizerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
