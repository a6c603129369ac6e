/*
 * Lists crew members as rows, each with a switch that adds or removes that person from the crew's
 * uncompleted "today" record and work and break time pickers that store minutes on that record. A
 * CrewLoader background task reads the database, builds and sorts the list, then on the UI thread
 * fills both the full list and the visible list and reapplies the last filter text. Row events
 * write straight to the database through the shared DatabaseManager and then update the matching
 * CrewMember. Row positions index the visible, filtered list, and the same CrewMember objects sit
 * in both lists, so a change made through a row shows in both.
 */
package com.torvevia.fmconwayrl.Today;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;
import com.torvevia.fmconwayrl.Database.Jobs.JobOverview;
import com.torvevia.fmconwayrl.Database.Jobs.JobStaffEntity;
import com.torvevia.fmconwayrl.Database.StaffEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayCrewEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.R;
import com.torvevia.fmconwayrl.View.CustomDatePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CrewRecyclerViewAdapter extends RecyclerView.Adapter<CrewRecyclerViewAdapter.ViewHolder> {

    Context _context;
    DatabaseManager _dbManager;

    /**
     * Holds the last loaded result, which filter draws from; _crewMembers below is the subset
     * currently shown and is what every row position refers to.
     */
    List<CrewMember> _allCrewMembers;
    List<CrewMember> _crewMembers;

    /**
     * Stores the upper-cased search text so each reload can reapply it; an empty value means no
     * filtering.
     */
    String _currentFilter = "";

    public CrewRecyclerViewAdapter(Context context) {
        _context = context;
        _dbManager = TApplication.getDatabase(_context);
        _allCrewMembers = new ArrayList<>();
        _crewMembers = new ArrayList<>();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView Name;
        public CustomDatePicker WorkMins, BreakMins;
        public TextView Crew;
        public SwitchCompat TodaySwitch;

        public ViewHolder(View v) {
            super(v);
            Name = v.findViewById(R.id.crew_member_name);
            WorkMins = v.findViewById(R.id.idWorkMins);
            BreakMins = v.findViewById(R.id.idBreakMins);
            Crew = v.findViewById(R.id.crew_name);
            TodaySwitch = v.findViewById(R.id.addCrewMember);

            // Both picker layouts are hidden when the row is created, but their change listeners
            // below are still attached.
            LinearLayout workMinsLayout = v.findViewById(R.id.idWorkMinsLayout);
            workMinsLayout.setVisibility(View.GONE);

            LinearLayout breakMinsLayout = v.findViewById(R.id.idBreakMinsLayout);
            breakMinsLayout.setVisibility(View.GONE);

            // Converts the chosen time of day to minutes, saves it on the member's TodayCrewEntity
            // row and mirrors it on the CrewMember; nothing is saved when the date is null or no
            // row exists for that today and staff pair.
            BreakMins.setOnDateChange(new CustomDatePicker.OnDateChange() {
                @Override
                public void OnDateChange(Date date) {
                    if (date != null) {
                        SQLiteDatabase wdb = _dbManager.getWritableDatabase();

                        // getAdapterPosition is read when the callback fires, so it indexes the
                        // visible list as it is at that moment.
                        TodayCrewEntity todayCrew = TodayCrewEntity.get(_crewMembers.get(getAdapterPosition()).todayID, _crewMembers.get(getAdapterPosition()).Staff.ID, wdb);

                        if (todayCrew != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);

                            // Only hours and minutes count, for example a picked time of 01:30
                            // gives 1 * 60 + 30 = 90.
                            int mins = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);

                            todayCrew.BreakMins = mins;

                            todayCrew.persist(wdb);

                            _crewMembers.get(getAdapterPosition()).breakMins = todayCrew.BreakMins;
                        }
                    }
                }
            });

            // Same conversion and save as the break picker, written to WorkMins instead.
            WorkMins.setOnDateChange(new CustomDatePicker.OnDateChange() {
                @Override
                public void OnDateChange(Date date) {
                    if (date != null) {
                        SQLiteDatabase wdb = _dbManager.getWritableDatabase();

                        TodayCrewEntity todayCrew = TodayCrewEntity.get(_crewMembers.get(getAdapterPosition()).todayID, _crewMembers.get(getAdapterPosition()).Staff.ID, wdb);

                        if (todayCrew != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);

                            int mins = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);

                            todayCrew.WorkMins = mins;

                            todayCrew.persist(wdb);

                            _crewMembers.get(getAdapterPosition()).workMins = todayCrew.WorkMins;
                        }
                    }
                }
            });
        }
    }

    /**
     * Reverses the pickers' conversion, for example 90 gives hour 1 and minute 30 on the current
     * date; seconds and milliseconds keep their current values.
     */
    public Calendar getCalendarFrom(int mins) {
        int hours = mins / 60;
        int minutes = mins % 60;

        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);

        return cal;
    }

    @Override
    public CrewRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_crew_member_config_row, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        //This is required to avoid unintentional onCheckedChanged calls
        holder.TodaySwitch.setOnCheckedChangeListener(null);

        // The listener was cleared above, so setting the state of a recycled row does not fire
        // toggle.
        holder.TodaySwitch.setChecked(_crewMembers.get(position).IsToday);

        holder.TodaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uses the position captured when this row was bound.
                toggle(position);
            }
        });

        holder.Crew.setText(_crewMembers.get(position).Staff.getCrewCommaDel());
        holder.Name.setText(_crewMembers.get(position).Staff.Forename + " " + _crewMembers.get(position).Staff.Surname);

        // Pickers are editable only for members who are on today.
        holder.WorkMins.setActive(_crewMembers.get(position).IsToday);
        holder.BreakMins.setActive(_crewMembers.get(position).IsToday);

        if (_crewMembers.get(position).IsToday) {
            // A stored value of 0 counts as unset and leaves the picker's date untouched.
            if (_crewMembers.get(position).breakMins > 0) {
                holder.BreakMins.setDate(getCalendarFrom(_crewMembers.get(position).breakMins).getTime());
            }
            if (_crewMembers.get(position).workMins > 0) {
                holder.WorkMins.setDate(getCalendarFrom(_crewMembers.get(position).workMins).getTime());
            }
        } else {
            // Clears both pickers so a recycled row does not show another member's times.
            holder.BreakMins.setDate(null);
            holder.WorkMins.setDate(null);
        }
    }

    @Override
    public int getItemCount() {
        return _crewMembers.size();
    }

    /**
     * Looks up the crew's uncompleted today and flips this member's membership in one transaction:
     * an existing row is removed, otherwise a new row is inserted. If anything throws,
     * setTransactionSuccessful is skipped and endTransaction in finally rolls the change back.
     */
    public void toggle(int position) {
        SQLiteDatabase wdb = _dbManager.getWritableDatabase();
        wdb.beginTransaction();

        try {
            CrewMember crewMember = _crewMembers.get(position);

            TodayEntity today = TodayEntity.getUncompleted(User.getAuthenticationToken(_context).CrewID, wdb);

            //If it exists in today crew remove it, and update the UI
            if (TodayCrewEntity.exists(today.ID, crewMember.Staff.ID, wdb)) {
                TodayCrewEntity.removeStaffFromToday(today.ID, crewMember.Staff.ID, wdb);
                crewMember.IsToday = false;
            }
            //Else create a new TodayCrewEntity and update the UI
            else {
                TodayCrewEntity todayCrewEntity = new TodayCrewEntity();
                todayCrewEntity.TodayID = today.ID;
                todayCrewEntity.StaffID = crewMember.Staff.ID;
                todayCrewEntity.persist(wdb);

                crewMember.IsToday = true;
                crewMember.todayID = today.ID;

                // A newly added member starts at 0 minutes, so the next bind leaves both pickers
                // unset.
                crewMember.breakMins = 0;
                crewMember.workMins = 0;
            }

            wdb.setTransactionSuccessful();
        } finally {
            wdb.endTransaction();
        }

        // The list is not re-sorted here, so the member keeps its place until the next refresh.
        notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match on the crew names, forename or surname; for example "smi"
     * becomes "SMI" and matches a surname "Smith". Empty text restores the full list.
     */
    public void filter(String text){
        _crewMembers.clear();
        text = text.toUpperCase();
        _currentFilter = text;
        if(text.length()==0){
            _crewMembers.addAll(_allCrewMembers);
        }
        else {
            for(CrewMember crewMember:_allCrewMembers){
                if (crewMember.Staff.getCrewCommaDel().toUpperCase().contains(text) || crewMember.Staff.Forename.toUpperCase().contains(text) || crewMember.Staff.Surname.toUpperCase().contains(text)){
                    _crewMembers.add(crewMember);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The no-argument form loads staff on today's jobs or on today; refresh(true) loads staff with
     * crews who are on neither. Each call starts a new AsyncTask.
     */
    public void refresh() { new CrewLoader(false).execute(); }
    public void refresh(boolean all) { new CrewLoader(all).execute(); }

    /**
     * Matches by staff ID only, so a person on several jobs is added once.
     */
    public boolean listContains(List<CrewMember> list, CrewMember crewMember) {
        for(CrewMember cm : list) {
            if (cm.Staff.ID == crewMember.Staff.ID) {
                return true;
            }
        }
        return false;
    }

    /**
     * The database handle is taken in the constructor on the calling thread; all queries run in
     * doInBackground.
     */
    public class CrewLoader extends AsyncTask<Void, Void, List<CrewMember>> {
        SQLiteDatabase rdb;
        private boolean all;

        public CrewLoader(boolean all) {
            this.all = all;
            rdb = _dbManager.getReadableDatabase();
        }

        /**
         * Re-queries today and its crew on every call, so the cost of all mode grows with the
         * number of staff.
         */
        private boolean isStaffIncludedToday(int staffID) {
            TodayEntity today = TodayEntity.getUncompleted(User.getAuthenticationToken(_context).CrewID, rdb);
            List<TodayCrewEntity> todayCrews = TodayCrewEntity.get(today.ID, rdb);
            for (TodayCrewEntity todayCrew : todayCrews) {
                if (todayCrew.StaffID == staffID) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Passes the staff ID to the jobs query, then scans each returned job's staff IDs for a
         * match.
         */
        private boolean isStaffIncludedJob(int staffID) {
            List<JobOverview> jobs = JobEntity.getJobOverviewsForToday(User.getAuthenticationToken(_context).CrewID, rdb, staffID);
            for(JobOverview job : jobs) {
                List<Integer> staffIDs = JobStaffEntity.getAll(job.JobNo, rdb);
                for (int id : staffIDs) {
                    if (id == staffID) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected List<CrewMember> doInBackground(Void... voids) {
            int selfStaffID = User.getAuthenticationToken(_context).StaffID;
            List<CrewMember> crewMembers = new ArrayList<>();

            TodayEntity today = TodayEntity.getUncompleted(User.getAuthenticationToken(_context).CrewID, rdb);
            List<TodayCrewEntity> todayCrews = TodayCrewEntity.get(today.ID, rdb);

            // All mode lists only people who can still be added: anyone already on today or on a
            // job is skipped.
            if(all) {
                //Add everybody to the list who is not on today or on a job
                List<StaffEntity> staffs = StaffEntity.getWithCrews(rdb);

                for (StaffEntity staff : staffs) {
                    // filter out people on today and people on jobs
                    if(isStaffIncludedToday(staff.ID) || isStaffIncludedJob(staff.ID))
                        continue;

                    CrewMember crewMember = new CrewMember();
                    crewMember.Staff = staff;
                    crewMember.IsToday = false;

                    crewMembers.add(crewMember);
                }

            } else {
                //Add everybody to the list who is on a job
                List<JobOverview> jobs = JobEntity.getJobOverviewsForToday(User.getAuthenticationToken(_context).CrewID, rdb, selfStaffID);

                // Builds one CrewMember for each staff ID on each of today's jobs; IDs with no
                // StaffEntity are skipped.
                for (JobOverview job : jobs) {
                    List<Integer> staffIDs = JobStaffEntity.getAll(job.JobNo, rdb);
                    for (int id : staffIDs) {
                        CrewMember crewMember = new CrewMember();
                        crewMember.Staff = StaffEntity.get(id, rdb);

                        if (crewMember.Staff == null) {
                            continue;
                        }

                        // Stops at the first today row with this staff ID, leaving IsToday true
                        // and that row's minutes on the member.
                        for (TodayCrewEntity todayCrew : todayCrews) {
                            crewMember.IsToday = id == todayCrew.StaffID;
                            crewMember.breakMins = todayCrew.BreakMins;
                            crewMember.workMins = todayCrew.WorkMins;
                            crewMember.todayID = today.ID;
                            if (crewMember.IsToday == true) {
                                break;
                            }
                        }

                        // A person on several jobs is kept only once, and the first occurrence
                        // wins.
                        if (!listContains(crewMembers, crewMember))
                            crewMembers.add(crewMember);
                    }
                }

                //Add every remaining member of today to the list
                for (TodayCrewEntity todayCrew : todayCrews) {
                    // Adds today members who are on no job; those on a job were already handled by
                    // the loop above.
                    if (isStaffIncludedJob(todayCrew.StaffID))
                        continue;
                    CrewMember crewMember = new CrewMember();
                    crewMember.Staff = todayCrew.Staff;
                    crewMember.IsToday = true;
                    crewMember.breakMins = todayCrew.BreakMins;
                    crewMember.workMins = todayCrew.WorkMins;
                    crewMember.todayID = today.ID;

                    crewMembers.add(crewMember);
                }
            }

            // Today members come first, then the order is by surname and then forename using
            // case-sensitive String.compareTo; for example a today member "Brown" sorts before a
            // non-today member "Adams".
            Collections.sort(crewMembers, new Comparator<CrewMember>() {
                @Override
                public int compare(CrewMember o1, CrewMember o2) {
                    int comparison = 0;

                    //What we need to do here is sort by IsToday then by alpha asc
                    if(o1.IsToday && !o2.IsToday) {
                        comparison = -1;
                    }
                    else if(!o1.IsToday && o2.IsToday) {
                        comparison = 1;
                    }

                    //If both or neither are today sort alphabetically
                    if (comparison == 0) {
                        comparison = o1.Staff.Surname.compareTo(o2.Staff.Surname);
                    }

                    //If the surnames match sort by forename
                    if (comparison == 0) {
                        comparison = o1.Staff.Forename.compareTo(o2.Staff.Forename);
                    }

                    return comparison;
                }
            });

            return crewMembers;
        }

        @Override
        protected void onPostExecute(List<CrewMember> crews) {
            // Runs on the UI thread and replaces both lists. filter then rebuilds the visible list
            // from _currentFilter, so a search typed before the reload still applies.
            _allCrewMembers.clear();
            _crewMembers.clear();

            _allCrewMembers.addAll(crews);
            _crewMembers.addAll(crews);

            filter(_currentFilter);
            notifyDataSetChanged();
        }
    }

    /**
     * Row model for one staff member. todayID, breakMins and workMins are only set for today
     * members, and they stay 0 for rows loaded in all mode.
     */
    public class CrewMember {
        public StaffEntity Staff;
        public boolean IsToday;
        public int breakMins;
        public int workMins;
        public int todayID;
    }
}
