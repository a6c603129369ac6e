/*
 * Supplies a ListView with the materials recorded against one DRS, each row showing the material
 * name and the quantity with its unit. The list starts empty and is filled by refresh, which the
 * owning fragment calls on resume. filter rebuilds the list from the database and keeps only the
 * entries whose material name contains the query. Each row's view ID is set to the record's ID,
 * and a click handler reads that ID to open the record.
 */
package com.torvevia.fmconwayrl.DRS.DRSMaterial;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DRS.DRSMaterialBrandsEntity;
import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

public class DRSMaterialItemAdapter extends BaseAdapter {

    Context _context;
    List<DRSMaterialBrandsEntity> _material;
    int _drsID;

    public DRSMaterialItemAdapter(Context context, int drsID){
        this._context = context;
        _material = new ArrayList<>();
        _drsID = drsID;
    }

    public void refresh(){
        SQLiteDatabase db = TApplication.getDatabase(_context).getReadableDatabase();
        _material = DRSMaterialBrandsEntity.getAll(_drsID, db);
        notifyDataSetChanged();
    }

    /**
     * The query must be lower case, because only the names are lowered, and an empty string keeps
     * every entry.
     */
    public void filter(String str) {
        _material = new ArrayList<>();

        SQLiteDatabase db = TApplication.getDatabase(_context).getReadableDatabase();
        for (DRSMaterialBrandsEntity drsMaterial : DRSMaterialBrandsEntity.getAll(_drsID, db)){
            if (drsMaterial.Material.Name.toLowerCase().contains(str)) {
                _material.add(drsMaterial);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _material.size();
    }

    @Override
    public Object getItem(int i) {
        return _material.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View row, ViewGroup viewGroup) {
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(_context);
            row = inflater.inflate(R.layout.fragment_drsmaterial_row, viewGroup, false);
        }

        DRSMaterialBrandsEntity m = _material.get(i);

        TextView material = row.findViewById(R.id.drsmaterial_row_material);
        material.setText(m.Material.Name);

        TextView quantity = row.findViewById(R.id.drsmaterial_row_quantity);
        // For example, a quantity of 2.5 with unit "t" shows as "2.5 t", and a whole 3 shows as
        // "3.0 t", because a double is printed with its decimal part.
        quantity.setText(String.valueOf(m.Quantity) + " " + m.Material.Unit);

        row.setId(m.ID);

        return row;
    }
}
