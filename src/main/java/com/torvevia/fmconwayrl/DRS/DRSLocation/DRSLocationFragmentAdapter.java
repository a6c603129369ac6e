/*
 * Supplies pager pages for a location: one Location tab by default, or Location, Items and Images
 * after showAll. getCount and getPageTitle follow whichever title array is current. getItem builds
 * a new fragment per position and passes the job, DRS, DRS type and location IDs in a bundle.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.torvevia.fmconwayrl.Core.ImageListFragment;

public class DRSLocationFragmentAdapter extends FragmentStatePagerAdapter {

    String[] _tabs = { "Location" };
    String[] _allTabs = { "Location", "Items", "Images" };

    int _jobID, _drsID, _locationID, _drsType;

    public DRSLocationFragmentAdapter(FragmentManager fm, int jobID, int drsID, int drsType) {
        super(fm);
        _jobID = jobID;
        _drsID = drsID;
        _drsType = drsType;
    }

    public void showAll(int locationID) {
        _locationID = locationID;
        // Swapping the array raises getCount from 1 to 3. Because getItemPosition is not
        // overridden, the Location page already made keeps the fragment and arguments it was built
        // with.
        _tabs = _allTabs;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        switch (position) {
            case 0:
                fragment = new DRSLocationFragment();
                break;
            case 1:
                fragment = new DRSLocationItemsFragment();
                break;
            case 2:
                fragment = ImageListFragment.newInstance(_locationID, "DRSLocation");
                break;
        }
        // The Images page gets its location ID and type name through newInstance, so the shared
        // bundle is skipped for it.
        if (position != 2) {
            bundle.putInt("JobID", _jobID);
            bundle.putInt("DRSID", _drsID);
            bundle.putInt("DRSType", _drsType);
            bundle.putInt("LocationID", _locationID);
            fragment.setArguments(bundle);

        }

        return fragment;
    }

    @Override
    public int getCount() {
        return _tabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return _tabs[position];
    }
}
