/*
 * Edits or adds the quantity of one item at a DRS location. When a DRSLIID extra above 0 is given,
 * the stored location item is loaded with its definition, code, SOR flag, unit and quantity, and
 * the delete action is shown in place of cancel; otherwise the road lining item named by ItemID is
 * shown for a new entry. addItem saves within a transaction and, like deleting or cancelling, ends
 * the screen with RESULT_OK.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation.Items.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationItemEntity;
import com.torvevia.fmconwayrl.Database.Lookups.UnitEntity;
import com.torvevia.fmconwayrl.Database.RoadLiningItemEntity;
import com.torvevia.fmconwayrl.R;

public class DRSLocationItemActivity extends BaseActivity {

    int _drsID;
    int _jobID;
    int _itemID;
    int _locationID;

    /**
     * Null while adding a new item and set in onCreate when editing; it decides whether addItem
     * creates an entity and whether cancelItem asks to delete.
     */
    DRSLocationItemEntity _item;

    Spinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drslocation_item);
        setupToolbar("DRS Location Item");

        _drsID = getIntent().getIntExtra("DRSID", 0);
        _jobID = getIntent().getIntExtra("JobID", 0);
        _itemID = getIntent().getIntExtra("ItemID", 0);
        _locationID = getIntent().getIntExtra("LocationID", 0);

        // all is used here only to preset the SOR box for a new entry: checked when all is false,
        // unchecked when it is true.
        boolean all = getIntent().getBooleanExtra("All", false);
        int locationItemID = getIntent().getIntExtra("DRSLIID", 0);

        SQLiteDatabase db = TApplication.getDatabase(this).getReadableDatabase();

        if (locationItemID > 0){
            _item = DRSLocationItemEntity.get(locationItemID, db);

            ((TextView) findViewById(R.id.item_title)).setText(_item.Item.Definition);
            ((TextView) findViewById(R.id.item_code)).setText(_item.Item.Code);
            ((CheckBox) findViewById(R.id.idSOR)).setChecked(_item.SOR);

            // A missing unit shows as empty text rather than failing.
            UnitEntity unit = UnitEntity.get(_item.Item.UnitID, db);
            ((TextView) findViewById(R.id.item_units)).setText(unit != null ? unit.name : "");

            ((EditText) findViewById(R.id.item_quantity)).setText(String.valueOf(_item.Quantity));

            findViewById(R.id.delete_action).setVisibility(View.VISIBLE);
            findViewById(R.id.cancel_action).setVisibility(View.GONE);
        } else {
            // For a new entry the road lining item supplies the code, definition and unit shown.
            RoadLiningItemEntity item = RoadLiningItemEntity.get(_itemID, db);

            ((TextView) findViewById(R.id.item_code)).setText(item.Code);
            ((TextView) findViewById(R.id.item_title)).setText(item.Definition);
            ((CheckBox) findViewById(R.id.idSOR)).setChecked(!all);

            UnitEntity unit = UnitEntity.get(item.UnitID, db);
            ((TextView) findViewById(R.id.item_units)).setText(unit != null ? unit.name : "");
        }
    }

    public void addItem(View view) {
        String quantityValue = ((EditText) findViewById(R.id.item_quantity)).getText().toString();

        boolean sor = ((CheckBox) findViewById(R.id.idSOR)).isChecked();

        // Blank input, text that is no number and anything parsing to zero are rejected. For
        // example, "  " and a lone "." count as 0, and "0.00" parses to 0.0.
        float quantity;
        try {
            quantity = Float.parseFloat(quantityValue);
        } catch (NumberFormatException e) {
            quantity = 0;
        }
        // Only exactly zero is rejected, so for example "0.5" is saved as 0.5 while "abc" sets the
        // error and leaves the screen open.
        if (quantity == 0.0f) {
            ((EditText) findViewById(R.id.item_quantity)).setError("Quantity is required.");
            return;
        }

        SQLiteDatabase db = TApplication.getDatabase(this).getWritableDatabase();
        db.beginTransaction();

        try {
            // LocationID, ItemID and SOR are set only for a new entity; when editing, only
            // Quantity changes, so the SOR box state is not written back.
            if (_item == null) {
                _item = new DRSLocationItemEntity();
                _item.LocationID = _locationID;
                _item.ItemID = _itemID;
                _item.SOR = sor;
            }

            _item.Quantity = quantity;

            // If persist throws, setTransactionSuccessful is skipped, endTransaction rolls back,
            // and the exception leaves before backToLocation, so the screen stays open.
            _item.persist(db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        backToLocation();
    }

    /**
     * RESULT_OK is returned for save, delete and cancel alike.
     */
    public void backToLocation() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Called from cancelItem's confirmation dialog, which is shown only when _item is set.
     */
    public void deleteItem() {
        SQLiteDatabase db = TApplication.getDatabase(this).getWritableDatabase();
        db.beginTransaction();

        try {
            DRSLocationItemEntity.delete(_item.ID, db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        backToLocation();
    }

    public void cancelItem(View view) {
        // With a loaded entry this acts as delete and asks first, and "No" just closes the dialog;
        // with no entry nothing has been stored, so the screen simply returns.
        if (_item != null) {
            new AlertDialog.Builder(this)
                    .setTitle("Delete Item")
                    .setMessage("Are you sure you want to delete this item?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteItem();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        } else {
            backToLocation();
        }
    }
}
