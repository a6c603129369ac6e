/*
 * Backs a RecyclerView of yes/no risk assessment questions grouped under header rows, and collects
 * the answers entered. Each Item is either a header holding only text or a question holding its
 * own answer entity, and getItemViewType picks the row layout from that flag. Pass and fail clicks
 * and typing in the reason box write straight into the Item at the holder's adapter position,
 * while onBindViewHolder redraws a row from that Item. Callers load rows with setQuestions, may
 * set an Item's validation flags and call refresh for that position, and read the results with
 * getAnswers.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation.Adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentAnswerEntity;
import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

public class DRSLocationRiskAssessmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows in display order; holders read and write it by adapter position, so it must stay in
     * step with what the RecyclerView shows.
     */
    private List<Item> questions = new ArrayList<>();
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than TYPE_ITEM gets the header layout, which matches getItemViewType
        // returning only the two constants.
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_vehicle_checklist_item, parent, false);
            return new ViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_vehicle_checklist_item_header, parent, false);
            return new ViewHolderHeader(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder _holder = (ViewHolder) holder;
            _holder.title.setText(questions.get(position).getQuestion());

            // Failed is a nullable Boolean used as three states: null for not yet answered, true
            // for No and false for Yes. Every branch sets both button backgrounds and the reason
            // visibility because holders are reused, so a row must not keep the look of the
            // question it showed before.
            if (questions.get(position).answer.Failed != null) {
                if (questions.get(position).answer.Failed) {
                    // Fail
                    _holder.pass.setBackgroundResource(R.drawable.button_unselected);
                    _holder.fail.setBackgroundResource(R.drawable.button_danger);
                    _holder.reason.setVisibility(View.VISIBLE);
                } else {
                    // Pass
                    _holder.pass.setBackgroundResource(R.drawable.button_go);
                    _holder.fail.setBackgroundResource(R.drawable.button_unselected);
                    _holder.reason.setVisibility(View.GONE);
                }
            } else {
                _holder.pass.setBackgroundResource(R.drawable.button_unselected);
                _holder.reason.setVisibility(View.GONE);
                _holder.fail.setBackgroundResource(R.drawable.button_unselected);
            }

            // The flags are checked in order and only the first one set is shown: a missing choice
            // puts the error on the Yes button, and only when that flag is clear can a missing
            // failure reason mark the reason box.
            if (questions.get(position).validationFail) {
                _holder.pass.setError("Please select an option.");
            } else if (questions.get(position).validationReasonFail) {
                _holder.reason.setError("Please provide a reason for failure.");
            } else {
                _holder.pass.setError(null);
            }
        } else if (holder instanceof ViewHolderHeader) {
            ViewHolderHeader _holder = (ViewHolderHeader) holder;
            _holder.title.setText(questions.get(position).getQuestion());
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (questions.get(position).isHeader) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    /**
     * Redraws one row, for example after the caller has changed that Item's validation flags.
     */
    public void refresh(int position) {
        this.notifyItemChanged(position);
    }

    /**
     * Copies the Item references into the adapter's own list, so later changes to the caller's
     * list do not show up here, while edits to the Items themselves do.
     */
    public void setQuestions(List<Item> items) {
        this.questions.clear();
        this.questions.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Returns the adapter's live list rather than a copy; changes made through it appear once the
     * affected rows are refreshed.
     */
    public List<Item> getItems() {
        return this.questions;
    }

    /**
     * Header rows carry no answer, so they are skipped; the rest come back in list order as the
     * same entities the rows edit. For rows [header, q1, q2] the result is [answer of q1, answer
     * of q2].
     */
    public List<RiskAssessmentAnswerEntity> getAnswers() {
        List<RiskAssessmentAnswerEntity> answers = new ArrayList<>();

        for (Item item : this.questions) {
            if (!item.isHeader) {
                answers.add(item.answer);
            }
        }

        return answers;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        EditText reason;

        Button pass;
        Button fail;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.checklist_item_title);
            reason = view.findViewById(R.id.checklist_item_reason);
            pass = view.findViewById(R.id.checklist_item_pass);
            fail = view.findViewById(R.id.checklist_item_fail);

            // The pass button reads Yes and the fail button No, so answering Yes stores Failed as
            // false.
            fail.setText("No");
            pass.setText("Yes");

            reason.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Saves the reason on every keystroke into the Item at this holder's current
                    // position, and clears any reason error as soon as the user types.
                    questions.get(getAdapterPosition()).answer.reason = s.toString();
                    ViewHolder.this.reason.setError(null);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            pass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder.this.pass.setBackgroundResource(R.drawable.button_go);
                    ViewHolder.this.fail.setBackgroundResource(R.drawable.button_unselected);

                    ViewHolder.this.pass.setError(null);
                    ViewHolder.this.reason.setVisibility(View.GONE);

                    // Choosing an answer clears both validation flags so a later rebind of this
                    // row shows no error.
                    questions.get(getAdapterPosition()).answer.Failed = false;
                    questions.get(getAdapterPosition()).validationFail = false;
                    questions.get(getAdapterPosition()).validationReasonFail = false;
                }
            });

            fail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder.this.fail.setBackgroundResource(R.drawable.button_danger);
                    ViewHolder.this.pass.setBackgroundResource(R.drawable.button_unselected);

                    ViewHolder.this.pass.setError(null);
                    ViewHolder.this.reason.setVisibility(View.VISIBLE);

                    // Failing reveals the reason box so a reason can be typed; the flags are
                    // cleared just as for Yes.
                    questions.get(getAdapterPosition()).answer.Failed = true;
                    questions.get(getAdapterPosition()).validationFail = false;
                    questions.get(getAdapterPosition()).validationReasonFail = false;
                }
            });
        }
    }

    public class ViewHolderHeader extends RecyclerView.ViewHolder {

        TextView title;

        public ViewHolderHeader(View view) {
            super(view);
            title = view.findViewById(R.id.checklist_item_title);
        }
    }

    /**
     * One row: a header built from a string, whose answer stays null, or a question built from an
     * answer entity.
     */
    public static class Item {

        /**
         * Read by onBindViewHolder to show "Please select an option." or "Please provide a reason
         * for failure."; set through the setters and cleared by either button click.
         */
        private boolean validationFail = false;
        private boolean validationReasonFail = false;

        private RiskAssessmentAnswerEntity answer;
        private String question;

        private boolean isHeader;

        /**
         * Starts a fresh answer entity holding only the source QuestionID, so no other answer data
         * from the passed entity is carried over; its question text is kept on this Item.
         */
        public Item(RiskAssessmentAnswerEntity question) {
            this.answer = new RiskAssessmentAnswerEntity();
            this.answer.QuestionID = question.QuestionID;
            this.question = question.question;
            this.isHeader = false;
        }

        public Item(String header) {
            this.question = header;
            this.isHeader = true;
        }

        public RiskAssessmentAnswerEntity getAnswer() {
            return answer;
        }

        public void setAnswer(RiskAssessmentAnswerEntity answer) {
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
}
