/*
 * Builds the list of facet colours available for a given type and material, loading it once in the
 * constructor. With all set, the colour IDs come from the NoBoQ query, which takes no job ID.
 * Otherwise they come from the job-scoped query. Each ID is then resolved to its colour record,
 * and IDs without a record are dropped. Rows show the colour description and carry the colour ID
 * as their view ID, so a screen can read the choice back through view.getId().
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
import com.torvevia.fmconwayrl.Database.Lookups.FacetColourEntity;
import com.torvevia.fmconwayrl.Database.RoadLiningItemEntity;
import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

public class FacetColoursAdapter extends BaseAdapter {

    Context _context;
    List<FacetColourEntity> _colours;

    public FacetColoursAdapter(Context context, int jobID, int typeID, int materialTypeID, boolean all) {

        _context = context;
        _colours = new ArrayList<>();

        SQLiteDatabase database = TApplication.getDatabase(_context).getReadableDatabase();

        Iterable<Integer> facetColourIDs;
        // When all is true the jobID argument is not used at all.
        if (all)
            facetColourIDs = RoadLiningItemEntity.getColourDistinctNoBoQBy(typeID, materialTypeID, database);
        else
            facetColourIDs = RoadLiningItemEntity.getColourDistinctBy(jobID, typeID, materialTypeID, database);

        for (int id : facetColourIDs) {
            FacetColourEntity facetColour = FacetColourEntity.get(id, database);
            // Skipping unknown IDs keeps getView from ever reading a null colour.
            if (facetColour != null)
                _colours.add(facetColour);
        }
    }

    @Override
    public int getCount() {
        return _colours.size();
    }

    @Override
    public Object getItem(int position) {
        return _colours.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID of each colour is exposed through the row's view ID, not through this method.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null)
            convertView = LayoutInflater.from(_context).inflate(R.layout.simple_item_row, parent, false);

        FacetColourEntity colour = _colours.get(position);

        ((TextView) convertView.findViewById(R.id.simple_title)).setText(colour.ColourDescription);
        // Click handlers read this colour ID back with view.getId().
        convertView.setId(colour.ID);

        return convertView;
    }
}
