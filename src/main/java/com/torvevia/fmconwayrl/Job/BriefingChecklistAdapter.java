/*
 * RecyclerView adapter for the briefing checklist, one row per answer object with pass, fail and
 * N/A buttons. Each button recolours its row and also writes Failed on the answer at the holder's
 * position. That way the list returned by getItems carries the user's choices to whoever saves it.
 * onBindViewHolder redraws the colours from the same state when a row is reused.
 */
package com.torvevia.fmconwayrl.Job;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

public class BriefingChecklistAdapter extends RecyclerView.Adapter<BriefingChecklistAdapter.ViewHolder> {

    /**
     * Owned by the adapter: setQuestions copies into it, while getItems hands out this same list.
     * So the entity objects edited by the buttons are the ones the caller persists.
     */
    private List<BriefingAnswerEntity> questions;

    public BriefingChecklistAdapter(){
        super();
        this.questions = new ArrayList<>();
    }

    /**
     * Not static, so the click listeners can reach the adapter's list.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public Button pass;
        public Button fail;
        public Button na;

        public ViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.risk_assessment_item_description);
            pass = (Button) itemView.findViewById(R.id.checklist_item_pass);
            fail = (Button) itemView.findViewById(R.id.checklist_item_fail);
            na = (Button) itemView.findViewById(R.id.checklist_item_na);
            // N/A is shown in every row, which makes null a choice the user can pick.
            na.setVisibility(View.VISIBLE);


            pass.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    pass.setBackgroundResource(R.drawable.button_go);
                    fail.setBackgroundResource(R.drawable.button_unselected);
                    na.setBackgroundResource(R.drawable.button_unselected);
                    // getAdapterPosition gives the row's current position in the list. A reused
                    // holder therefore edits the answer it now shows, not the one it was built
                    // for.
                    questions.get(getAdapterPosition()).Failed = false;
                }
            });
            fail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fail.setBackgroundResource(R.drawable.button_danger);
                    pass.setBackgroundResource(R.drawable.button_unselected);
                    na.setBackgroundResource(R.drawable.button_unselected);
                    questions.get(getAdapterPosition()).Failed = true;
                }
            });
            na.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fail.setBackgroundResource(R.drawable.button_unselected);
                    pass.setBackgroundResource(R.drawable.button_unselected);
                    na.setBackgroundResource(R.drawable.button_primary);
                    // Null marks N/A, which BriefingAnswerEntity stores as a NULL Failed column.
                    questions.get(getAdapterPosition()).Failed = null;
                }
            });
        }
    }

    @Override
    public BriefingChecklistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_drslocation_risk_assessment_item, parent, false);

        return new BriefingChecklistAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final BriefingChecklistAdapter.ViewHolder holder, final int position) {
        BriefingAnswerEntity question = questions.get(position);
        holder.title.setText(question.question);
        // Rows are reused for other questions as the list scrolls, so each shows its own answer.
        // Null, the starting value, shows no button chosen.
        holder.pass.setBackgroundResource(Boolean.FALSE.equals(question.Failed) ? R.drawable.button_go : R.drawable.button_unselected);
        // As with pass above, equals avoids unboxing a null Failed, which would throw.
        holder.fail.setBackgroundResource(Boolean.TRUE.equals(question.Failed) ? R.drawable.button_danger : R.drawable.button_unselected);
        holder.na.setBackgroundResource(R.drawable.button_unselected);
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    /**
     * Clears before adding, so a second call replaces the rows instead of appending, and
     * notifyDataSetChanged redraws them all.
     */
    public void setQuestions(List<BriefingAnswerEntity> questions) {
        this.questions.clear();
        this.questions.addAll(questions);
        this.notifyDataSetChanged();
    }

    public List<BriefingAnswerEntity> getItems(){
        return this.questions;
    }
}
