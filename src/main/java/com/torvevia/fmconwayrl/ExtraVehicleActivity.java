/*
 * Lists vehicles in a multi-choice ListView through ExtraVehicleAdapter, filters them from a
 * search bar and switches the list between two sets with a floating button. Tapping a vehicle
 * opens VehicleChecklistActivity for it. The private allVehicles flag is the shared state: the
 * button flips it and onResume reloads with it, so the chosen set survives a return from the
 * checklist screen.
 */
package com.torvevia.fmconwayrl;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.Service.ExtraVehicleAdapter;

public class ExtraVehicleActivity extends BaseActivity 
{
    ExtraVehicleAdapter _vehicleAdapter;
    ListView _vehicles;
    SQLiteDatabase wdb;
    TodayEntity _today;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		DatabaseManager dbManager = TApplication.getDatabase(this);
		wdb = dbManager.getWritableDatabase();
		
		// Fetched with the crew ID from the stored authentication token before the layout is set
		// up.
		_today = TodayEntity.getUncompleted(User.getAuthenticationToken(this).CrewID, wdb);
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle);
        setupToolbar("Vehicles");
        
        _vehicleAdapter = new ExtraVehicleAdapter(this, 0);
        
        _vehicles = (ListView)findViewById(R.id.vehicles);
        _vehicles.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        _vehicles.setAdapter(_vehicleAdapter);
        final SearchView search = (SearchView) findViewById(R.id.search_bar);
        
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
            	// Each keystroke refilters and scrolls back to the top; returning false leaves the
            	// SearchView's default handling in place.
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
                // Tapping anywhere on the collapsed bar opens its text field, not just the icon.
                search.setIconified(false);
            }
        });

        // Toggles between the crew's vehicles and all other vehicles
        findViewById(R.id.addMoreVehicles).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reloads with the negated flag before flipping it, so the list and the
                        // field end up agreeing; e.g. from false the adapter is asked for true and
                        // the field then becomes true.
                        _vehicleAdapter.refresh(!allVehicles);
                        allVehicles = !allVehicles;
                        if (allVehicles){
                            ((FloatingActionButton)findViewById(R.id.addMoreVehicles)).setImageResource(R.drawable.baseline_clear_white_18dp);
                            ((FloatingActionButton)findViewById(R.id.addMoreVehicles)).setColorFilter(ExtraVehicleActivity.this.getResources().getColor(R.color.wj_red));
                        } else {
                            ((FloatingActionButton)findViewById(R.id.addMoreVehicles)).setImageResource(R.drawable.baseline_add_black_24dp);
                            ((FloatingActionButton)findViewById(R.id.addMoreVehicles)).setColorFilter(ExtraVehicleActivity.this.getResources().getColor(R.color.wj_green));
                        }
                    }
                }
        );
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		_vehicleAdapter.refresh(allVehicles);
	}
	
	public void addVehicle(View v)
	{		
		Intent intent = new Intent(this, VehicleChecklistActivity.class);	
		// The row's view ID is passed on as the vehicle ID.
		intent.putExtra("VehicleID", v.getId());		
		startActivity(intent);        
	}

	/**
	 * Starts false, and onResume passes its current value to every reload.
	 */
	private boolean allVehicles = false;
	
}
