/*
 * Hosts a tabbed pager for one DRS location. It reads the DRS, job, location and DRS type IDs from
 * the launching intent, hands them to a DRSLocationFragmentAdapter and attaches that adapter to
 * the pager. A location ID above 0 opens all three tabs at once; otherwise only the Location tab
 * shows until newLocationAdded widens the pager. Back presses go first to the fragments that
 * implement FragmentBackPressSupport, and onLocationSaved returns its intent to the caller as
 * RESULT_OK and closes.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.R;

import java.util.List;

public class DRSLocationActivity extends BaseActivity {

    int _drsID, _drsType, _jobID, _locationID;

    DRSLocationFragmentAdapter _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drslocation);
        suppressAuthCheck = true;

        _drsID = getIntent().getIntExtra("DRSID", 0);
        _jobID = getIntent().getIntExtra("JobID", 0);
        _locationID = getIntent().getIntExtra("LocationID", 0);
        _drsType = getIntent().getIntExtra("DRS_type", 0);
        setupToolbar("Job: " + _jobID);
        _adapter = new DRSLocationFragmentAdapter(getSupportFragmentManager(), _jobID, _drsID, _drsType);
        // showAll runs before the adapter is attached, so by the time the pager first asks for a
        // count there are already three tabs.
        if (_locationID > 0) {
            _adapter.showAll(_locationID);
        }
        ViewPager pager = (ViewPager)findViewById(R.id.drslocation_pager);
        pager.setAdapter(_adapter);
        // Tab picks the opening page; 0 or a missing extra keeps the first page.
        int tab = getIntent().getIntExtra("Tab", 0);
        if (tab > 0) {
            pager.setCurrentItem(tab);
        }
    }

    public interface FragmentBackPressSupport {
        boolean onBackPressed();
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        boolean backPressedHandled = false;
        // Every implementing fragment is asked, even after an earlier one has handled the press.
        // The default back action runs only if none of them returns true.
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof FragmentBackPressSupport) {
                if (((FragmentBackPressSupport) fragment).onBackPressed()) {
                    backPressedHandled = true;
                }
            }
        }
        if (!backPressedHandled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onLocationSaved(Intent data) {
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Switches the pager to three tabs and ties the Items and Images pages to locationID.
     */
    public void newLocationAdded(int locationID) {
        _adapter.showAll(locationID);
    }

    public void OnLocationSaved(int locationID) {
    }
}
