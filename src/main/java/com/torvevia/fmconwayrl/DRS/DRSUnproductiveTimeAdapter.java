/*
 * Supplies ListView rows of unproductive time entries for one DRS. The list stays empty until
 * refresh loads every entry for the DRS and tells the list to redraw. Each row shows the reason
 * name and the time, and its view ID is set to the entry ID so a list click can read which entry
 * was tapped.
 */
package com.torvevia.fmconwayrl.DRS;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DRS.DRSUnproductiveTimeEntity;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

public class DRSUnproductiveTimeAdapter extends BaseAdapter {

    Context _context;
    List<DRSUnproductiveTimeEntity> _unproductiveTime;
    int _drsID;

    public DRSUnproductiveTimeAdapter(Context context, int drsID) {
        _context = context;
        _drsID = drsID;
        _unproductiveTime = new ArrayList<>();
    }

    public void refresh() {
        DatabaseManager dbManager = TApplication.getDatabase(_context);
        SQLiteDatabase db = dbManager.getReadableDatabase();
        _unproductiveTime = DRSUnproductiveTimeEntity.getAll(_drsID, db);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _unproductiveTime.size();
    }

    @Override
    public Object getItem(int i) {
        return _unproductiveTime.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused, and both text fields are rewritten for the new entry.
        if (view == null) {
            view = LayoutInflater.from(_context).inflate(R.layout.fragment_drsunproductive_time_item, viewGroup, false);
        }
        // time.Reason is read without a null check, so each loaded entry needs its reason. The
        // time reads as 2H:30M for 2 hours 30 minutes, with no zero padding.
        DRSUnproductiveTimeEntity time = _unproductiveTime.get(i);
        ((TextView)view.findViewById(R.id.drsunprod_item_reason)).setText(time.Reason.Name);
        ((TextView)view.findViewById(R.id.drsunprod_item_time)).setText(time.Hours + "H:" + time.Minutes + "M");
        view.setId(time.ID);
        return view;
    }
}
