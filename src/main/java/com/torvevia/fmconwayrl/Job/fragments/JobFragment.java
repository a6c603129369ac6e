/*
 * Lists the signed-in crew's jobs, current or future according to the FUTURE argument, and reloads
 * the list on each resume. The adapter is created in onViewCreated for the crew id taken from the
 * authentication token, before onResume calls refresh. Tapping a row opens the job's detail
 * screen, except that a current job with briefing questions but no stored answers goes to the
 * briefing checklist instead.
 */
package com.torvevia.fmconwayrl.Job.fragments;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Job.BriefingAnswerEntity;
import com.torvevia.fmconwayrl.Job.BriefingChecklistActivity;
import com.torvevia.fmconwayrl.Job.BriefingQuestionEntity;
import com.torvevia.fmconwayrl.Job.JobAdapter;
import com.torvevia.fmconwayrl.Job.JobDetailActivity;
import com.torvevia.fmconwayrl.R;

import java.util.Date;

public class JobFragment extends Fragment {
    JobAdapter _jobAdapter;
    ListView _jobList;

    private static final String FUTURE_PARAM = "FUTURE";

    /**
     * False, the default when no bundle or key is given, selects current jobs; true selects future
     * ones.
     */
    boolean future = false;
    public JobFragment() {
        // Required empty public constructor
    }

    public static JobFragment newInstance(boolean future) {
        JobFragment fragment = new JobFragment();
        Bundle args = new Bundle();
        args.putBoolean(FUTURE_PARAM, future);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            future = getArguments().getBoolean(FUTURE_PARAM, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_job, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _jobAdapter = new JobAdapter(getContext(), User.getAuthenticationToken(getContext()).CrewID);

        _jobList = (ListView) view.findViewById(R.id.liJobs);
        _jobList.setAdapter(_jobAdapter);

        _jobList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                goToJob(view);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        refresh();
    }

    public void refresh()
    {
        // The completion callback is empty, so nothing runs after loading ends.
        _jobAdapter.refresh(future, new JobAdapter.JobLoaderListener() {
            @Override
            public void onFinished() {

            }
        });
    }

    public void goToJob(View view)
    {
        // The row view's id is taken as the job id and its tag as the adapter's JobHolder, so the
        // adapter must set both on each row.
        int jobID = view.getId();
        JobAdapter.JobHolder holder = (JobAdapter.JobHolder)view.getTag();
        Date jobDate = holder.FullDate;

        SQLiteDatabase db = TApplication.getDatabase(getContext()).getReadableDatabase();

        // A current job whose briefing has not been answered opens the briefing checklist first,
        // which opens the job when saved.
        if (!future && !BriefingQuestionEntity.get(db).isEmpty() && BriefingAnswerEntity.getAnswersFor(jobID, db).isEmpty()) {
            // Reached only for the current list when at least one briefing question is stored and
            // no answers exist for this job; with no questions stored, every job goes straight to
            // the detail screen.
            Intent briefing = new Intent(getContext(), BriefingChecklistActivity.class);
            briefing.putExtra("JobID", jobID);
            startActivity(briefing);
            // Returning here stops the detail screen from opening as well.
            return;
        }

        Intent intent = new Intent(getContext(), JobDetailActivity.class);
        intent.putExtra("JobID", jobID);
        // Future jobs open the detail screen with noDRS set to true, current jobs with false.
        intent.putExtra("noDRS", future);
        startActivity(intent);
    }

}
