package com.torvevia.fmconwayrl.Job;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.R;

/**
 * One job's briefing sheet and documents. A current job (noDRS false) also gets its DRS and
 * incident tabs while a day is open, since those belong to the open day.
 */
public class JobDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_detail);

        int jobID = getIntent().getIntExtra("JobID", 0);
        boolean noDRS = getIntent().getBooleanExtra("noDRS", false);

        setupToolbar("Job: " + jobID);

        SQLiteDatabase db = TApplication.getDatabase(this).getReadableDatabase();
        TodayEntity today = TodayEntity.getUncompleted(User.getAuthenticationToken(this).CrewID, db);

        ViewPager pager = findViewById(R.id.jobDetailPager);
        pager.setAdapter(new JobDetailFragmentAdapter(getSupportFragmentManager(), jobID, today == null ? 0 : today.ID, noDRS || today == null));

        ViewPager.LayoutParams params = (ViewPager.LayoutParams) findViewById(R.id.pts).getLayoutParams();
        params.isDecor = true;
    }
}
