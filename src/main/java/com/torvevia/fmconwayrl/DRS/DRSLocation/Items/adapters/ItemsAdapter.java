/*
 * Loads the road lining items matching a type, material, colour and application once in the
 * constructor. It shows each item's definition, with the item's ID set as the row's view ID. When
 * the all flag is set, the getByJob overload without a job ID is used; otherwise the overload that
 * also filters by jobID is used. The list is fixed after construction, so a new adapter is needed
 * to show changed data.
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
import com.torvevia.fmconwayrl.Database.RoadLiningItemEntity;
import com.torvevia.fmconwayrl.R;

import java.util.List;

public class ItemsAdapter extends BaseAdapter {

    Context _context;
    List<RoadLiningItemEntity> _items;

    public ItemsAdapter(Context context, int jobID, int typeID, int materialTypeID, int colourID, int applicationID, boolean all) {
        _context = context;
        SQLiteDatabase database = TApplication.getDatabase(context).getReadableDatabase();

        // This overload takes no jobID, so the job passed to the constructor plays no part in this
        // case.
        if(all)
            _items = RoadLiningItemEntity.getByJob(typeID, materialTypeID, colourID, applicationID, database);
        else
            _items = RoadLiningItemEntity.getByJob(jobID, typeID, materialTypeID, colourID, applicationID, database);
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
        // Always 0; the item ID travels in the view ID instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null)
            convertView = LayoutInflater.from(_context).inflate(R.layout.activity_drslocation_item_row, parent, false);

        RoadLiningItemEntity item = _items.get(position);

        ((TextView)convertView.findViewById(R.id.item_title)).setText(item.Definition);
        // DRSLocationItemsActivity reads this back through view.getId() and forwards it as
        // "ItemID".
        convertView.setId(item.ID);

        return convertView;
    }
}
