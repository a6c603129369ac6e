/*
 * Shows the crew's end-of-day summary and collects an end-of-day checklist for each vehicle before
 * the day can be closed. onCreate reads an EndOfDay from the database, shows a tick or busy icon
 * for each of five flags, and shows the bonus and DRS count. It then opens
 * VehicleEodChecklistActivity for the first vehicle with checklist ID 0. Each result under request
 * code 1 is stored in the shared vehicleChecklistsID map and opens the next such vehicle, one at a
 * time; complete hands the map back once validateDrs passes.
 */
package com.torvevia.fmconwayrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.EndOfDay;

public class EndOfDayActivity extends Activity 
{
    /**
     * Null when create returns null, in which case nothing is filled in and no checklist is
     * opened.
     */
    EndOfDay _eod;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_of_day);

		_eod = EndOfDay.create(this, TApplication.getDatabase(this).getReadableDatabase());
		
		if (_eod != null)
		{
	        ((ImageView)findViewById(R.id.eod_location_items)).setImageResource(_eod.LocationsContainItems ? R.drawable.tick2 : android.R.drawable.presence_busy);
	        ((ImageView)findViewById(R.id.eod_location_finished)).setImageResource(_eod.LocationsFinished ? R.drawable.tick2 : android.R.drawable.presence_busy);
	        ((ImageView)findViewById(R.id.eod_drs_material)).setImageResource(_eod.MaterialsAdded ? R.drawable.tick2 : android.R.drawable.presence_busy);
	        ((ImageView)findViewById(R.id.eod_location_status)).setImageResource(_eod.LocationStatusesSet ? R.drawable.tick2 : android.R.drawable.presence_busy);
	        ((ImageView)findViewById(R.id.eod_drs_finished)).setImageResource(_eod.DRSsFinished  ? R.drawable.tick2 : android.R.drawable.presence_busy);

	        // Formats with grouping and two decimals behind a pound sign, e.g. 1234.5 becomes
	        // £1,234.50.
	        String bonus = "\u00A3" + String.format("%,3.2f", _eod.EndOfDayBonus);
	        ((TextView)findViewById(R.id.eod_bonus)).setText(bonus);

	        ((TextView)findViewById(R.id.eod_drs_count)).setText(String.valueOf(_eod.DRSCount));

	        // Open the checklist for the first vehicle that has none yet
	        for (int id : _eod.vehicleChecklistsID.keySet())
	        {
	        	if (_eod.vehicleChecklistsID.get(id) == 0)
	        	{
	        		startActivityForResult(new Intent(this, VehicleEodChecklistActivity.class).putExtra("VehicleID", id), 1);
	        		break;
	        	}
	        }
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK && requestCode == 1)
		{
			int vehicleId = data.getIntExtra("VehicleID", 0);
			int eodChecklistId = data.getIntExtra("ChecklistID", 0);
			
			// A cancelled result, another request code or a vehicle not in the map all fall
			// through to finish(); e.g. vehicle 7 returning checklist 42 stores 7 mapped to 42.
			if ((vehicleId > 0 || eodChecklistId > 0) && _eod.vehicleChecklistsID.containsKey(vehicleId))
			{
				_eod.vehicleChecklistsID.put(vehicleId, eodChecklistId);
				
				// Open the checklist for the next vehicle that has none yet
				Intent intent = new Intent(this, VehicleEodChecklistActivity.class);
				for (int id : _eod.vehicleChecklistsID.keySet())
				{
					// A value may be null as well as 0, and either means that vehicle still needs
					// a checklist.
					if (_eod.vehicleChecklistsID.get(id) == null || _eod.vehicleChecklistsID.get(id) == 0)
					{
						intent.putExtra("VehicleID", id);
						startActivityForResult(intent, 1);
						return;
					}
				}
				// Every vehicle now has a checklist, so the activity stays open for complete
				// instead of finishing.
				return;
			}
		}

		finish();
    }

    public void complete(View view)
	{
    	if (!_eod.validateDrs())
    	{
            new AlertDialog.Builder(this)
            .setTitle("End Of Day")
            .setMessage("To continue please complete all requirements.")
            .show();
            
    		return;
    	}
    	
    	Intent intent = new Intent();
		intent.putExtra("EodChecklists", _eod.vehicleChecklistsID);

	    setResult(Activity.RESULT_OK, intent);		
	    finish();
	}	
}
