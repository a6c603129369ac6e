/*
 * Backs a RecyclerView list of document items. setFiles refills the adapter's own list and rebinds
 * every row, onCreateViewHolder inflates a row whose holder wires the tap, and onBindViewHolder
 * writes the file name of the item at that position. The holder reads the outer adapter's list and
 * listener when tapped, so a tap resolves against the list's contents at that moment rather than
 * when the row was bound.
 */
package com.torvevia.fmconwayrl.Job;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvevia.fmconwayrl.Job.fragments.JobDocumentsFragment;
import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per stored document, showing its file name. A tapped row is handed to the listener.
 */
public class JobDocumentsAdapter extends RecyclerView.Adapter<JobDocumentsAdapter.ViewHolder> {

    private List<Item> files;
    private JobDocumentsFragment.OnClickItemListener listener;

    public JobDocumentsAdapter(JobDocumentsFragment.OnClickItemListener listener) {
        super();
        // Starts empty, so getItemCount is zero until setFiles runs; this list object is kept for
        // the adapter's life and only cleared and refilled.
        this.files = new ArrayList<>();
        this.listener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView filename;

        public ViewHolder(View itemView) {
            super(itemView);

            filename = (TextView) itemView.findViewById(R.id.document_filename);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is looked up at tap time instead of being captured when the
                    // holder is made, because one holder is reused for different rows as the list
                    // scrolls.
                    listener.OnClick(files.get(getAdapterPosition()));
                }
            });
        }
    }

    @Override
    public JobDocumentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_job_documents_row, parent, false);

        return new JobDocumentsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(JobDocumentsAdapter.ViewHolder holder, int position) {
        holder.filename.setText(files.get(position).getFilename());
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * The entries are copied into the adapter's own list instead of keeping the caller's, so later
     * changes to that list don't show until setFiles is called again.
     */
    public void setFiles(List<Item> files) {
        this.files.clear();
        this.files.addAll(files);
        this.notifyDataSetChanged();
    }

    /**
     * A document to show and open: Folder is appended to the files directory, Type is its MIME
     * type.
     */
    public static class Item {
        private String filename;
        private String folder;
        private String type;
        /**
         * Kept apart from filename, which is the only field the row displays.
         */
        private String storedFilename;

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getFolder() {
            return folder;
        }

        public void setFolder(String folder) {
            this.folder = folder;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getStoredFilename() {
            return storedFilename;
        }

        public void setStoredFilename(String storedFilename) {
            this.storedFilename = storedFilename;
        }
    }
}
