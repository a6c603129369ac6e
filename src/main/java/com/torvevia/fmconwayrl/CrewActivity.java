/*
 * Screen that lists staff through a CrewRecyclerViewAdapter. A search box filters the list as the
 * query changes and scrolls it back to the top. A floating button flips the flag all, reloads the
 * adapter with the new value and swaps its own icon and tint to match. onResume reloads with the
 * current flag, so the list is filled each time the screen becomes visible, including right after
 * onCreate.
 */
package com.torvevia.fmconwayrl;

import android.os.Bundle;
import android.view.View;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Today.CrewRecyclerViewAdapter;

public class CrewActivity extends BaseActivity {

    /**
     * Starts false; true after an odd number of button presses, when the button shows the clear
     * icon in red.
     */
    private boolean all = false;
    CrewRecyclerViewAdapter crewRecyclerViewAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crew);

        setupToolbar("Crew Members");

        // Built with the application context, not the activity.
        crewRecyclerViewAdapter = new CrewRecyclerViewAdapter(getApplicationContext());

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.crewRecyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(crewRecyclerViewAdapter);

        final SearchView crewSearch = (SearchView) findViewById(R.id.searchCrew);

        crewSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                crewRecyclerViewAdapter.filter(query);
                // After filtering, position 0 is the top of the new result, so the list jumps back
                // to its start.
                recyclerView.smoothScrollToPosition(0);

                return false;
            }
        });
        crewSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click anywhere on the collapsed search view expands it for typing.
                crewSearch.setIconified(false);
            }
        });

        FloatingActionButton addStaffButton = (FloatingActionButton) findViewById(R.id.addStaff);
        addStaffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // !all is the value all takes next, so the adapter loads the new mode before the
                // flag changes. On the first press, for example, refresh(true) runs and all
                // becomes true.
                crewRecyclerViewAdapter.refresh(!all);
                all = !all;

                if(all)
                {
                    ((FloatingActionButton) findViewById(R.id.addStaff)).setImageResource(R.drawable.baseline_clear_white_18dp);
                    ((FloatingActionButton) findViewById(R.id.addStaff)).setColorFilter(getResources().getColor(R.color.wj_red));
                }
                else
                {
                    ((FloatingActionButton) findViewById(R.id.addStaff)).setImageResource(R.drawable.baseline_add_black_24dp);
                    ((FloatingActionButton) findViewById(R.id.addStaff)).setColorFilter(getResources().getColor(R.color.wj_green));
                }
            }
        });
    }

    @Override
    protected  void onResume(){
        super.onResume();
        // Reloads from the database on every resume, in the mode the flag and button show.
        crewRecyclerViewAdapter.refresh(all);
    }

}
