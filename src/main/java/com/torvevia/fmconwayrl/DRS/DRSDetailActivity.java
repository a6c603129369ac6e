/*
 * Hosts the DRS pager for one job. The job and DRS IDs come from the launching intent, and the job
 * ID titles the toolbar. The adapter starts with one tab or four, depending on whether a DRS ID
 * was given. Resume and save callbacks later switch it between the two tab sets.
 */
package com.torvevia.fmconwayrl.DRS;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DRS.DRSEntity;
import com.torvevia.fmconwayrl.R;

public class DRSDetailActivity extends BaseActivity implements DRSFragmentAdapter.DRSDetailListener {

    DRSFragmentAdapter _ad;
    int _jobID;
    int _drsID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drsdetail);

        _drsID = getIntent().getIntExtra("DRSID", 0);
        _jobID = getIntent().getIntExtra("JobID", 0);

        this.setupToolbar("Job: " + _jobID);

        _ad = new DRSFragmentAdapter(getSupportFragmentManager(), _jobID, _drsID);
        ViewPager pager = findViewById(R.id.drsPager);
        pager.setAdapter(_ad);

        ViewPager.LayoutParams params = (ViewPager.LayoutParams) findViewById(R.id.pts).getLayoutParams();
        // Marks the tab strip as pager decor so ViewPager lays it out beside the pages instead of
        // treating it as a page.
        params.isDecor = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        SQLiteDatabase db = TApplication.getDatabase(this).getReadableDatabase();
        // Only a DRS record that exists in the database unlocks the full tab set here.
        if (DRSEntity.exists(_drsID, db)) {
            _ad.showTabs(_drsID);
        }
    }

    /**
     * A positive ID shows all four tabs for that DRS; 0 or less collapses the pager to Job Details
     * only.
     */
    public void reloadFragments(int drsID) {
        _drsID = drsID;
        if (drsID > 0) {
            _ad.showTabs(drsID);
        } else {
            _ad.hideTabs();
        }
    }

    @Override
    public void OnDRSSaved(int drsID) {
        reloadFragments(drsID);
    }
}
