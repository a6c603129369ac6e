/*
 * Supplies vehicle rows to a ListView from a full list and a filtered copy, loaded off the UI
 * thread by VehicleLoader. refresh starts a loader that reads from the database either every
 * vehicle not already used today or the crew's own vehicles for today. onPostExecute replaces both
 * lists and notifies the view. filter then narrows the copy by registration or type, and getCount,
 * getItem and getView read only that copy. Rows whose vehicle is on today's DRS are marked
 * Selected and sorted to the top, then by registration.
 */
package com.torvevia.fmconwayrl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Database.DRS.DRSWagonEntity;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;
import com.torvevia.fmconwayrl.Database.Jobs.JobOverview;
import com.torvevia.fmconwayrl.Database.Jobs.JobVehicleEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.Database.Vehicles.VehicleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VehicleAdapter extends BaseAdapter
{	
	protected Context _context;
	/**
	 * Full result of the last load; filter always starts from this list.
	 */
	protected List<Vehicle> _vehicles;
	/**
	 * What the list actually shows; a new load resets it to the full list even if search text is
	 * still entered.
	 */
	protected List<Vehicle> _filteredVehicles;
	protected DatabaseManager _dbManager;
	/**
	 * ID of the vehicle whose row is tinted; VehicleActivity passes 0.
	 */
	protected int _vehicleID;

	
	public VehicleAdapter(Context context, int vehicleID)
	{
		_vehicles = new ArrayList<>();
		_filteredVehicles = new ArrayList<>();
		_context = context;
    	_dbManager = TApplication.getDatabase(context);
    	_vehicleID = vehicleID;

	}
	
	public void refresh(boolean allVehicles){
		new VehicleLoader(allVehicles).execute();

	}

	public void refresh()
	{
		new VehicleLoader(false).execute();
	}
	
	public class VehicleLoader extends  AsyncTask<Void, Void, List<Vehicle>>
	{
		private boolean allVehicles;
		public VehicleLoader(boolean allVehicles) {
			this.allVehicles = allVehicles;
		}

		@Override
		protected void onPostExecute(List<Vehicle> result)
		{			
			// Runs on the UI thread, so both lists are swapped and the view notified together.
			_vehicles.clear();
			_filteredVehicles.clear();
			_vehicles.addAll(result);
			_filteredVehicles.addAll(result);
			notifyDataSetChanged();
		}

		
		/**
		 * True when the vehicle is a wagon on the crew's uncompleted today's DRS; each call
		 * re-reads the token, the today record and the wagons from the database.
		 */
		private boolean isVehicleIncludeInDRS(int vehicleid) {

			SQLiteDatabase rdb = _dbManager.getReadableDatabase();

			TodayEntity today = TodayEntity.getUncompleted(User.getAuthenticationToken(_context).CrewID, rdb);

			List<DRSWagonEntity> wagons = DRSWagonEntity.getAll(today.ID, rdb);

			for (DRSWagonEntity drsWagonEntity: wagons) {
				if (drsWagonEntity.WagonID == vehicleid) return true;
			}
			return false;

		}


		/**
		 * True when any of today's job overviews for the crew and staff member lists the vehicle;
		 * each call queries every job's vehicles again.
		 */
		private boolean isVehicleIsIncludeInJobVehicle(int vehicleid) {
			int staffID = User.getAuthenticationToken(_context).StaffID;
			SQLiteDatabase rdb = _dbManager.getReadableDatabase();

			List<JobOverview> jobs = JobEntity.getJobOverviewsForToday(User.getAuthenticationToken(_context).CrewID, rdb, staffID);

			for (JobOverview job: jobs) {
				for (JobVehicleEntity jobVehicleEntity: JobVehicleEntity.getAll(job.JobNo, rdb)) {
					if(jobVehicleEntity.vehicleID == vehicleid) {
						return true;
					}
				}
			}

			return false;
		}

		@Override
		protected List<Vehicle> doInBackground(Void... unused)
		{

			int staffID = User.getAuthenticationToken(_context).StaffID;
			SQLiteDatabase rdb = _dbManager.getReadableDatabase();

			List<Vehicle> vehicles = new ArrayList<>();


			if (allVehicles) {

				List<VehicleEntity> vehiclelist = VehicleEntity.getAll(rdb);

				// Only vehicles not already on today's jobs or DRS
				for (VehicleEntity vehicleEntity: vehiclelist) {

					// A vehicle already on a job or the DRS is left out, so this mode lists only
					// the rest, all unselected.
					if (isVehicleIsIncludeInJobVehicle(vehicleEntity.ID)) continue;
					if (isVehicleIncludeInDRS(vehicleEntity.ID)) continue;

					Vehicle vehicle = new Vehicle();
					vehicle.Vehicle = vehicleEntity;
					vehicle.Selected = false;

					vehicles.add(vehicle);

				}
			} else {

				TodayEntity today = TodayEntity.getUncompleted(User.getAuthenticationToken(_context).CrewID, rdb);

				List<DRSWagonEntity> wagons = DRSWagonEntity.getAll(today.ID, rdb);

				List<JobOverview> jobOverviews = JobEntity.getJobOverviewsForToday(User.getAuthenticationToken(_context).CrewID, rdb, staffID);

				for (JobOverview jobOverview : jobOverviews) {
					List<JobVehicleEntity> entities = JobVehicleEntity.getAll(jobOverview.JobNo, rdb);

					for (JobVehicleEntity entity : entities) {
						Vehicle vehicle = new Vehicle();
						vehicle.Vehicle = VehicleEntity.get(entity.vehicleID, rdb);
						for (DRSWagonEntity drsWagonEntity : wagons) {
							// Selected when the job vehicle matches any DRS wagon's vehicle; the
							// break keeps a match from being overwritten by later wagons.
							vehicle.Selected = entity.vehicleID == drsWagonEntity.Vehicle.ID;
							if (vehicle.Selected) {
								break;
							}
						}

						// Vehicles missing from the vehicle table are dropped, and one on several
						// jobs is added once, deduplicated by ID.
						if (vehicle.Vehicle != null) {
							if (!listContains(vehicles, vehicle)) {
								vehicles.add(vehicle);
							}
						}
					}
				}


				// DRS wagons that are not on any of today's jobs
				for (DRSWagonEntity entity : wagons) {
					// Wagons on the DRS but on no job are added as selected, so the list covers
					// both sources without repeating a job vehicle.
					if (!isVehicleIsIncludeInJobVehicle(entity.WagonID)) {
						Vehicle vehicle = new Vehicle();
						vehicle.Selected = true;
						vehicle.Vehicle = VehicleEntity.get(entity.WagonID, rdb);

						vehicles.add(vehicle);
					}
				}

			}
	    	
	    	Collections.sort(vehicles, new Comparator<Vehicle>() {
				@Override
				public int compare(Vehicle lhs, Vehicle rhs) 
				{
					// Selected rows come first, then registrations in ascending string order; e.g.
					// an unselected 'AB12' sorts after a selected 'ZZ99'.
					int result = (lhs.Selected && !rhs.Selected) ?  -1 : ((!lhs.Selected && rhs.Selected) ? 1 : 0);
					if (result == 0) result = lhs.Vehicle.Reg.compareTo(rhs.Vehicle.Reg);
					return result;
				}
			});

			return vehicles;
		}
	}
		
	public void filter(String name) 
	{
		_filteredVehicles.clear();
	    
	    // Matching ignores case by upper-casing both sides; e.g. 'ab' matches registration
	    // 'XAB12'.
	    String upperCase = name.toUpperCase(); 
    	
    	// An empty query restores the full list.
    	if (upperCase.length() == 0)
    	{
    		_filteredVehicles.addAll(_vehicles);
    		notifyDataSetChanged();
    		return;
    	}
    	
		for (Vehicle vehicle : _vehicles)
		{
			if (vehicle.Vehicle.Reg.toUpperCase().contains(upperCase) || vehicle.Vehicle.Type.toUpperCase().contains(upperCase))
			{
				_filteredVehicles.add(vehicle);
			} 
		}
		
		notifyDataSetChanged();
	}

    @Override
    public int getCount() 
    {
		return _filteredVehicles.size();
	}

    @Override
    public Object getItem(int position) 
    {
		return _filteredVehicles.get(position);
	}

    @Override
    public long getItemId(int position) 
    {
		// Row IDs are not used; each row's view ID carries the vehicle ID instead.
		return 0;
	}

    @Override
    public View getView(int position, View view, ViewGroup parent) 
	{
    	VehicleHolder holder;
    	
	    // Recycled rows reuse the TextViews cached in their tag, so findViewById runs only when a
	    // row is first inflated.
	    if (view == null) 
	    {
	    	LayoutInflater inflater = LayoutInflater.from(_context);

	        view = inflater.inflate(R.layout.activity_vehicle_row, parent, false);

	        holder = new VehicleHolder();
	        holder.Name = (TextView)view.findViewById(R.id.crew_vehicle_name);
	        holder.Type = (TextView)view.findViewById(R.id.crew_vehicle_type);

		    view.setTag(holder);
	    }
	    else 
	    {
	    	holder = (VehicleHolder) view.getTag();
	    }
    	
    	Vehicle vehicle = _filteredVehicles.get(position);

    	holder.Name.setText(vehicle.Vehicle.Reg);
        holder.Type.setText(vehicle.Vehicle.Type);

        view.setBackgroundColor(_vehicleID != vehicle.Vehicle.ID ? Color.WHITE : Color.parseColor("#3bf2dba8"));

        // Callers such as VehicleActivity.addVehicle read this as the vehicle ID of a tapped row.
        view.setId(vehicle.Vehicle.ID);
	    
        return view;
	}

	/**
	 * Puts both lists in the same selected-first, registration order as the loader, without
	 * notifying the view.
	 */
	protected void sort()
    {
    	Collections.sort(_vehicles, new Comparator<Vehicle>() {
			@Override
			public int compare(Vehicle lhs, Vehicle rhs) 
			{
				int result = (lhs.Selected && !rhs.Selected) ?  -1 : ((!lhs.Selected && rhs.Selected) ? 1 : 0);
				if (result == 0) result = lhs.Vehicle.Reg.compareTo(rhs.Vehicle.Reg);
				return result;
			}
		});
    	 
    	Collections.sort(_filteredVehicles, new Comparator<Vehicle>() {
			@Override
			public int compare(Vehicle lhs, Vehicle rhs) 
			{
				int result = (lhs.Selected && !rhs.Selected) ?  -1 : ((!lhs.Selected && rhs.Selected) ? 1 : 0);
				if (result == 0) result = lhs.Vehicle.Reg.compareTo(rhs.Vehicle.Reg);
				return result;
			}
		});
    }

	/**
	 * Linear check by vehicle ID, used to keep each vehicle only once in the loader's result.
	 */
	public boolean listContains(List<Vehicle> vehicles, Vehicle vehicle) {

		for (Vehicle vehicle1:vehicles) {
			if (vehicle1.Vehicle.ID == vehicle.Vehicle.ID) {
				return true;
			}
		}
		return false;
	}
    
    public class VehicleHolder
    {
    	public LinearLayout Row;
    	public TextView Name;
        public TextView Type;
    	public SwitchCompat Selected;
    }
    
    public class Vehicle
    {
        public String Description;
        public String Title;
        public VehicleEntity Vehicle;
        public boolean Selected = false;
    }

}
