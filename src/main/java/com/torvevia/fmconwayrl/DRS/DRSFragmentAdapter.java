package com.torvevia.fmconwayrl.DRS;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.torvevia.fmconwayrl.Constants;
import com.torvevia.fmconwayrl.DRS.DRSLocation.DRSLocationListFragment;
import com.torvevia.fmconwayrl.DRS.DRSMaterial.DRSMaterialFragment;

/**
 * Pages depend on whether the DRS exists: only Job Details until it has an ID, then Locations &
 * Items, Materials and Unproductive Time too.
 */
public class DRSFragmentAdapter extends FragmentStatePagerAdapter {

    FragmentManager _fragmentManager;
    int _jobID;
    int _drsID;

    public interface DRSDetailListener {
        void OnDRSSaved(int drsID);
    }

    String[] _tabsAll = new String[] {
            "Job Details", "Locations & Items", "Materials", "Unproductive Time"
    };
    String[] _tabsStart = new String[] {
            "Job Details"
    };

    String[] _tabs = null;

    public DRSFragmentAdapter(FragmentManager fm, int jobID, int drsID) {
        super(fm);

        _jobID = jobID;
        _drsID = drsID;
        _fragmentManager = fm;

        // ID 0 means no DRS record yet.
        if (_drsID == 0) {
            _tabs = _tabsStart;
        } else {
            _tabs = _tabsAll;
        }
    }

    public void showTabs(int drsID) {
        _drsID = drsID;
        _tabs = _tabsAll;
        try {
            // Failures while refreshing pages are logged rather than thrown.
            notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(Constants.APP_TAG, e.toString());
        }

    }

    public void hideTabs() {
        _drsID = 0;
        _tabs = _tabsStart;
        notifyDataSetChanged();
    }

    /**
     * Handles positions 0 to 3 only. Each new page gets the current IDs, so pages created after
     * showTabs see the new DRS ID.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        Bundle args = new Bundle();

        switch (position) {
            case 0:
                fragment = new DRSDetailFragment();
                break;
            case 1:
                fragment = new DRSLocationListFragment();
                break;
            case 2:
                fragment = new DRSMaterialFragment();
                break;
            case 3:
                fragment = new DRSUnproductiveFragment();
                break;
        }

        args.putInt("JobID", _jobID);
        args.putInt("DRSID", _drsID);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getCount() {
        // One page before the DRS exists, four after.
        return _tabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return _tabs[position];
    }
}
