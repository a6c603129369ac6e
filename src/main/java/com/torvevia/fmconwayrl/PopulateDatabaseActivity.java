package com.torvevia.fmconwayrl;

import android.app.Activity;
import android.os.Bundle;

import com.torvevia.fmconwayrl.Service.ServiceManager;

public class PopulateDatabaseActivity extends Activity
{
    ServiceManager _serviceManager;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_populate_database);

        // Held in a field so the manager lives as long as the activity.
        _serviceManager = new ServiceManager(this);
	}
}
