/*
 * Lists the files for one job in a RecyclerView and opens a tapped file in another app. The list
 * merges documents stored against the job with documents stored against the job's order, both read
 * from the local database. Each file is shared through a FileProvider content URI with read
 * permission granted. The job id arrives through the arguments bundle set by newInstance and is
 * read in onCreate.
 */
package com.torvevia.fmconwayrl.Job.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvevia.fmconwayrl.Constants;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;
import com.torvevia.fmconwayrl.Job.JobDocument;
import com.torvevia.fmconwayrl.Job.JobDocumentsAdapter;
import com.torvevia.fmconwayrl.Job.OrderDocument;
import com.torvevia.fmconwayrl.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JobDocumentsFragment extends Fragment {
    private static final int READ_REQUEST_CODE = 42;
    private static final String JOB_ID = "JobID";

    private int jobID;

    public JobDocumentsFragment() {

    }

    public static JobDocumentsFragment newInstance(int jobID) {
        JobDocumentsFragment fragment = new JobDocumentsFragment();
        Bundle args = new Bundle();
        args.putInt(JOB_ID, jobID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            jobID = getArguments().getInt(JOB_ID, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_documents, container, false);
        SQLiteDatabase db = TApplication.getDatabase(getActivity()).getReadableDatabase();
        // The adapter calls back through this listener for each tapped row; the listener turns the
        // row's folder and stored filename into a file under the app's private files directory.
        JobDocumentsAdapter adapter = new JobDocumentsAdapter(new JobDocumentsFragment.OnClickItemListener() {
            @Override
            public void OnClick(JobDocumentsAdapter.Item item) {
                try {
                    // The folder string is appended straight onto the files-directory path, which
                    // has no trailing separator, so the folder needs its own leading separator to
                    // name a subdirectory.
                    final File file = new File(getActivity().getFilesDir() + item.getFolder(), item.getStoredFilename());
                    // The authority is the package name plus ".FileProvider", so it must match the
                    // provider authority declared in the manifest, and the file must lie inside a
                    // path that provider exposes.
                    final Uri uri = FileProvider.getUriForFile(getActivity(), getContext().getApplicationContext().getPackageName() + ".FileProvider", file);

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(uri, item.getType());
                    // setFlags replaces every flag with the read grant, and addFlags then adds
                    // no-history on top, so swapping these two calls would drop the read
                    // permission.
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // A chooser asks the user for a viewer each time; when no app can open the
                    // type, the exception is only logged and nothing is shown.
                    Intent j = Intent.createChooser(i,"Open File");
                    startActivity(j);

                } catch (ActivityNotFoundException e) {
                    Log.e(Constants.APP_TAG, e.toString());
                }
            }
        });

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.idRecyclerView);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getContext(),RecyclerView.VERTICAL,false));
        rv.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        rv.setAdapter(adapter);

        // The list is filled after the adapter is attached and handed over in one setFiles call at
        // the end.
        List<JobDocumentsAdapter.Item> files = new ArrayList<JobDocumentsAdapter.Item>();

        //add job documents to list
        for(JobDocument doc : JobDocument.get(jobID,db)){
            JobDocumentsAdapter.Item item = new JobDocumentsAdapter.Item();
            item.setFilename(doc.getFilename());
            // Job and order documents share one storage folder, taken from a string resource.
            item.setFolder(getString(R.string.job_documents_path));
            item.setType(doc.getContentType());
            item.setStoredFilename(doc.getStoredFilename());
            files.add(item);
        }

        //add order documents to list
        JobEntity job = JobEntity.get(jobID, db);
        // The job row is needed only for its OrderID; when it is missing, just the job's own
        // documents are listed.
        if(job != null) {
            for (OrderDocument doc : OrderDocument.get(job.OrderID, db)
                    ) {
                JobDocumentsAdapter.Item item = new JobDocumentsAdapter.Item();
                item.setFilename(doc.getFilename());
                item.setFolder(getString(R.string.job_documents_path));
                item.setType(doc.getContentType());
                item.setStoredFilename(doc.getStoredFilename());
                files.add(item);
            }
        }

        adapter.setFiles(files);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

    }

    /**
     * Callback between JobDocumentsAdapter and this fragment, carrying the tapped row's item.
     */
    public interface OnClickItemListener {
        void OnClick(JobDocumentsAdapter.Item item);
    }

}
