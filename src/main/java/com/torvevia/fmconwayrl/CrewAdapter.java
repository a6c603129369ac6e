/*
 * Lets a user choose which staff belong to the crew's uncompleted today record and edit their
 * break and work minutes. CrewLoader reads the database off the main thread and builds CrewMember
 * entries: today's members first, then by surname and forename. onPostExecute stores them in
 * _allCrewMembers and reapplies the last query, which rebuilds the visible _crewMembers. Both
 * lists hold the same CrewMember objects, so a change made through one shows in the other. A row's
 * switch calls toggle, which updates the today record in one transaction. A today member's minute
 * fields write each edit straight to its record.
 */
package com.torvevia.fmconwayrl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;
import com.torvevia.fmconwayrl.Database.Jobs.JobOverview;
import com.torvevia.fmconwayrl.Database.Jobs.JobStaffEntity;
import com.torvevia.fmconwayrl.Database.StaffEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayCrewEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CrewAdapter extends BaseAdapter {

    /**
     * The rows shown: the members of _allCrewMembers that match _currentFilter, in the same order.
     */
    List<CrewMember> _crewMembers;

    /**
     * Everything the last load returned; filter reads from here.
     */
    List<CrewMember> _allCrewMembers;

    Context _context;

    DatabaseManager _dbManager;

    /**
     * Stored upper-cased by filter, so each reload can apply the same search again; "" shows every
     * member.
     */
    String _currentFilter = "";

    public CrewAdapter(Context context) {
        this._context = context;
        _dbManager = TApplication.getDatabase(context);
        _allCrewMembers = new ArrayList<>();
        _crewMembers = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return _crewMembers.size();
    }

    @Override
    public Object getItem(int position) {
        return _crewMembers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows report id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final CrewMember member = _crewMembers.get(position);

        ViewHolder vh;

        if (view == null) {

            LayoutInflater inflater = LayoutInflater.from(_context);
            view = inflater.inflate(R.layout.activity_crew_member_config_row, parent, false);
            vh = new ViewHolder();
            vh.Name = (TextView) view.findViewById(R.id.crew_member_name);
            vh.WorkMins = (EditText) view.findViewById(R.id.idWorkMins);
            vh.BreakMins = (EditText) view.findViewById(R.id.idBreakMins);
            vh.Crew = (TextView) view.findViewById(R.id.crew_name);
            vh.TodaySwitch = (SwitchCompat) view.findViewById(R.id.addCrewMember);

            // The field is replaced each time a row is inflated. Each instance reads the position
            // from the switch's tag, so any of them toggles the right member.
            mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The tag is the row's index in _crewMembers, set again on every bind.
                    int position = (int) buttonView.getTag();
                    toggle(position);
                }
            };

            vh.TodaySwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
            view.setTag(vh);

        } else {
            vh = (ViewHolder) view.getTag();
        }

        // Detached while the stored state is applied, so setChecked on a reused row does not call
        // toggle and change the database.
        vh.TodaySwitch.setOnCheckedChangeListener(null);

        vh.TodaySwitch.setChecked(member.IsToday);

        vh.TodaySwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);

        vh.TodaySwitch.setTag(position);

        vh.Crew.setText(member.Staff.getCrewCommaDel());

        vh.Name.setText(member.Staff.Forename + " " + member.Staff.Surname);

        // Only today members get editable minutes.
        if (member.IsToday) {
            vh.BreakMins.setVisibility(view.VISIBLE);
            vh.WorkMins.setVisibility(view.VISIBLE);

            // The watchers of the member this row showed before are removed first, so setting
            // this member's minutes writes nothing.
            vh.BreakMins.removeTextChangedListener(vh.BreakWatcher);
            vh.WorkMins.removeTextChangedListener(vh.WorkWatcher);

            vh.BreakMins.setText(String.valueOf(member.breakMins));
            vh.WorkMins.setText(String.valueOf(member.workMins));

            // Attached after setText, so showing the stored values writes nothing. Each edit loads
            // the member's record by todayID and staff ID and saves the parsed number. Empty text
            // is skipped, so clearing the field keeps the last saved value, and nothing is written
            // when no record is found. The watcher captures this row's member, which is why it is
            // replaced on every bind.
            vh.BreakMins.addTextChangedListener(vh.BreakWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // database interaction
                    final SQLiteDatabase db = _dbManager.getWritableDatabase();
                    TodayCrewEntity tCrew = TodayCrewEntity.get(member.todayID, member.Staff.ID, db);
                    if (tCrew != null && s.length() > 0) {
                        tCrew.BreakMins = Integer.valueOf(s.toString());
                        tCrew.persist(db);
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Same as the break watcher, for work minutes.
            vh.WorkMins.addTextChangedListener(vh.WorkWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // database interaction
                    final SQLiteDatabase db = _dbManager.getWritableDatabase();
                    TodayCrewEntity tCrew = TodayCrewEntity.get(member.todayID, member.Staff.ID, db);
                    if (tCrew != null && s.length() > 0) {
                        tCrew.WorkMins = Integer.valueOf(s.toString());
                        tCrew.persist(db);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else {
            // INVISIBLE hides the fields but keeps their space in the row. Removing the watchers
            // stops a reused row from writing minutes for a member who is not in today's record.
            vh.BreakMins.setVisibility(view.INVISIBLE);
            vh.WorkMins.setVisibility(view.INVISIBLE);
            vh.BreakMins.removeTextChangedListener(vh.BreakWatcher);
            vh.WorkMins.removeTextChangedListener(vh.WorkWatcher);
        }
        return view;
    }

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

    /**
     * position indexes the filtered _crewMembers. The method looks up the signed-in crew's
     * uncompleted today record and removes the staff member if already in it, otherwise adds them.
     * The check and the write share one transaction; if any step throws before
     * setTransactionSuccessful, endTransaction rolls the write back.
     */
    public void toggle(int position) {

        final SQLiteDatabase db = _dbManager.getWritableDatabase();
        db.beginTransaction();
        try {
            CrewMember member = _crewMembers.get(position);
            TodayEntity todayEntity = TodayEntity.getUncompleted(User.getAuthenticationToken(_context).CrewID, db);
            if (TodayCrewEntity.exists(todayEntity.ID, member.Staff.ID, db)) {
                TodayCrewEntity.removeStaffFromToday(todayEntity.ID, member.Staff.ID, db);
                member.IsToday = false;
            } else {
                TodayCrewEntity tCrew = new TodayCrewEntity();
                tCrew.TodayID = todayEntity.ID;
                tCrew.StaffID = member.Staff.ID;
                tCrew.persist(db);
                member.IsToday = true;
                member.todayID = todayEntity.ID;
                // A new entry starts with no minutes, not those the load left from another entry.
                member.breakMins = 0;
                member.workMins = 0;
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        // A toggled member moves between the today group and the rest, so both lists are re-sorted
        // before the redraw.
        sort();
        notifyDataSetChanged();
    }

    private void sort() {

        // Today members come before the rest, then order is by surname and then forename, using
        // case-sensitive compareTo. For example, a today member Smith sorts before a non-today
        // Adams, and among non-today members Adams precedes Smith.
        Collections.sort(_allCrewMembers, new Comparator<CrewMember>() {
            @Override
            public int compare(CrewMember s1, CrewMember s2) {

                int result = 0;

                if (s1.IsToday && !s2.IsToday)
                    result = -1;

                else if (!s1.IsToday && s2.IsToday)
                    result = 1;

                if (result == 0)
                    result = s1.Staff.Surname.compareTo(s2.Staff.Surname);

                if (result == 0)
                    result = s1.Staff.Forename.compareTo(s2.Staff.Forename);

                return result;
            }
        });

        // Sorting the shown list as well keeps it in step with _allCrewMembers without filtering
        // again.
        Collections.sort(_crewMembers, new Comparator<CrewMember>() {
            @Override
            public int compare(CrewMember s1, CrewMember s2) {

                int result = 0;

                if (s1.IsToday && !s2.IsToday)
                    result = -1;

                else if (!s1.IsToday && s2.IsToday)
                    result = 1;

                if (result == 0)
                    result = s1.Staff.Surname.compareTo(s2.Staff.Surname);

                if (result == 0)
                    result = s1.Staff.Forename.compareTo(s2.Staff.Forename);

                return result;
            }
        });
    }

    public void filter(String query) {
        _crewMembers.clear();

        // For example, "smi" becomes "SMI" and matches any member whose crews, forename or surname
        // contains it in any case.
        query = query.toUpperCase();
        _currentFilter = query;

        // An empty query copies every loaded member back in.
        if (query.length() == 0) {
            _crewMembers.addAll(_allCrewMembers);
        } else {

            for (CrewMember staff : _allCrewMembers) {
                if (staff.Staff.getCrewCommaDel().toUpperCase().contains(query) ||
                        staff.Staff.Forename.toUpperCase().contains(query) ||
                        staff.Staff.Surname.toUpperCase().contains(query)) {

                    _crewMembers.add(staff);
                }
            }
        }

        notifyDataSetChanged();
    }

    public class ViewHolder {
        public TextView Name;
        public EditText BreakMins;
        public EditText WorkMins;
        public TextView Crew;
        public SwitchCompat TodaySwitch;
        public TextWatcher BreakWatcher;
        public TextWatcher WorkWatcher;
    }

    public void refresh() {
        // Same as refresh(false).
        new CrewLoader(false).execute();
    }

    public void refresh(boolean showAll) {
        new CrewLoader(showAll).execute();
    }

    public class CrewLoader extends AsyncTask<Void, Void, List<CrewMember>> {

        private boolean all;
        /**
         * Opened in the constructor, on the thread that creates the task; doInBackground and both
         * helpers read through it.
         */
        SQLiteDatabase rdb;

        public CrewLoader(boolean all) {
            this.all = all;
            rdb = _dbManager.getReadableDatabase();
        }

        /**
         * Queries the today record and its crew again on every call, once per staff member in the
         * all mode.
         */
        private boolean isStaffIncludedToday(int staffId) {
            int crewId = User.getAuthenticationToken(_context).CrewID;
            TodayEntity today = TodayEntity.getUncompleted(crewId, rdb);
            Collection<TodayCrewEntity> todayCrews = TodayCrewEntity.get(today.ID, rdb);
            for (TodayCrewEntity crew : todayCrews) {
                if (crew.StaffID == staffId) return true;
            }
            return false;
        }

        /**
         * Reports whether staffId is among the staff of any job returned for the crew, passing
         * that same id as the query's third argument.
         */
        private boolean isStaffIncludedJob(int staffId) {
            int crewId = User.getAuthenticationToken(_context).CrewID;
            Collection<JobOverview> jobOverviews = JobEntity.getJobOverviewsForToday(crewId, rdb, staffId);
            for (JobOverview jobOverview : jobOverviews) {
                Collection<Integer> jobStaff = JobStaffEntity.getAll(jobOverview.JobNo, rdb);
                for (Integer staff : jobStaff) {
                    // staff is unboxed for ==, so values are compared, not references.
                    if (staff == staffId) return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(List<CrewMember> crewMembers) {

            // Runs on the main thread, so the lists are only replaced there.
            _allCrewMembers.clear();
            _crewMembers.clear();

            _allCrewMembers.addAll(crewMembers);
            _crewMembers.addAll(crewMembers);
            // filter clears _crewMembers, rebuilds it from _allCrewMembers under the last query
            // and notifies the list itself.
            filter(_currentFilter);
            notifyDataSetChanged();
        }

        @Override
        protected List<CrewMember> doInBackground(Void... params) {

            int staffId = User.getAuthenticationToken(_context).StaffID;

            List<CrewMember> staff = new ArrayList<>();
            int crewId = User.getAuthenticationToken(_context).CrewID;
            TodayEntity todayEntity = TodayEntity.getUncompleted(crewId, rdb);
            Collection<TodayCrewEntity> todayCrew = TodayCrewEntity.get(todayEntity.ID, rdb);

            // When true, lists every staff member with crews who is in neither today's record nor
            // any of today's jobs, all unselected. When false, lists job staff plus today's
            // members.
            if (all) {
                for (StaffEntity staffEntity : StaffEntity.getWithCrews(rdb)) {

                    if (!(isStaffIncludedToday(staffEntity.ID) || isStaffIncludedJob(staffEntity.ID))) {
                        CrewMember member = new CrewMember();
                        member.Staff = staffEntity;
                        member.IsToday = false;
                        staff.add(member);
                    }
                }
            } else {

                // Staff of the jobs returned for this crew and signed-in staff member; a person on
                // several jobs appears once.
                Collection<JobOverview> jobOverviews = JobEntity.getJobOverviewsForToday(User.getAuthenticationToken(_context).CrewID, rdb, staffId);

                for (JobOverview jobOverview : jobOverviews) {

                    Collection<Integer> jobStaff = JobStaffEntity.getAll(jobOverview.JobNo, rdb);

                    for (Integer jobStaffId : jobStaff) {

                        CrewMember member = new CrewMember();
                        member.Staff = StaffEntity.get(jobStaffId, rdb);

                        // Each pass copies the minutes of one today entry and the loop stops at
                        // this person's own entry. When there is none, IsToday ends false and the
                        // minutes come from the last entry; with no entries at all, every field
                        // stays at its default.
                        for (TodayCrewEntity tStaff : todayCrew) {
                            member.IsToday = jobStaffId == tStaff.StaffID;
                            member.breakMins = tStaff.BreakMins;
                            member.workMins = tStaff.WorkMins;
                            member.todayID = todayEntity.ID;
                            if (member.IsToday)
                                break;
                        }

                        // Skips anyone already added from an earlier job, matched by Staff.ID.
                        if (!listContains(staff, member))
                            staff.add(member);
                    }
                }

                // Adds today members who are on none of the crew's jobs, so a selected person
                // without a job still appears.
                for (TodayCrewEntity tStaff : todayCrew) {

                    if (!isStaffIncludedJob(tStaff.StaffID))
                    {
                    CrewMember member = new CrewMember();
                    member.Staff = tStaff.Staff;
                    member.IsToday = true;
                    member.breakMins = tStaff.BreakMins;
                    member.workMins = tStaff.WorkMins;
                    member.todayID = todayEntity.ID;
                    staff.add(member);
                }
                }
            }

            // The same order that sort applies later.
            Collections.sort(staff, new Comparator<CrewMember>() {
                @Override
                public int compare(CrewMember s1, CrewMember s2) {

                    int result = 0;

                    if (s1.IsToday && !s2.IsToday)
                        result = -1;

                    else if (!s1.IsToday && s2.IsToday)
                        result = 1;

                    if (result == 0)
                        result = s1.Staff.Surname.compareTo(s2.Staff.Surname);

                    if (result == 0)
                        result = s1.Staff.Forename.compareTo(s2.Staff.Forename);

                    return result;
                }
            });

            return staff;
        }
    }

    /**
     * Matches by Staff.ID, not by object, so separately built entries for one person count as
     * equal.
     */
    public boolean listContains(List<CrewMember> crewMembers, CrewMember staffMember) {

        for (CrewMember member : crewMembers) {
            if (member.Staff.ID == staffMember.Staff.ID)
                return true;
        }

        return false;
    }


    public class CrewMember {

        public StaffEntity Staff;
        /**
         * Whether the member is in today's record; it drives the switch, the minute fields and the
         * sort order.
         */
        public boolean IsToday;
        /**
         * ID of the today record whose minutes the text fields edit. The default load path sets
         * it, and toggle when it adds the member.
         */
        public int todayID;

        /**
         * Minutes shown when the row is bound. The watchers write edits to the database, not back
         * to these fields.
         */
        public int breakMins;
        public int workMins;
    }

}
