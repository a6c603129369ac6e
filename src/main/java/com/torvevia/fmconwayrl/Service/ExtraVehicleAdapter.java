/*
 * A list adapter that shows one row per vehicle, each with a switch. It highlights the crew's
 * current vehicle and opens the vehicle checklist when a row is tapped. One shared switch listener
 * reads the row position from the switch's tag and calls toggle. toggle looks up today's
 * uncompleted record for the logged-in crew. Switching on opens the checklist only when no wagon
 * record exists for that day and vehicle. Switching off deletes an existing record inside a
 * database transaction.
 */
package com.torvevia.fmconwayrl.Service;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Database.DRS.DRSWagonEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.R;
import com.torvevia.fmconwayrl.VehicleAdapter;
import com.torvevia.fmconwayrl.VehicleChecklistActivity;

import java.util.ArrayList;

public class ExtraVehicleAdapter extends VehicleAdapter {

    /**
     * One listener is shared by all rows; it relies on each switch's tag holding that row's
     * position in _filteredVehicles.
     */
    CompoundButton.OnCheckedChangeListener _onCheckedChangeListener;

    /**
     * Sets the lists, context, database and current vehicle id again after the superclass
     * constructor runs.
     */
    public ExtraVehicleAdapter(Context c, int vehicleId) {
        super(c, vehicleId);
        _vehicles = new ArrayList<>();
        _filteredVehicles = new ArrayList<>();
        _context = c;
        _dbManager = TApplication.getDatabase(c);
        _vehicleID = vehicleId;

        _onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Object position = compoundButton.getTag();
                try {
                    toggle((Integer) position, isChecked);
                } catch (Exception e) {
                    // Any exception from toggle is logged here rather than thrown back into the UI
                    // event.
                    TApplication.LogError(e ,_context);
                }
            }
        };

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows reuse the VehicleHolder stored in the view tag, so the findViewById
        // lookups happen only when a row is first inflated.
        VehicleHolder holder = null;
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(_context).inflate(R.layout.activity_extra_vehicle_row, parent, false);

            holder = new VehicleHolder();
            holder.Name = (TextView) view.findViewById(R.id.crew_extra_vehicle_name);
            holder.Type = (TextView) view.findViewById(R.id.crew_extra_vehicle_type);
            holder.Selected = (SwitchCompat) view.findViewById(R.id.select_vehicle);
            view.setTag(holder);
        } else {
            holder = (VehicleHolder) view.getTag();
        }

        Vehicle v = _filteredVehicles.get(position);

        holder.Name.setText(v.Vehicle.Reg);
        holder.Type.setText(v.Vehicle.Type);

        // Set color to indicate current vehicle (if present)
        int bgcolor = _vehicleID == v.Vehicle.ID ? Color.parseColor("#3bf2dba8") : Color.WHITE;
        view.setBackgroundColor(bgcolor);

        // The row's view id carries the vehicle ID, which the click handler below reads back as
        // the VehicleID extra.
        view.setId(v.Vehicle.ID);

        view.setVisibility(View.VISIBLE);

        // When clicked, go into vehicle checklist
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(_context, VehicleChecklistActivity.class);
                intent.putExtra("VehicleID", view.getId());
                _context.startActivity(intent);
            }
        });

        // The listener is removed before setChecked. Otherwise restoring the state of a recycled
        // row would fire toggle with whatever position its previous use had tagged.
        holder.Selected.setOnCheckedChangeListener(null);
        holder.Selected.setChecked(v.Selected);
        holder.Selected.setTag(position);
        holder.Selected.setOnCheckedChangeListener(_onCheckedChangeListener);

        return view;
    }

    /**
     * Works on the filtered list, so position means the visible row. The transaction commits only
     * if the end of the try block is reached.
     */
    public void toggle(int position, boolean isChecked) throws Exception {
        SQLiteDatabase db = _dbManager.getWritableDatabase();
        db.beginTransaction();
        int vehicleID = -1;
        try {
            Vehicle v = _filteredVehicles.get(position);
            vehicleID = v.Vehicle.ID;
            TodayEntity today = TodayEntity.getUncompleted(User.getAuthenticationToken(_context).CrewID, db);
            boolean exists = DRSWagonEntity.exists(today.ID, v.Vehicle.ID, db);
            if(isChecked){
                v.Selected = true;
                // Already recorded: only the in-memory flag changes. The early return reaches
                // endTransaction without marking success, which is harmless because nothing was
                // written.
                if(exists){
                    notifyDataSetChanged();
                    return;
                }
                Intent intent = new Intent(_context, VehicleChecklistActivity.class);
                intent.putExtra("VehicleID", v.Vehicle.ID);
                _context.startActivity(intent);

            }else{
                v.Selected = false;
                // Unchecking a vehicle that has no record for today only clears the flag, and
                // nothing is deleted.
                if(!exists){
                    notifyDataSetChanged();
                    return;
                }
                DRSWagonEntity.delete(today.ID, v.Vehicle.ID, db);
            }
            // Reached only after the checklist has been started or the record deleted.
            db.setTransactionSuccessful();
        } catch (Exception ex){
            // Errors are logged with the vehicle and crew ids and then swallowed. Because
            // setTransactionSuccessful was not called, any delete is rolled back.
            TApplication.LogError(new Throwable("ExtraVehicleAdapter.toggle VehicleID=" + vehicleID + " CrewID=" + User.getAuthenticationToken(_context).CrewID, ex), _context);
        } finally {
            db.endTransaction();
        }
        // The list refreshes on every path, so each switch shows the Selected value set above.
        notifyDataSetChanged();
    }

}
