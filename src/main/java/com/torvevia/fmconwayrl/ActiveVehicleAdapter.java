/*
 * Lists the vehicles of the given DRSWagonEntity rows. refresh copies each wagon's vehicle ID,
 * registration and type into a Vehicle. For null or empty input it adds one "No vehicles selected"
 * row instead, then notifies the list. getView builds a new row on each call and gives the row
 * view the vehicle ID as its id. It hides the type row when the type is null or empty.
 */
package com.torvevia.fmconwayrl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvevia.fmconwayrl.Database.DRS.DRSWagonEntity;

import java.util.ArrayList;
import java.util.List;

public class ActiveVehicleAdapter extends BaseAdapter {

    List<Vehicle> _vehicles = new ArrayList<>();

    Context _context;

    public ActiveVehicleAdapter(Context context){
        this._context = context;
    }

    public void refresh(List<DRSWagonEntity> wagonEntities) {

        _vehicles.clear();

        // A null list and an empty one are treated alike, so the list always has at least one row
        // after refresh.
        if(wagonEntities != null && wagonEntities.size() != 0){
            for(DRSWagonEntity wagonEntity : wagonEntities){
                Vehicle vehicle = new Vehicle();
                vehicle.ID = wagonEntity.Vehicle.ID;
                vehicle.Name = wagonEntity.Vehicle.Reg;
                vehicle.Type = wagonEntity.Vehicle.Type;
                _vehicles.add(vehicle);
            }
        } else {

            // The placeholder keeps ID 0 and a null Type, so getView gives its row id 0 and hides
            // the type row.
            Vehicle vehicle = new Vehicle();
            vehicle.Name = "No vehicles selected";
            _vehicles.add(vehicle);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _vehicles.size();
    }

    @Override
    public Object getItem(int position) {
        return  _vehicles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows report id 0; the vehicle ID is carried on the row view instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(_context);
        View view = inflater.inflate(R.layout.activity_vehicle_row, parent, false);
        TextView nameTextView = (TextView)view.findViewById(R.id.crew_vehicle_name);
        TextView typeTextView = (TextView)view.findViewById(R.id.crew_vehicle_type);
        View typeRowView = view.findViewById(R.id.crew_vehicle_type_row);
        Vehicle vehicle = _vehicles.get(position);
        // The row's view id carries the vehicle ID; for the placeholder it is 0.
        view.setId(vehicle.ID);
        nameTextView.setText(vehicle.Name);
        typeTextView.setText(vehicle.Type);
        // Null and "" both hide the type row; only a non-empty type shows it.
        if(vehicle.Type != null && !vehicle.Type.isEmpty()) {
            typeRowView.setVisibility(View.VISIBLE);
        } else {
            typeRowView.setVisibility(View.GONE);
        }
        return view;
    }

    public class Vehicle {
        public int ID;
        public String Name;
        public String Type;
    }

}
