/*
 * Sends device statistics on a background thread. The constructor reads the ANDROID_ID and builds
 * a ServiceManager on the caller's thread, then doInBackground passes that key to sendDeviceStats.
 */
package com.torvevia.fmconwayrl.Core;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.torvevia.fmconwayrl.Service.ServiceManager;

public class DeviceStatsTask extends AsyncTask {
	ServiceManager _sm;
	String _deviceKey;

	public DeviceStatsTask(Context context) {
		_sm = new ServiceManager(context);
		_deviceKey = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	protected Object doInBackground(Object[] objects) {
		_sm.sendDeviceStats(_deviceKey);
		return null;
	}
}
