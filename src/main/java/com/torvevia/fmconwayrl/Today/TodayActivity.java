/*
 * Screen for the crew's current shift, called "today": it shows whether an uncompleted shift
 * exists for the signed-in user's crew and lists that shift's crew members and vehicles. It also
 * offers actions to start the shift, add crew or vehicles, open job screens and end the day.
 * setupToday is the central routine: it re-reads the uncompleted shift on every resume and after
 * start and end actions, and switches between the not-started and started layouts. Ending the day
 * goes through EndOfDayActivity, whose result carries a checklist ID for each wagon; these are
 * saved together with the shift's completion in one transaction before a sync is scheduled.
 */
package com.torvevia.fmconwayrl.Today;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.torvevia.fmconwayrl.ActiveCrewAdapter;
import com.torvevia.fmconwayrl.ActiveVehicleAdapter;
import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.CrewActivity;
import com.torvevia.fmconwayrl.Database.Crew.CrewEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSWagonEntity;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayCrewEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.EndOfDayActivity;
import com.torvevia.fmconwayrl.ExtraVehicleActivity;
import com.torvevia.fmconwayrl.Job.DRSHistoryActivity;
import com.torvevia.fmconwayrl.Job.JobActivity;
import com.torvevia.fmconwayrl.Job.JobSyncActivity;
import com.torvevia.fmconwayrl.R;
import com.torvevia.fmconwayrl.Service.SyncScheduler;
import com.torvevia.fmconwayrl.VehicleChecklistROActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TodayActivity extends BaseActivity {
    /**
     * Request code passed to startActivityForResult in endOfDay and checked in onActivityResult.
     */
    private static final int _eod = 1;

    ListView _crewMembers, _extraVehicles;
    ActiveVehicleAdapter _vehicleAdapter;
    ActiveCrewAdapter _crewMembersAdapter;

    /**
     * The crew's uncompleted shift, or null when none exists; reassigned by setupToday and
     * createToday.
     */
    TodayEntity _today;

    DatabaseManager _dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today);
        setupToolbar("Today");

        _crewMembersAdapter = new ActiveCrewAdapter(this);
        _vehicleAdapter = new ActiveVehicleAdapter(this);

        _crewMembers = findViewById(R.id.crewMembers);
        _crewMembers.setAdapter(_crewMembersAdapter);

        _extraVehicles = findViewById(R.id.extraVehicles);
        _extraVehicles.setAdapter(_vehicleAdapter);
        // The clicked row view's id is passed as VehicleID; a row whose id is 0 opens nothing.
        _extraVehicles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                int id = view.getId();
                if (id != 0) {
                    Intent intent = new Intent(getApplicationContext(), VehicleChecklistROActivity.class);
                    intent.putExtra("VehicleID", id);
                    startActivity(intent);
                }
            }
        });

        // Set at the end of onCreate, before onResume first uses it.
        _dbManager = TApplication.getDatabase(this);
    }

    /**
     * Collects only the permissions not yet granted and asks for them in a single request with
     * code 1; nothing is asked when all are granted. Storage permissions are checked only up to
     * API 29.
     */
    private void checkPermissions() {
        List<String> requiredPermissions = new ArrayList<>();

        // Storage permissions are only requested up to Android 10 (API 29)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.CAMERA);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (!requiredPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, requiredPermissions.toArray(new String[0]), 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is filled before permissions are requested, so its content does not wait on
        // the user's answer.
        setupToday();
        checkPermissions();
    }

    /**
     * Refuses to start when the crew has no jobs, reuses an existing uncompleted shift, and
     * otherwise creates one stamped with the crew, the staff member and the current time. The
     * early return still runs finally, which ends the transaction without marking success, and it
     * skips setupToday.
     */
    public void createToday(){
        SQLiteDatabase wdb = _dbManager.getWritableDatabase();
        wdb.beginTransaction();

        try
        {
            if (!JobEntity.anyForCrew(User.getAuthenticationToken(this).CrewID, wdb))
            {
                Toast.makeText(this, "Cannot start shift while you have no jobs.", Toast.LENGTH_LONG).show();
                return;
            }

            _today = TodayEntity.getUncompleted(User.getAuthenticationToken(this).CrewID, wdb);
            if (_today == null){
                _today = new TodayEntity();
                _today.CrewID = User.getAuthenticationToken(this).CrewID;
                _today.StaffID = User.getAuthenticationToken(this).StaffID;
                _today.Today = new Date();
                _today.persist(wdb);
            }
            wdb.setTransactionSuccessful();
        }
        finally
        {
            wdb.endTransaction();
        }

        // Reloads the screen after the transaction has been committed.
        setupToday();
    }

    /**
     * Shows the not-started layout and empties both lists.
     */
    private void hideControls(){
        findViewById(R.id.today_add_crew).setVisibility(View.GONE);
        findViewById(R.id.today_add_extra_vehicles).setVisibility(View.GONE);
        findViewById(R.id.today_eod).setVisibility(View.GONE);

        findViewById(R.id.today_start_today).setVisibility(View.VISIBLE);
        TextView start = findViewById(R.id.today_start);
        start.setText("Not Started");
        List<TodayCrewEntity> todayCrews = new ArrayList<>();
        TodayCrewEntity todayCrewEntity = new TodayCrewEntity();
        todayCrewEntity.Crew = new CrewEntity();
        todayCrewEntity.Crew.Name = "No Crew Members Available";

        List<DRSWagonEntity> extraVehicles = new ArrayList<>();

        _crewMembersAdapter.refresh(todayCrews);

        _vehicleAdapter.refresh(extraVehicles);
    }

    private void showControls(){
        findViewById(R.id.today_add_crew).setVisibility(View.VISIBLE);
        findViewById(R.id.today_add_extra_vehicles).setVisibility(View.VISIBLE);
        findViewById(R.id.today_eod).setVisibility(View.VISIBLE);

        findViewById(R.id.today_start_today).setVisibility(View.GONE);
    }

    public void setupToday(){
        //Checks for a current uncompleted today
        SQLiteDatabase wdb = _dbManager.getWritableDatabase();
        // The writable handle is used, but setupToday only reads.
        _today = TodayEntity.getUncompleted(User.getAuthenticationToken(this).CrewID, wdb);

        if (_today == null){
            hideControls();
            return;
        }

        showControls();

        List<TodayCrewEntity> todayCrews = _today.getTodaysCrew(wdb);

        // Crew are sorted by surname, then forename, using case-sensitive comparison.
        Collections.sort(todayCrews, new Comparator<TodayCrewEntity>() {
            @Override
            public int compare(TodayCrewEntity o1, TodayCrewEntity o2) {
                int comparison = o1.Staff.Surname.compareTo(o2.Staff.Surname);

                if (comparison == 0) {
                    comparison = o1.Staff.Forename.compareTo(o2.Staff.Forename);
                }

                return comparison;
            }
        });

        List<DRSWagonEntity> extraVehicles = _today.getVehicles(wdb);

        // Vehicles are sorted by registration string.
        Collections.sort(extraVehicles, new Comparator<DRSWagonEntity>() {
            @Override
            public int compare(DRSWagonEntity o1, DRSWagonEntity o2) {
                return o1.Vehicle.Reg.compareTo(o2.Vehicle.Reg);
            }
        });

        // Shows day, short month name, year and 24-hour time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");

        TextView start = findViewById(R.id.today_start);
        start.setText(sdf.format(_today.Today));

        TextView crewMembers = findViewById(R.id.today_crew_member);
        // Counts go into the headers; for example three crew members give "Crew Members (3):".
        crewMembers.setText(String.format("Crew Members (%1$d):", todayCrews.size()));

        TextView extras = findViewById(R.id.today_extra_vehicles);
        extras.setText(String.format("Vehicles (%1$d):", extraVehicles.size()));

        findViewById(R.id.today_add_extra_vehicles).setVisibility(View.VISIBLE);

        findViewById(R.id.today_add_crew).setVisibility(View.VISIBLE);

        _vehicleAdapter.refresh(extraVehicles);

        _crewMembersAdapter.refresh(todayCrews);
    }

    public void addCrew(View view) {
        startActivity(new Intent(this, CrewActivity.class));
    }

    public void addExtraVehicles(View view){
        startActivity(new Intent(this, ExtraVehicleActivity.class));
    }

    public void goToJobs(View view) {
        Intent intent = new Intent(TodayActivity.this, JobActivity.class);
        startActivity(intent);
    }

    public void goToJobSync(View view) {
        startActivity(new Intent(TodayActivity.this, JobSyncActivity.class));
    }

    public void goToDRSHistory(View view) {
        startActivity(new Intent(TodayActivity.this, DRSHistoryActivity.class));
    }

    /**
     * Ending the day needs at least one vehicle and at least one crew member on the shift;
     * otherwise a dialog explains and nothing else happens.
     */
    public void endOfDay(View view) {
        SQLiteDatabase wdb = _dbManager.getWritableDatabase();
        if (_today.getVehicles(wdb).size() == 0){
            new AlertDialog.Builder(this)
                    .setTitle("End Of Day")
                    .setMessage("Please make sure you have a vehicle selected before continuing.")
                    .setNegativeButton("Cancel", null)
                    .show();
            return;
        }
        if (_today.getTodaysCrew(wdb).size() == 0){
            new AlertDialog.Builder(this)
                    .setTitle("End Of Day")
                    .setMessage("Please make sure you have at least one crew member selected before continuing.")
                    .setNegativeButton("Cancel", null)
                    .show();
            return;
        }

        Intent intent = new Intent(TodayActivity.this, EndOfDayActivity.class);
        startActivityForResult(intent, _eod);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to the end-of-day request is handled, so a cancelled end of day
        // leaves the shift open.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == _eod) {
                SQLiteDatabase wdb = _dbManager.getWritableDatabase();
                wdb.beginTransaction();
                boolean succeeded = false;

                try {
                    // Maps wagon ID to end checklist ID; each wagon is looked up for this shift
                    // and its end checklist is recorded.
                    HashMap<Integer, Integer> checklistsMap = (HashMap<Integer, Integer>)data.getSerializableExtra("EodChecklists");
                    for(int wagonID : checklistsMap.keySet()) {
                        DRSWagonEntity drsWagon = DRSWagonEntity.get(wagonID, _today.ID, wdb);
                        drsWagon.checklistEndID = checklistsMap.get(wagonID);
                        drsWagon.persist(wdb);
                    }

                    // Completion is in the same transaction as the checklist updates, so an
                    // exception rolls back both and only logs the error, leaving the shift
                    // uncompleted.
                    _today.complete(wdb);

                    wdb.setTransactionSuccessful();
                    succeeded = true;
                }
                catch (Exception ex){
                    TApplication.LogError(new Throwable("Error on successful end of day", ex), this);
                }
                finally
                {
                    wdb.endTransaction();
                }

                // Only sync when the end of day was saved
                if (succeeded) {
                    // Sync is scheduled only after the transaction was committed.
                    SyncScheduler.schedule(this, null);
                }

                // setupToday then re-reads from the database and shows whatever uncompleted shift
                // remains, or the not-started layout.
                _today = null;

                setupToday();
            }
        }
    }

    /**
     * Button handler for starting the shift.
     */
    public void startToday(View view) {
        createToday();
    }
}
