/*
 * Adds a material to a DRS, or edits or deletes one already on it. onCreate reads the DRS ID and
 * then either a record ID for an existing entry or a material ID for a new one picked from the
 * list. It shows the material's name and unit and, for an existing record, its saved values. save
 * checks the fields, copies them into the record, persists it and closes, while cancel either asks
 * before deleting or just closes. Both actions work on the record held in _drsMaterial.
 */
package com.torvevia.fmconwayrl.DRS.DRSMaterial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DRS.DRSMaterialBrandsEntity;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Lookups.MaterialBrandEntity;
import com.torvevia.fmconwayrl.R;

public class DRSMaterialItemActivity extends BaseActivity {

    int _drsID;
    DRSMaterialBrandsEntity _drsMaterial;
    MaterialBrandEntity _material;

    DatabaseManager _dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drsmaterial_item);
        setupToolbar("DRS Material");

        _drsID = getIntent().getIntExtra("DRSID", 0);
        int materialID = getIntent().getIntExtra("MaterialID", 0);
        int drsMaterialID = getIntent().getIntExtra("DRSMaterialID", 0);

        _dbManager = TApplication.getDatabase(this);
        SQLiteDatabase db = _dbManager.getReadableDatabase();

        // A record ID above 0 means editing, and that record's stored material takes the place of
        // any MaterialID extra.
        if (drsMaterialID > 0){
            _drsMaterial = DRSMaterialBrandsEntity.get(drsMaterialID, db);
            materialID = _drsMaterial.MaterialID;
        }

        // For a new entry the MaterialID extra must name a stored brand, because its name and unit
        // are read next.
        _material = MaterialBrandEntity.get(materialID, db);

        TextView material = findViewById(R.id.drsmaterial_item_material);
        material.setText(_material.Name);

        TextView unit = findViewById(R.id.drsmaterial_item_unit);
        unit.setText(_material.Unit);

        if (_drsMaterial != null){
            EditText quantity = findViewById(R.id.drsmaterial_item_quantity);
            quantity.setText(String.valueOf(_drsMaterial.Quantity));

            EditText batchno = findViewById(R.id.drsmaterial_item_batchno);
            batchno.setText(_drsMaterial.BatchNo);

            EditText spreadrate = findViewById(R.id.drsmaterial_item_spreadrate);
            spreadrate.setText(_drsMaterial.SpreadRate);

            // An existing record offers delete in place of cancel.
            findViewById(R.id.cancel_action).setVisibility(View.GONE);
            findViewById(R.id.delete_action).setVisibility(View.VISIBLE);
        }
    }

    /**
     * For an existing entry this asks for confirmation and then deletes it. For a new entry it
     * just closes without saving, even once a refused save has made its entity (ID still 0).
     */
    public void cancel(View view){
        if (_drsMaterial != null && _drsMaterial.ID > 0){
            new AlertDialog.Builder(this).setTitle("Delete Material").setMessage("Are you sure you want to delete this Material?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteMaterial();
                        }
                    }).setNegativeButton("No", null).show();
        } else {
            backToDrs();
        }
    }

    private void deleteMaterial(){
        SQLiteDatabase db = _dbManager.getWritableDatabase();
        DRSMaterialBrandsEntity.delete(_drsMaterial.ID, db);

        backToDrs();
    }

    /**
     * Closing returns to the screen below, so a DRS material list fragment there reloads in its
     * onResume.
     */
    private void backToDrs(){
        finish();
    }

    public void save(View view){

        // The record is made before the fields are checked, so after a refused save it is kept and
        // filled on the next try rather than made again.
        if (_drsMaterial == null){
            _drsMaterial = new DRSMaterialBrandsEntity();
            _drsMaterial.MaterialID = _material.ID;
            _drsMaterial.DrsID = _drsID;
        }

        EditText quantity = findViewById(R.id.drsmaterial_item_quantity);
        // The checks run in field order and stop at the first failure, so only one error shows at
        // a time.
        if (quantity.getText().length() == 0) {
            quantity.setError("Please provide a quantity.");
            return;
        }

        EditText batchno = findViewById(R.id.drsmaterial_item_batchno);
        if (batchno.getText().toString().isEmpty()) {
            ((EditText)findViewById(R.id.drsmaterial_item_batchno)).setError("Please provide a batch no.");
            return;
        }

        // An empty quantity was rejected above, and text that is no number, such as a lone "." or
        // "-", is rejected here. For example, "2.5" is stored as 2.5.
        try {
            _drsMaterial.Quantity = Double.parseDouble(quantity.getText().toString());
        } catch (NumberFormatException e) {
            quantity.setError("Please provide a quantity.");
            return;
        }
        _drsMaterial.BatchNo = ((EditText)findViewById(R.id.drsmaterial_item_batchno)).getText().toString();
        // Spread rate is optional and stored as text, so an empty field is saved as an empty
        // string.
        _drsMaterial.SpreadRate = ((EditText)findViewById(R.id.drsmaterial_item_spreadrate)).getText().toString();

        SQLiteDatabase db = _dbManager.getWritableDatabase();
        _drsMaterial.persist(db);

        backToDrs();
    }

}
