/*
 * Shows an editable vehicle checklist as a RecyclerView of Item rows: header rows show only a
 * title, and question rows show the question with pass, fail and N/A buttons and a reason field.
 * Button clicks and reason edits write straight into the answer entity held by the row's Item, so
 * the list from getItems carries the user's input without a separate save step. The caller sets
 * each Item's validation flags and then calls refresh or setQuestions, and onBindViewHolder shows
 * the matching error message on the row.
 */
package com.torvevia.fmconwayrl;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistAnswerEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistQuestionsEntity;

import java.util.ArrayList;
import java.util.List;

public class VehicleChecklistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
    private static final int TYPE_ITEM = 1;    // IF the view under inflation and population is header or Item
    /**
     * Holds every row, headers included, in display order; holders index into it by adapter
     * position, so it must hold the same items RecyclerView was last notified about.
     */
    private List<Item> questions = new ArrayList<>();

    /**
     * One row: either a header, with only a title in question and no answer, or a question whose
     * answer entity collects the user's choice and reason.
     */
    public static class Item
    {
        private VehicleChecklistAnswerEntity answer;
        private String question;
        private boolean isHeader;
        /**
         * Set by the caller after checking answers; onBindViewHolder shows the option error for
         * this flag first, and shows the reason error only when this flag is false.
         */
        private boolean validationFail = false;
        private boolean validationReasonFail = false;


        /**
         * Wraps a stored answer as is, so later edits change that same entity.
         */
        public Item(VehicleChecklistAnswerEntity answer, VehicleChecklistQuestionsEntity question)
        {
            this.answer = answer;
            this.question = question.Title;
        }

        /**
         * For a question with no stored answer: starts a new answer entity tied to the question
         * through QuestionID.
         */
        public Item(VehicleChecklistQuestionsEntity question)
        {
            this.answer = new VehicleChecklistAnswerEntity();
            this.answer.QuestionID = question.ID;
            this.question = question.Title;
        }

        /**
         * Header rows keep answer null; getItemViewType sends them to ViewHolderHeader, which
         * never reads it.
         */
        public Item(String header)
        {
            question = header;
            isHeader = true;
        }

        public boolean isHeader() {
            return isHeader;
        }

        public void setHeader(boolean header) {
            isHeader = header;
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

        public boolean isValidationReasonFail() {
            return validationReasonFail;
        }

        public void setValidationReasonFail(boolean validationReasonFail) {
            this.validationReasonFail = validationReasonFail;
        }
    }


    /**
     * Inner rather than static, so its listeners can reach the adapter's questions list and
     * setAnswer.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        EditText reason;
        Button pass;
        Button fail;
        Button na;

        public ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.checklist_item_title);
            reason = itemView.findViewById(R.id.checklist_item_reason);
            pass = itemView.findViewById(R.id.checklist_item_pass);
            fail = itemView.findViewById(R.id.checklist_item_fail);
            na = itemView.findViewById(R.id.checklist_item_na);

            // Forced visible in code, whatever the inflated layout sets.
            na.setVisibility(View.VISIBLE);

            // Copies every change into the Reason of the row this holder is bound to at that
            // moment, and clears any reason error shown on the field.
            reason.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    questions.get(getAdapterPosition()).answer.Reason = s.toString();
                    reason.setError(null);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Pass stores answer code 1, then restyles this holder at once through setAnswer
            // instead of notifying the adapter.
            pass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    questions.get(getAdapterPosition()).getAnswer().Answer = 1;
                    setAnswer(ViewHolder.this, questions.get(getAdapterPosition()).getAnswer().Answer);
                }
            });

            // Fail stores code 0; setAnswer then makes the reason field visible.
            fail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    questions.get(getAdapterPosition()).getAnswer().Answer = 0;
                    setAnswer(ViewHolder.this, questions.get(getAdapterPosition()).getAnswer().Answer);
                }
            });

            // N/A stores code 2.
            na.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    questions.get(getAdapterPosition()).getAnswer().Answer = 2;
                    setAnswer(ViewHolder.this, questions.get(getAdapterPosition()).getAnswer().Answer);
                }
            });
        }
    }

    public class ViewHolderHeader extends RecyclerView.ViewHolder {
        TextView title;

        public ViewHolderHeader(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.checklist_item_title);
        }
    }

    /**
     * TYPE_ITEM gets the editable question layout; any other view type gets the header layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            //Inflating Layout
            View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_vehicle_checklist_item, parent, false);
            return new ViewHolder(itemLayout);
        } else //Inflating Header Layout
        {
            View headerLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_vehicle_checklist_item_header, parent, false);
            return new ViewHolderHeader(headerLayout);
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {

            ViewHolder viewHolder = (ViewHolder)holder;

            viewHolder.title.setText(questions.get(position).getQuestion());

            // A null Answer means the question has not been answered yet.
            Integer answer = questions.get(position).getAnswer().Answer;
            String reason = questions.get(position).getAnswer().Reason;

            // Both branches set every button, the reason visibility and the pass error, because
            // holders are recycled and a reused holder would otherwise keep the look of the row it
            // showed before.
            if(answer != null) {
                setAnswer(viewHolder, answer);
                viewHolder.reason.setText(reason);
            } else {
                viewHolder.pass.setBackgroundResource(R.drawable.button_unselected);
                viewHolder.pass.setError(null);
                viewHolder.reason.setText(reason);
                viewHolder.reason.setVisibility(View.GONE);
                viewHolder.fail.setBackgroundResource(R.drawable.button_unselected);
                viewHolder.na.setBackgroundResource(R.drawable.button_unselected);
            }

            // Example: an unanswered row with validationFail true gets the option error on the
            // pass button; a failed row with validationReasonFail true and validationFail false
            // gets the reason error instead.
            if(questions.get(position).validationFail)
                viewHolder.pass.setError("Please select an option.");
            else if(questions.get(position).validationReasonFail)
                viewHolder.reason.setError("Please provide a reason for failure.");

        } else if (holder instanceof ViewHolderHeader) {           // header view

            ViewHolderHeader viewHolder = (ViewHolderHeader)holder;

            viewHolder.title.setText(questions.get(position).getQuestion());
        }
    }

    /**
     * Maps an answer code to button styling: 0 highlights fail and shows the reason field, 1
     * highlights pass, 2 highlights N/A, and each clears the pass error; any other code leaves the
     * holder unchanged.
     */
    private void setAnswer(ViewHolder holder, int answer) {
        if(answer == 0) {
            holder.pass.setBackgroundResource(R.drawable.button_unselected);
            holder.fail.setBackgroundResource(R.drawable.button_danger);
            holder.na.setBackgroundResource(R.drawable.button_unselected);
            holder.pass.setError(null);
            holder.reason.setVisibility(View.VISIBLE);
        } else if(answer == 1) {
            holder.pass.setBackgroundResource(R.drawable.button_go);
            holder.fail.setBackgroundResource(R.drawable.button_unselected);
            holder.na.setBackgroundResource(R.drawable.button_unselected);
            holder.pass.setError(null);
            holder.reason.setVisibility(View.GONE);
        } else if(answer == 2) {
            holder.pass.setBackgroundResource(R.drawable.button_unselected);
            holder.fail.setBackgroundResource(R.drawable.button_unselected);
            holder.na.setBackgroundResource(R.drawable.button_na);
            holder.pass.setError(null);
            holder.reason.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {  //Returns the items + number of headers
        return questions.size();
    }

    /**
     * Rebinds one row, so changes made to its Item, such as validation flags, appear on screen.
     */
    public void refresh(int position)
    {
        notifyItemChanged(position);
    }

    public void setQuestions(List<Item> questions)
    {
        // Copied first, because the given list may be this adapter's own list from getItems().
        questions = new ArrayList<>(questions);
        this.questions.clear();
        this.questions.addAll(questions);
        // Rebinds all rows, since the whole list may have changed.
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's live list, not a copy; changes to it show on screen only after refresh
     * or setQuestions.
     */
    public List<Item> getItems() {
        return questions;
    }
}
