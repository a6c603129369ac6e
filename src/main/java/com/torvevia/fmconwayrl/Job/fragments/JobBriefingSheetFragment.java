/*
 * Shows one job's briefing sheet, read from the local SQLite database, as a read-only form.
 * newInstance puts the job id into the arguments bundle, onCreate copies it into jobID, and
 * onCreateView uses it to load the sheet and fill the views. When no sheet is stored, the inflated
 * layout is returned without any of its fields set. A non-empty RAMS link is shown as text and
 * made tappable, so it opens in whatever app handles web links.
 */
package com.torvevia.fmconwayrl.Job.fragments;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torvevia.fmconwayrl.Core.DateFormatters;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Job.JobBriefingSheet;
import com.torvevia.fmconwayrl.R;

public class JobBriefingSheetFragment extends Fragment {

    /**
     * Together with HTTPS, this prefix tells whether the stored link already has a scheme; a link
     * with neither prefix gets this one added before it is opened.
     */
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";
    private static final String JOB_ID = "JobID";

    private int jobID;

    public JobBriefingSheetFragment() {
        // Required empty public constructor
    }

    /**
     * Passing the id through the arguments bundle, rather than a field, lets it survive when the
     * system recreates the fragment; onCreate reads it back under the same key.
     */
    public static JobBriefingSheetFragment newInstance(int jobID) {
        JobBriefingSheetFragment fragment = new JobBriefingSheetFragment();
        Bundle args = new Bundle();
        args.putInt(JOB_ID, jobID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A bundle without the key gives 0, and with no bundle at all jobID keeps its default
            // of 0, so the lookup then runs for job 0.
            jobID = getArguments().getInt(JOB_ID, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_briefing_sheet, container, false);
        SQLiteDatabase db = TApplication.getDatabase(getActivity()).getReadableDatabase();
        // May return null when the job has no briefing sheet, which the check below handles by
        // leaving every field empty.
        final JobBriefingSheet briefingSheet = JobBriefingSheet.getByJob(jobID,db);

        if(briefingSheet != null) {
            ((TextView)view.findViewById(R.id.idReferenceNumber)).setText(briefingSheet.getReferenceNumber());
            ((TextView)view.findViewById(R.id.idVersionNumber)).setText(briefingSheet.getVersionNumber());
            ((TextView)view.findViewById(R.id.idContractTitle)).setText(briefingSheet.getContractTitle());
            ((TextView)view.findViewById(R.id.idSiteAddress)).setText(briefingSheet.getSiteAddress());
            ((TextView)view.findViewById(R.id.idPreparedBy)).setText(briefingSheet.getPreparedBy());
            ((TextView)view.findViewById(R.id.idEffectiveDate)).setText(DateFormatters.getDate(briefingSheet.getEffectiveDate()));
            ((TextView)view.findViewById(R.id.idStartDate)).setText(DateFormatters.getDate(briefingSheet.getStartDate()));
            ((TextView)view.findViewById(R.id.idContractNo)).setText(briefingSheet.getContractNo());
            ((TextView)view.findViewById(R.id.idDuration)).setText(briefingSheet.getDuration());
            ((TextView)view.findViewById(R.id.idSiteProfile)).setText(briefingSheet.getSiteProfile());
            ((TextView)view.findViewById(R.id.idOperations)).setText(briefingSheet.getOperations());
            ((TextView)view.findViewById(R.id.idMaterials)).setText(briefingSheet.getMaterials());
            ((TextView)view.findViewById(R.id.idPlant)).setText(briefingSheet.getPlantEquipment());
            ((TextView)view.findViewById(R.id.idHighRisk)).setText(briefingSheet.getHighRisk());
            ((TextView)view.findViewById(R.id.idEnvironmental)).setText(briefingSheet.getSiteEnvironment());
            ((TextView)view.findViewById(R.id.idTraffic)).setText(briefingSheet.getSiteTraffic());

            // The link view is filled and given a click listener only for a non-empty link, so an
            // empty or null link leaves it inert.
            if(!TextUtils.isEmpty(briefingSheet.getRamsLink())) {
                ((TextView) view.findViewById(R.id.idRamsLink)).setText(briefingSheet.getRamsLink());
                view.findViewById(R.id.idRamsLink).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the link again from the sheet captured above, which the listener
                        // can use because it is final.
                        String link = briefingSheet.getRamsLink();
                        if (!link.startsWith(HTTPS) && !link.startsWith(HTTP)) {
                            link = HTTP + link;
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(link));
                        startActivity(i);
                    }
                });
            }
        }

        return view;
    }
}
