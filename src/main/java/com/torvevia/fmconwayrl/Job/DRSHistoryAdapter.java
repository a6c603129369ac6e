/*
 * ListView adapter that shows each DRS history entry's ID, job number, start date and end date as
 * text in one row. The activity swaps in the whole list through refresh.
 */
package com.torvevia.fmconwayrl.Job;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

public class DRSHistoryAdapter extends BaseAdapter {

    Context _context;
    List<DRSHistoryItem> _items;

    public DRSHistoryAdapter(Context context) {
        _context = context;
        _items = new ArrayList<>();
    }

    public void refresh(List<DRSHistoryItem> items) {
        // The given list is kept, not copied, and notifyDataSetInvalidated makes the ListView
        // rebuild its rows.
        _items = items;
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View drsHistoryItemView = convertView;
        // Reuses a recycled row when ListView offers one and inflates only when convertView is
        // null. Every field is then set again, so no text from an old entry remains.
        if (drsHistoryItemView == null) {
            drsHistoryItemView = LayoutInflater.from(_context).inflate(R.layout.activity_drshistory_item, parent, false);
        }

        DRSHistoryItem item = _items.get(position);
        TextView drs = (TextView) drsHistoryItemView.findViewById(R.id.drs);
        drs.setText(item.ID);

        TextView job = (TextView) drsHistoryItemView.findViewById(R.id.job);
        job.setText(item.JobID);

        TextView start = (TextView) drsHistoryItemView.findViewById(R.id.start);
        start.setText(item.StartDate);


        TextView end = (TextView) drsHistoryItemView.findViewById(R.id.end);
        end.setText(item.EndDate);

        return drsHistoryItemView;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
