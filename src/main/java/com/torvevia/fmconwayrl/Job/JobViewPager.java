/*
 * Provides the two pages of the jobs screen, each a JobFragment; getCount and getPageTitle read
 * the same two-entry tab array.
 */
package com.torvevia.fmconwayrl.Job;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.torvevia.fmconwayrl.Job.fragments.JobFragment;

public class JobViewPager extends FragmentStatePagerAdapter
{
    String[] _tabs = { "Jobs", "Future Jobs" };

    public JobViewPager(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(final int position) {

        // Position 0, Jobs, passes false; any other position, here only Future Jobs, passes true.
        return JobFragment.newInstance(position != 0);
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
