/*
 * Builds the list of facet materials available for a given type, loading it once in the
 * constructor. With all set, the material IDs come from the NoBoQ query, which uses only the type.
 * Otherwise they come from the query that also filters by job. Each ID is resolved to its material
 * record, and IDs without a record are left out. Rows show the material description and use the
 * material ID as their view ID, which DRSLocationItemMaterialActivity forwards as "MaterialID".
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
import com.torvevia.fmconwayrl.Database.Lookups.FacetMaterialEntity;
import com.torvevia.fmconwayrl.Database.RoadLiningItemEntity;
import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

public class MaterialAdapter extends BaseAdapter {

    Context _context;
    List<FacetMaterialEntity> _materials;

    /**
     * DRSLocationItemMaterialActivity passes its action ID into typeID.
     */
    public MaterialAdapter(Context context, int jobID, int typeID, boolean all) {

        _context = context;
        _materials = new ArrayList<>();

        SQLiteDatabase database = TApplication.getDatabase(_context).getReadableDatabase();
        Iterable<Integer> facetMaterialIDs;
        // When all is true, jobID is ignored.
        if (all)
            facetMaterialIDs = RoadLiningItemEntity.getMaterialDistinctNoBoQBy(typeID, database);
        else
            facetMaterialIDs = RoadLiningItemEntity.getMaterialDistinctBy(jobID, typeID, database);

        for (int id : facetMaterialIDs) {
            FacetMaterialEntity facetMaterial = FacetMaterialEntity.get(id, database);
            // Dropping missing records keeps positions aligned with displayable rows, so getView
            // never meets a null.
            if (facetMaterial != null)
                _materials.add(facetMaterial);
        }
    }

    @Override
    public int getCount() {
        return _materials.size();
    }

    @Override
    public Object getItem(int position) {
        return _materials.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The material ID is exposed through the row's view ID rather than here.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows keep their old ID until it is overwritten below.
        if(convertView == null)
            convertView = LayoutInflater.from(_context).inflate(R.layout.simple_item_row, parent, false);

        FacetMaterialEntity material = _materials.get(position);

        ((TextView) convertView.findViewById(R.id.simple_title)).setText(material.MaterialDescription);
        convertView.setId(material.ID);

        return convertView;
    }
}
