/*
 * Supplies a ListView with every material brand from the lookup table, each row showing the
 * brand's name and unit, and narrows that list to names that contain a search string. The
 * constructor loads the full list, and filter reloads it from the database, rebuilds it and tells
 * the view to redraw. Each row's view ID is set to the brand's ID, so a handler given the row can
 * tell which brand it shows.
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
import com.torvevia.fmconwayrl.Database.Lookups.MaterialBrandEntity;
import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

public class DRSMaterialAdapter extends BaseAdapter {

    Context _context;
    List<MaterialBrandEntity> _material;

    public DRSMaterialAdapter(Context context){
        this._context = context;
        SQLiteDatabase db = TApplication.getDatabase(context).getReadableDatabase();
        _material = MaterialBrandEntity.get(db);
    }

    /**
     * The query must already be lower case, because only the names are lowered before the
     * substring test. The list is read fresh from the database on each call, and an empty string
     * matches every name.
     */
    public void filter(String str) {
        _material = new ArrayList<>();

        SQLiteDatabase db = TApplication.getDatabase(_context).getReadableDatabase();
        for (MaterialBrandEntity materialBrand : MaterialBrandEntity.get(db)){
            if (materialBrand.Name.toLowerCase().contains(str)) {
                _material.add(materialBrand);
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
        ViewHolder viewHolder;

        // A recycled row already carries its ViewHolder in its tag, so the text views are looked
        // up only when a row is first inflated.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(_context);
            row = inflater.inflate(R.layout.activity_drsmaterial_list_row, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.Title = row.findViewById(R.id.drsmaterial_list_row_title);
            viewHolder.code = row.findViewById(R.id.drsmaterial_list_row_code);
            row.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) row.getTag();
        }

        MaterialBrandEntity m = _material.get(i);
        viewHolder.Title.setText(m.Name);
        viewHolder.code.setText(m.Unit);

        row.setId(m.ID);

        return row;
    }

    public class ViewHolder{
        public TextView Title;
        public TextView code;
    }
}
