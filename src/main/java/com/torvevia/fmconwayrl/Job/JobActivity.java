package com.torvevia.fmconwayrl.Job;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.R;

/**
 * Today's jobs and future jobs, one tab each.
 */
public class JobActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job);

        setupToolbar("Jobs");

        ViewPager pager = findViewById(R.id.jobPager);
        pager.setAdapter(new JobViewPager(getSupportFragmentManager()));

        // Marking the tab strip as decor keeps it fixed while pages scroll.
        ViewPager.LayoutParams params = (ViewPager.LayoutParams) findViewById(R.id.pts).getLayoutParams();
        params.isDecor = true;
    }
}
