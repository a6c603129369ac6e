/*
 * Lets the user pick a material brand to add to a DRS, with a search bar that narrows the list as
 * they type. Picking a brand opens the item screen for it and closes this picker, so leaving the
 * item screen goes straight back past the picker.
 */
package com.torvevia.fmconwayrl.DRS.DRSMaterial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.R;

public class DRSMaterialListActivity extends BaseActivity {

    int _drsID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drsmaterial_list);
        setupToolbar("DRS Material");

        _drsID = getIntent().getIntExtra("DRSID", 0);

        final DRSMaterialAdapter matAdap = new DRSMaterialAdapter(this);

        final ListView listView = findViewById(R.id.drsmaterial_list);

        listView.setAdapter(matAdap);

        final SearchView searchView = findViewById(R.id.search_bar);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // names are compared in lower case
                matAdap.filter( newText.toLowerCase() );
                // Jumping to the top puts the first match in view once the list shrinks.
                listView.smoothScrollToPosition(0);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit( String query) {
                return false;
            }
        });
    }

    /**
     * The tapped view's ID must be the brand ID, which DRSMaterialAdapter sets on each row.
     */
    public void materialSelected(View view){
        Intent intent = new Intent(this, DRSMaterialItemActivity.class);
        intent.putExtra("DRSID", _drsID);
        intent.putExtra("MaterialID", view.getId());
        startActivity(intent);

        finish();
    }
}
