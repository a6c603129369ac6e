package com.torvevia.fmconwayrl.Core;

import android.content.Context;
import android.os.AsyncTask;

import com.torvevia.fmconwayrl.Service.ServiceManager;

/**
 * Keeps a ServiceManager built from the given context. doInBackground returns null, so any
 * onPostExecute receives null.
 */
public class DeviceStatsTask extends AsyncTask {
	ServiceManager _sm;

	public DeviceStatsTask(Context context) {
		_sm = new ServiceManager(context);
	}

	@Override
	protected Object doInBackground(Object[] objects) {
		return null;
	}
}
