/*
 * Supplies ListView rows of location overviews for one DRS. The list is empty until refresh reads
 * the overviews for the current DRS ID and tells the list to redraw; refresh(int) first switches
 * to another DRS. Each row shows title, start, end, status and item count, with red marking a
 * missing end, a missing status, or needed items that are absent.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationOverview;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DRSLocationAdapter extends BaseAdapter {

    Context _context;
    DatabaseManager _dbManager;
    int _drsID;
    List<DRSLocationOverview> _locations;

    public DRSLocationAdapter(Context context, int drsID) {
        _context = context;
        _dbManager = TApplication.getDatabase(context);
        _drsID = drsID;
        _locations = new ArrayList<>();
    }

    public void refresh(int drsID) {
        _drsID = drsID;

        refresh();
    }

    public void refresh() {
        SQLiteDatabase db = _dbManager.getReadableDatabase();
        _locations = DRSLocationEntity.getOverviewsFor(_drsID, db);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _locations.size();
    }

    @Override
    public Object getItem(int i) {
        return _locations.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row identity is carried by the view ID set in getView, not by this value.
        return 0;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        // A recycled row is reused as is; every field below is rewritten, so nothing from its
        // previous location shows through.
        if (v == null) {
            v = LayoutInflater.from(_context).inflate(R.layout.fragment_drs_loc_item_row, viewGroup, false);
        }
        // Item count turns red only when NeedsItems is true and ItemCount is 0. A count of 0
        // without NeedsItems shows No Items in green.
        DRSLocationOverview location = _locations.get(i);

        ((TextView) v.findViewById(R.id.drs_loc_item_row_title)).setText(location.Location);

        // Start is formatted with no null check, so each overview needs one. End may be null and
        // then reads Not Finished in red.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        ((TextView) v.findViewById(R.id.drs_loc_item_start)).setText(sdf.format(location.Start));
        ((TextView) v.findViewById(R.id.drs_loc_item_end)).setText(location.End != null ? sdf.format(location.End) : "Not Finished");
        ((TextView) v.findViewById(R.id.drs_loc_item_end)).setTextColor(ContextCompat.getColor(_context, location.End != null ? R.color.textPrimary : R.color.wj_redDark));

        ((TextView) v.findViewById(R.id.drs_loc_item_row_status)).setText(location.Status != null ? location.Status : "Not set");
        ((TextView) v.findViewById(R.id.drs_loc_item_row_status)).setTextColor(ContextCompat.getColor(_context, location.Status != null ? R.color.wj_greenDark : R.color.wj_redDark));

        ((TextView) v.findViewById(R.id.drs_loc_item_row_items)).setText(location.ItemCount > 0 ? String.valueOf(location.ItemCount) : "No Items");
        ((TextView) v.findViewById(R.id.drs_loc_item_row_items)).setTextColor(ContextCompat.getColor(_context, !location.NeedsItems || location.ItemCount != 0 ? R.color.wj_greenDark : R.color.wj_redDark));
        // DRSLocationListFragment reads this location ID back from the tapped row in its click
        // handler.
        v.setId(location.ID);
        return v;
    }
}
