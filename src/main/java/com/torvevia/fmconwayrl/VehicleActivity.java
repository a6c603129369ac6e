/*
 * Shows the crew's vehicles in a single-choice list backed by VehicleAdapter, filters them from a
 * search bar and opens VehicleChecklistActivity for the tapped row. onResume reloads the adapter
 * each time the screen returns. An observer on the adapter scrolls the list whenever that load or
 * a filter changes the data.
 */
package com.torvevia.fmconwayrl;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.torvevia.fmconwayrl.Core.BaseActivity;

public class VehicleActivity extends BaseActivity 
{
    VehicleAdapter _vehicleAdapter;
    ListView _vehicles;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle);
        setupToolbar("Vehicles");
        
        _vehicleAdapter = new VehicleAdapter(this, 0);
        
        _vehicles = (ListView)findViewById(R.id.vehicles);
        _vehicles.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _vehicles.setAdapter(_vehicleAdapter);
        
        _vehicleAdapter.registerDataSetObserver(new DataSetObserver() {
        	@Override
        	public void onChanged()
        	{
        		for(int i=0; i<_vehicleAdapter.getCount(); i++)
        		{
        			// Finds the first vehicle whose ID is 0 and scrolls so that up to three rows
        			// show above it; e.g. index 10 selects row 7, while index 2 stays at 2.
        			if (((VehicleAdapter.Vehicle)_vehicleAdapter.getItem(i)).Vehicle.ID == 0)
        			{
        				_vehicles.setSelection(i > 3 ? i-3 : i);
        				break;
        			}
        		}
        	}
        });

        final SearchView search = (SearchView) findViewById(R.id.search_bar);
        
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
            	_vehicleAdapter.filter(newText);
            	_vehicles.smoothScrollToPosition(0);
            	return false;
            }

			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
        });
        
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setIconified(false);
            }
        });

	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		_vehicleAdapter.refresh();
	}
	
	public void addVehicle(View v)
	{		
		Intent intent = new Intent(this, VehicleChecklistActivity.class);	
		// VehicleAdapter.getView sets each row's view ID to its vehicle's ID, so this passes the
		// tapped vehicle.
		intent.putExtra("VehicleID", v.getId());		
		startActivity(intent);        
	}
}
