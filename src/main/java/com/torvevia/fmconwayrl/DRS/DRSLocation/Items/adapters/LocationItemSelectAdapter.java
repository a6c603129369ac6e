/*
 * Backs a list view with Item pairs that the calling screen supplies. setList swaps in the
 * caller's list and asks the view to redraw. Each row shows the item's description and carries its
 * id both through getItemId and as the row view's id. The adapter starts with an empty list, so it
 * shows no rows until setList is called.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation.Items.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists id and description pairs that the calling screen fills itself with setList.
 */
public class LocationItemSelectAdapter extends BaseAdapter {

    Context _context;
    List<Item> _items;

    public LocationItemSelectAdapter(Context context) {
        _context = context;
        _items = new ArrayList<>();
    }

    public void setList(List<Item> items) {
        // The caller's list is kept by reference. Changes the caller makes to it afterwards show
        // only after another notifyDataSetChanged.
        _items = items;
        notifyDataSetChanged();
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
        // The int id widens to long, so getItemId and the row's view id report the same number.
        return _items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row still holds the previous item's text and id until both are overwritten
        // below.
        if(convertView == null)
            convertView = LayoutInflater.from(_context).inflate(R.layout.simple_item_row, parent, false);

        Item item = _items.get(position);

        ((TextView) convertView.findViewById(R.id.simple_title)).setText(item.getDescription());
        // The view ID holds the item ID, which the selection screens read back in itemSelected.
        convertView.setId(item.getId());

        return convertView;
    }

    /**
     * A plain mutable pair: id is 0 and description null until the setters run.
     */
    public static class Item {

        private int id;
        private String description;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
