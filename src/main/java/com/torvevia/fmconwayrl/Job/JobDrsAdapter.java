/*
 * Lists the DRS sheets for one job and day, showing each sheet's start and end times and its
 * location and material counts. The list starts empty. refresh must be called to load the sheets
 * from the database and redraw, and getView then reads the loaded list by position, reusing a
 * recycled row when one is passed in.
 */
package com.torvevia.fmconwayrl.Job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DRS.DRSEntity;
import com.torvevia.fmconwayrl.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class JobDrsAdapter extends BaseAdapter
{
    Context _context;
    List<DRSEntity> _drss;
    int _todayID;
    int _jobID;

    public JobDrsAdapter(Context context, int jobID, int todayID)
    {
        _context = context;
        _jobID = jobID;
        _todayID = todayID;
        _drss = new ArrayList<DRSEntity>();
    }

    public void refresh() {

        SQLiteDatabase db = TApplication.getDatabase(_context).getReadableDatabase();

        _drss = DRSEntity.getAll(_jobID, _todayID, db);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _drss.size();
    }

    @Override
    public Object getItem(int pos) {
        return _drss.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        if(view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(_context);
            view = inflater.inflate(R.layout.fragment_job_drs_row, parent, false);
        }

        DRSEntity drs = _drss.get(pos);
        // Dates show as day/month/year with 24-hour time. A missing start or end date shows
        // placeholder text instead, and a missing end is drawn in red.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        TextView title = (TextView)view.findViewById(R.id.drs_row_title);
        title.setText(drs.StartDate != null ? fmt.format(drs.StartDate):"DRS not started");

        TextView end = (TextView)view.findViewById(R.id.drs_row_end);
        end.setText(drs.EndDate != null ? fmt.format(drs.EndDate):"DRS not finished");
        end.setTextColor(ContextCompat.getColor(_context, drs.EndDate != null ? R.color.textPrimary : R.color.wj_redDark));

        TextView locations = (TextView)view.findViewById(R.id.drs_row_locations);
        locations.setText(drs.HasLocations ? String.valueOf(drs.LocationsCount):"No Locations");
        locations.setTextColor(ContextCompat.getColor(_context, drs.HasLocations ? R.color.wj_greenDark : R.color.wj_redDark));

        TextView materials = (TextView)view.findViewById(R.id.drs_row_material);
        materials.setText(drs.HasMaterials ? String.valueOf(drs.MaterialCount):"No Materials");
        // The count text follows HasMaterials, but the colour follows NeedsMaterials: a sheet that
        // needs no materials is green even with none, and one that needs them is red only while
        // MaterialCount is 0.
        materials.setTextColor(ContextCompat.getColor(_context, !drs.NeedsMaterials || drs.MaterialCount != 0 ? R.color.wj_greenDark : R.color.wj_redDark));

        // The row carries the sheet's record ID as its view ID. It is set on every bind because a
        // recycled row still holds the ID of the sheet it showed last.
        view.setId(drs.ID);

        return view;
    }
}
