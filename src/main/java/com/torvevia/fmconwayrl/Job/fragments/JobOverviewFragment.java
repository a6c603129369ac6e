/*
 * Inflates the job overview layout and does nothing else. It copies an int stored under JobID into
 * _jobNo when an arguments bundle is present, and the value defaults to 0.
 */
package com.torvevia.fmconwayrl.Job.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torvevia.fmconwayrl.R;

public class JobOverviewFragment extends Fragment {
    int _jobNo;

    /**
     * The parameters are ignored and no arguments are set, so _jobNo stays 0 unless the caller
     * calls setArguments with a bundle.
     */
    public static JobOverviewFragment newInstance(String param1, String param2) {
        return new JobOverviewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            _jobNo = getArguments().getInt("JobID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_job_overview, container, false);
    }
}
