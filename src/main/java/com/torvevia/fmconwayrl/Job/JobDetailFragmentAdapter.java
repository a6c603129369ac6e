/*
 * Supplies the pages of a job's detail screen to a pager: four tabs normally, or only Briefing
 * Sheet and Documents when the job is completed. getItem creates each page on demand and passes it
 * the job and today IDs as arguments. getCount and getPageTitle both read the same tab array, so
 * the page count and titles stay in step.
 */
package com.torvevia.fmconwayrl.Job;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.torvevia.fmconwayrl.Job.fragments.JobBriefingSheetFragment;
import com.torvevia.fmconwayrl.Job.fragments.JobDocumentsFragment;
import com.torvevia.fmconwayrl.Job.fragments.JobDrsListFragment;
import com.torvevia.fmconwayrl.Job.fragments.JobIncidentsFragment;

public class JobDetailFragmentAdapter extends FragmentStatePagerAdapter
{
    int _jobID;
    int _todayID;
    String[] _tabs = { "Briefing Sheet", "Documents", "DRSs", "Incidents" };

    public JobDetailFragmentAdapter(FragmentManager fm, int jobID, int todayID, boolean completed)
    {
        super(fm);
        _jobID = jobID;
        _todayID = todayID;
        // Shrinking the array is what hides the DRS and Incidents pages, because getCount reads
        // its length; positions 2 and 3 are then never requested.
        if (completed)
            _tabs = new String[]{ "Briefing Sheet", "Documents" };
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = JobBriefingSheetFragment.newInstance(_jobID);
                break;
            case 1:
                fragment = JobDocumentsFragment.newInstance(_jobID);
                break;
            case 2:
                fragment = new JobDrsListFragment();
                break;
            case 3:
                fragment = new JobIncidentsFragment();
                break;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("JobID", _jobID);
        bundle.putInt("TodayID", _todayID);
        fragment.setArguments(bundle);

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
