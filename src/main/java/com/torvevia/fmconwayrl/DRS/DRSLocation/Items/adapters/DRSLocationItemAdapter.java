/*
 * Lists the items already recorded against one DRS location, showing each item's code, quantity,
 * definition and material. The list starts empty and fills only when refresh() is called.
 * refresh() reloads every row for the location from the readable database and tells the attached
 * list to redraw. Each row view carries the record's ID as its view ID, so click handlers can
 * identify the record from the view alone.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation.Items.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationItemEntity;
import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

public class DRSLocationItemAdapter extends BaseAdapter {

    Context _context;
    List<DRSLocationItemEntity> _items;
    int _locationID;

    public DRSLocationItemAdapter(Context context, int locationID)
    {
        this._context = context;
        // Starting with an empty list lets getCount return 0 before the first refresh instead of
        // failing.
        this._items = new ArrayList<>();
        this._locationID = locationID;
    }

    public void refresh() {

        SQLiteDatabase database = TApplication.getDatabase(_context).getReadableDatabase();
        // The list is replaced wholesale, so entries removed from the database disappear on the
        // next refresh.
        this._items = DRSLocationItemEntity.getAll(this._locationID, database);

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Object getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports 0 here; the record ID is carried by the view ID instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused as they are; all four text fields and the ID are overwritten
        // below, so no stale values remain.
        if(convertView == null)
            convertView = LayoutInflater.from(_context).inflate(R.layout.fragment_drslocation_items_item, parent, false);

        DRSLocationItemEntity item = _items.get(position);

        ((TextView)convertView.findViewById(R.id.item_title)).setText(item.Item.Code);
        ((TextView) convertView.findViewById(R.id.item_quantity)).setText(String.valueOf(item.Quantity));
        ((TextView) convertView.findViewById(R.id.item_type)).setText(item.Item.Definition);
        ((TextView) convertView.findViewById(R.id.item_material)).setText(item.Item.Material.MaterialDescription);
        convertView.setId(item.ID);

        return convertView;
    }
}
