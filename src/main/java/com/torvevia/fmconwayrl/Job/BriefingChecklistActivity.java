/*
 * Screen where a job's briefing checklist is filled in. It builds one blank answer per active
 * question, lets the adapter record each choice on those objects, then writes them all and opens
 * the job's detail screen. The job comes from the JobID intent extra. The same answer objects flow
 * from loadChecklists through the adapter to save.
 */
package com.torvevia.fmconwayrl.Job;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.R;

import java.util.ArrayList;
import java.util.List;

public class BriefingChecklistActivity extends BaseActivity {

    private int jobID;
    private BriefingChecklistAdapter adapter;
    private DatabaseManager _dbManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_briefing_checklist);

        // A missing extra gives 0, and the answers are then saved against job 0.
        jobID = getIntent().getIntExtra("JobID",0);

        _dbManager = TApplication.getDatabase(this);

        setupToolbar("Sub Contractors checks");

        adapter = new BriefingChecklistAdapter();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.checklist_items);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL,false));
        recyclerView.setAdapter(adapter);

        List<BriefingQuestionEntity> questions = BriefingQuestionEntity.get(_dbManager.getReadableDatabase());
        loadChecklists(questions);

        View save = findViewById(R.id.idSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    /**
     * Answers start with ID 0 and Failed null, so a question the user never taps is saved as null.
     */
    private void loadChecklists(List<BriefingQuestionEntity> questions){
        List<BriefingAnswerEntity> items = new ArrayList<BriefingAnswerEntity>();
        for (BriefingQuestionEntity question : questions) {
            BriefingAnswerEntity answer = new BriefingAnswerEntity();
            answer.JobID = jobID;
            answer.QuestionID = question.ID;
            answer.question = question.Title;
            items.add(answer);
        }
        adapter.setQuestions(items);
    }

    private void save(){
        SQLiteDatabase db = _dbManager.getWritableDatabase();
        // All rows go in one transaction. If any persist throws, setTransactionSuccessful is
        // skipped and endTransaction rolls every row back. The exception then leaves before the
        // detail screen opens.
        db.beginTransaction();
        try {
            for(BriefingAnswerEntity answer : adapter.getItems()) {
                answer.persist(db);
            }
            db.setTransactionSuccessful();
                Intent i = new Intent(this, JobDetailActivity.class);
                i.putExtra("JobID", jobID);
                startActivity(i);
                finish();
        } finally {
            db.endTransaction();
        }
    }
}
