/*
 * Read-only RecyclerView adapter for the vehicle checklist: header Items show a subsection title,
 * and question Items show the question with pass or fail styling and, for a fail, the stored
 * reason. No listeners are set on the rows, so nothing on screen changes the Items. The activity
 * fills the list through setQuestions; validation flags set through an Item's setters show the
 * same error messages as in the editable checklist.
 */
package com.torvevia.fmconwayrl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistAnswerEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistQuestionsEntity;

import java.util.ArrayList;
import java.util.List;

public class VehicleChecklistROAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
    private static final int TYPE_ITEM = 1;    // IF the view under inflation and population is header or Item
    /**
     * Rows in display order, headers included; replaced as a whole by setQuestions.
     */
    private List<Item> questions = new ArrayList<>();

    /**
     * One row: a header holding only a title, or a question holding its ID and answer.
     */
    public static class Item
    {
        /**
         * Public so the loading code can match questionID against stored answers and put the
         * matching answer in place.
         */
        public VehicleChecklistAnswerEntity answer;
        public int questionID;
        private String question;
        private boolean isHeader;
        private boolean validationFail = false;
        private boolean validationReasonFail = false;

        /**
         * Starts with a blank answer tied to the question ID; it is replaced when a stored answer
         * matches.
         */
        public Item(VehicleChecklistQuestionsEntity question)
        {
            this.answer = new VehicleChecklistAnswerEntity();
            this.answer.QuestionID = question.ID;
            this.questionID = question.ID;
            this.question = question.Title;
            isHeader = false;
        }

        /**
         * Header rows keep answer null and questionID 0; getItemViewType sends them to
         * ViewHolderHeader, which never reads either.
         */
        public Item(String header)
        {
            question = header;
            isHeader = true;
        }

        public VehicleChecklistAnswerEntity getAnswer() {
            return answer;
        }

        public void setAnswer(VehicleChecklistAnswerEntity answer) {
            this.answer = answer;
        }

        public String getQuestion() {
            return question;
        }

        public void setQuestion(String question) {
            this.question = question;
        }

        public boolean isValidationFail() {
            return validationFail;
        }

        public void setValidationFail(boolean validationFail) {
            this.validationFail = validationFail;
        }

        public boolean isHeader() {
            return isHeader;
        }

        public void setHeader(boolean header) {
            isHeader = header;
        }

        public boolean isValidationReasonFail() {
            return validationReasonFail;
        }

        public void setValidationReasonFail(boolean validationReasonFail) {
            this.validationReasonFail = validationReasonFail;
        }
    }


    /**
     * Only looks up the views; no listeners are set, which keeps the rows read-only.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView reason;
        Button pass;
        Button fail;

        public ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.checklist_item_title);
            reason = itemView.findViewById(R.id.checklist_item_reason);
            pass = itemView.findViewById(R.id.checklist_item_pass);
            fail = itemView.findViewById(R.id.checklist_item_fail);
        }
    }

    public class ViewHolderHeader extends RecyclerView.ViewHolder {
        TextView title;

        public ViewHolderHeader(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.checklist_item_title);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // TYPE_ITEM gets the read-only question layout; any other view type gets the shared header
        // layout.
        if (viewType == TYPE_ITEM) {
            //Inflating Layout
            View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_vehicle_checklist_item_ro, parent, false);
            return new ViewHolder(itemLayout);
        } else //Inflating Header Layout
        {
            View headerLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_vehicle_checklist_item_header, parent, false);
            return new ViewHolderHeader(headerLayout);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {

            ViewHolder viewHolder = (ViewHolder)holder;

            viewHolder.title.setText(questions.get(position).getQuestion());

            // Null means unanswered. Code 0 is drawn as a fail with the reason shown; any other
            // code, 2 included, is drawn as a pass, since this holder has no N/A button.
            if(questions.get(position).answer.Answer != null) {
                if (questions.get(position).answer.Answer == 0) {
                    viewHolder.pass.setBackgroundResource(R.drawable.button_unselected);
                    viewHolder.fail.setBackgroundResource(R.drawable.button_danger);
                    viewHolder.pass.setError(null);
                    // The reason text is set only for a fail; the other cases just hide the field,
                    // so while hidden it may hold text from a recycled row.
                    viewHolder.reason.setText(questions.get(position).answer.Reason);
                    viewHolder.reason.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.pass.setBackgroundResource(R.drawable.button_go);
                    viewHolder.fail.setBackgroundResource(R.drawable.button_unselected);
                    viewHolder.pass.setError(null);
                    viewHolder.reason.setVisibility(View.GONE);
                }
            } else {
                // Both buttons and the reason field are reset because the holder may be reused
                // from an answered row.
                viewHolder.pass.setBackgroundResource(R.drawable.button_unselected);
                viewHolder.pass.setError(null);
                viewHolder.reason.setVisibility(View.GONE);
                viewHolder.fail.setBackgroundResource(R.drawable.button_unselected);
            }

            // The option error takes precedence; the reason error shows only when validationFail
            // is false.
            if(questions.get(position).validationFail)
                viewHolder.pass.setError("Please select an option.");
            else if(questions.get(position).validationReasonFail)
                viewHolder.reason.setError("Please provide a reason for failure.");
        } else if (holder instanceof ViewHolderHeader) {           // header view

            ViewHolderHeader viewHolder = (ViewHolderHeader)holder;

            viewHolder.title.setText(questions.get(position).getQuestion());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header flag alone picks the view type, and so the holder class made in
        // onCreateViewHolder.
        if (questions.get(position).isHeader)
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {  //Returns the items + number of headers
        return questions.size();
    }

    /**
     * Rebinds one row so changes to its Item appear on screen.
     */
    public void refresh(int position)
    {
        notifyItemChanged(position);
    }

    /**
     * Must not be passed the list from getItems(): clear() would empty it before addAll, leaving
     * no rows.
     */
    public void setQuestions(List<Item> questions)
    {
        this.questions.clear();
        this.questions.addAll(questions);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; changes show only after refresh or setQuestions.
     */
    public List<Item> getItems() {
        return questions;
    }
}
