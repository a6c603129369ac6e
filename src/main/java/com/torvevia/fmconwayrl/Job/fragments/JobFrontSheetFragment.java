/*
 * Shows one job's front-sheet details, read from the local database, as text views plus a checkbox
 * for email-on-start. The job id is read from the arguments bundle in onCreateView rather than in
 * onCreate, and every field is filled there in one pass. The database manager and the loaded
 * entity are kept in fields after the view is built.
 */
package com.torvevia.fmconwayrl.Job.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;
import com.torvevia.fmconwayrl.R;

import java.text.SimpleDateFormat;

public class JobFrontSheetFragment extends Fragment {

    DatabaseManager _dbManager;
    int _jobID;
    JobEntity _entity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The bundle must hold an Integer under JobID; get returns an Object, and a missing key
        // yields null, which fails when cast to int.
        _jobID = (int)(getArguments().get("JobID"));
        View view = inflater.inflate(R.layout.fragment_job_front_sheet, container, false);
        _dbManager = TApplication.getDatabase(getActivity());
        SQLiteDatabase db = _dbManager.getReadableDatabase();
        // Formats dates day first, then month and four-digit year, with a 24-hour clock, in the
        // device's default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // The entity is used without a null check below, so the job must exist and its StartDate
        // and EndDate must be set.
        _entity = JobEntity.get(_jobID, db);

        ((TextView)view.findViewById(R.id.front_sheet_jobno)).setText(String.valueOf(_entity.ID));
        ((TextView)view.findViewById(R.id.front_sheet_jobstart)).setText(formatter.format(_entity.StartDate));
        ((TextView)view.findViewById(R.id.front_sheet_jobend)).setText(formatter.format(_entity.EndDate));
        ((TextView)view.findViewById(R.id.front_sheet_orderno)).setText(_entity.OrderNo);
        ((TextView)view.findViewById(R.id.front_sheet_site)).setText(_entity.Site);
        ((TextView)view.findViewById(R.id.front_sheet_tel)).setText(_entity.TelNo);
        ((TextView)view.findViewById(R.id.front_sheet_aoe)).setText(_entity.AccessOnSite);
        ((TextView)view.findViewById(R.id.front_sheet_surf)).setText(_entity.Surface);
        ((TextView)view.findViewById(R.id.front_sheet_matspec)).setText(_entity.MaterialSpec);
        ((TextView)view.findViewById(R.id.front_sheet_visits)).setText(String.valueOf(_entity.VisitsRequired));
        ((TextView)view.findViewById(R.id.front_sheet_info)).setText(_entity.Info);
        ((CheckBox)view.findViewById(R.id.front_sheet_eos)).setChecked(_entity.EmailOnStart);

        return view;
    }

    /**
     * The bundle it creates is empty, so the caller must put an int under JobID before the view is
     * created.
     */
    public static JobFrontSheetFragment newInstance() {
        JobFrontSheetFragment fragment = new JobFrontSheetFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
