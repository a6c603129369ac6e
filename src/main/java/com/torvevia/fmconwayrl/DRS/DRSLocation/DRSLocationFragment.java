/*
 * Edits a single DRS location record and, for a new one, creates it together with its parent DRS
 * and a risk assessment. onCreate reads the IDs from the arguments, onCreateView builds the
 * spinners from lookup tables, and each onResume runs load, which fills the form from the stored
 * row or prepares a blank entity and starts GPS updates. The shared _location entity is what
 * spinner listeners, the save paths, onPause and the disclaimer results all read and write. A new
 * location is written only through save with a risk assessment, either filled in on another screen
 * or copied from the DRS's first location. Ending, deleting and back navigation go through
 * confirmation dialogs before anything is written.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Core.Utils;
import com.torvevia.fmconwayrl.Database.DRS.DRSEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationItemEntity;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;
import com.torvevia.fmconwayrl.Database.Lookups.DisclaimerEntity;
import com.torvevia.fmconwayrl.Database.Lookups.LocationStatusEntity;
import com.torvevia.fmconwayrl.Database.Lookups.SurfaceConditionEntity;
import com.torvevia.fmconwayrl.Database.Lookups.SurfacePreparationEntity;
import com.torvevia.fmconwayrl.Database.Lookups.SurfaceTypeEntity;
import com.torvevia.fmconwayrl.Database.Lookups.TrafficManagementEntity;
import com.torvevia.fmconwayrl.Database.Lookups.WeatherEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentAnswerEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentSignatureEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.Job.JobActivity;
import com.torvevia.fmconwayrl.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Screen that edits one location of a DRS, including risk assessment, disclaimer signatures,
 * timings, temperatures and test records; the hosting activity routes back presses here.
 */
public class DRSLocationFragment extends Fragment implements DRSLocationActivity.FragmentBackPressSupport {

    /**
     * Read into _location only when a new location is first created in save; for an existing row
     * load sets it from the stored flag.
     */
    CheckBox ballotini;
    /**
     * Source of every readable and writable database handle used by this fragment; set once in
     * onCreate.
     */
    DatabaseManager _dbManager;
    /**
     * Values from the fragment arguments, defaulting to 0. _locationID 0 means a new location,
     * _drsID 0 means save must first insert a DRS row, and _drsType picks the validation branch
     * (1, 2 and 4, or 3).
     */
    int _locationID, _jobID, _drsID, _drsType;
    /**
     * Entity being edited; it stays null until load runs, and every spinner listener returns early
     * while it is null.
     */
    DRSLocationEntity _location;
    /**
     * Lookup lists loaded in onCreateView. Status positions map one to one onto _statuses; the
     * three lists below sit one position lower in their spinners because a "None" entry is put
     * first.
     */
    List<LocationStatusEntity> _statuses;
    List<SurfaceTypeEntity> _surfaces;
    List<WeatherEntity> _weather;
    List<SurfaceConditionEntity> _conditions;
    List<SurfacePreparationEntity> _preparations;
    List<TrafficManagementEntity> _tms;
    /**
     * Cursor adapters whose row views carry the lookup row ID as their view ID, so listeners can
     * read the selected ID from v.getId().
     */
    CursorAdapter _surfaceAd;
    CursorAdapter _weatherAd;
    /**
     * Assigned in load for an existing location and in save; the status listener uses
     * _statusReasonLayout to show or hide the reason input.
     */
    LinearLayout _statusLayout;
    LinearLayout _statusReasonLayout;
    /**
     * The listener is created only once location permission is granted, so onPause removes updates
     * only in that case.
     */
    LocationManager _locationManager;
    LocationListener _locationListener;
    /**
     * Set on the first permission check that fails, so the permission request is made at most once
     * per fragment instance.
     */
    boolean _locationPermissionAsked;

    /**
     * First fix received or the last known fix; copied into Latitude and Longitude only when a new
     * location is first saved.
     */
    Location _gpsLocation;

    /**
     * Arrival and departure text in dd/MM/yyyy HH:mm, filled by the date-then-time pickers and
     * parsed back into _location by save and onPause.
     */
    EditText _ArriveTime;
    EditText _LeaveTime;

    /**
     * Request code for the disclaimer signature screen; kept apart from Request_RiskAssessment (1)
     * so onActivityResult can tell the two results apart.
     */
    static final int SIGNATURE_REQUEST = 2;


    /**
     * Reads the IDs once; getArguments is used without a null check, so the fragment must be
     * created with an arguments bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _drsID = getArguments().getInt("DRSID", 0);
        _drsType = getArguments().getInt("DRSType", 0);
        _jobID = getArguments().getInt("JobID", 0);
        _locationID = getArguments().getInt("LocationID", 0);
        // One database manager is fetched here so all later lifecycle methods share it.
        _dbManager = com.torvevia.fmconwayrl.Core.TApplication.getDatabase(getActivity());
    }


    /**
     * Builds views, adapters and listeners only; no stored values are shown here, because load
     * does that on each resume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_drslocation, container, false);

        ballotini = view.findViewById(R.id.idBallotiniApplied);

        // Readable handle for the lookup queries and cursors that back the spinners below.
        SQLiteDatabase database = _dbManager.getReadableDatabase();

        _ArriveTime = (EditText) view.findViewById(R.id.dt_arrived);
        _LeaveTime = (EditText) view.findViewById(R.id.dt_left);

        // Second step of the arrival picker: the chosen date is held in a calendar, then a time
        // dialog sets hour and minute on that same calendar before the text is written.
        final DatePickerDialog.OnDateSetListener dateA = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                // Final so the time listener below can finish the same calendar; seconds keep the
                // current clock value, but the format drops them.
                final Calendar myCalendar = Calendar.getInstance();
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Same pattern that save, onPause and load use, so the text written here parses
                // back without error.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

                TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                    {
                        myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        myCalendar.set(Calendar.MINUTE, minute);
                        _ArriveTime.setText(dateFormatter.format(myCalendar.getTime()));
                    }
                };

                // The time dialog opens on the hour and minute already in the field, for example
                // 14:30 for text ending "14:30". An empty or unreadable field throws
                // ParseException, which is printed, and the dialog then opens at the current time.
                Calendar myCalendarSet = Calendar.getInstance();
                try {
                    myCalendarSet.setTime(dateFormatter.parse(_ArriveTime.getText().toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The final true puts the time dialog in 24-hour mode, matching HH in the format.
                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), t,
                        myCalendarSet.get(Calendar.HOUR_OF_DAY), myCalendarSet.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            }
        };

        // The date dialog always opens on today's date; only the time step reuses the field's
        // current value.
        _ArriveTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Calendar myCalendar = Calendar.getInstance();


                DatePickerDialog datePickerA = new DatePickerDialog(getContext(), dateA,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerA.show();
            }
        });

        // Departure counterpart of dateA; it writes _LeaveTime and seeds the time dialog from that
        // field.
        final DatePickerDialog.OnDateSetListener dateL = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                final Calendar myCalendar = Calendar.getInstance();
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

                TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                    {
                        myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        myCalendar.set(Calendar.MINUTE, minute);
                        _LeaveTime.setText(dateFormatter.format(myCalendar.getTime()));
                    }
                };

                Calendar myCalendarSet = Calendar.getInstance();
                try {
                    myCalendarSet.setTime(dateFormatter.parse(_LeaveTime.getText().toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Opens at the hour and minute parsed from the departure field, or at the current
                // time when parsing failed.
                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), t,
                        myCalendarSet.get(Calendar.HOUR_OF_DAY), myCalendarSet.get(Calendar.MINUTE), true);
                timePickerDialog.show();

            }
        };

        // As with arrival, the date step starts from today regardless of the field's content.
        _LeaveTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Calendar myCalendar = Calendar.getInstance();


                DatePickerDialog datePickerL = new DatePickerDialog(getContext(), dateL,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));

                datePickerL.show();
            }
        });




        // These lists must be loaded before load runs, because load and the listeners index into
        // them; onResume comes after onCreateView, which keeps that order.
        _surfaces = SurfaceTypeEntity.get(database);
        _weather = WeatherEntity.get(database);
        _statuses = LocationStatusEntity.getListForDropdown(database);
        _conditions = SurfaceConditionEntity.get(database);
        _preparations = SurfacePreparationEntity.get(database);
        _tms = TrafficManagementEntity.get(database);

        // ArrayAdapter shows each status through its toString; the validators treat position 0 of
        // this spinner as no status chosen.
        ArrayAdapter<LocationStatusEntity> locationAdapter = new ArrayAdapter<LocationStatusEntity>(getContext(), R.layout.simple_spinner_dropdown_item, _statuses);
        locationAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);


        // Display list with "None" at position 0, so the condition at list index i sits at spinner
        // position i + 1; for example index 2 is shown at position 3.
        List<String> conditions = new ArrayList<>();
        conditions.add("None");
        for(SurfaceConditionEntity c : _conditions)
            conditions.add(c.Name);


        List<String> preparations = new ArrayList<>();
        preparations.add("None");
        for(SurfacePreparationEntity p : _preparations)
            preparations.add(p.Name);

        List<String> tms = new ArrayList<>();
        tms.add("None");
        for(TrafficManagementEntity t : _tms)
            tms.add(t.Name);


        // Plain string adapters, so the listeners map a position back to an entity through the
        // matching list with a minus one offset.
        ArrayAdapter<String> surfaceConditionAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_dropdown_item, conditions);
        surfaceConditionAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        ArrayAdapter<String> surfacePreparationAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_dropdown_item, preparations);
        surfacePreparationAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        ArrayAdapter<String> surfaceTMAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_dropdown_item, tms);
        surfaceTMAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        Spinner conditionsDropdown = (Spinner) view.findViewById(R.id.location_surface_condition);
        conditionsDropdown.setAdapter(surfaceConditionAdapter);
        // Copies the chosen condition's ID into _location; save and onPause then persist it.
        conditionsDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Selections fired before load has set _location, including the one made when the
                // adapter is attached, are ignored.
                if(_location == null)
                    return;

                if(v == null)
                    return;

                // Position 0 ("None") leaves the stored ID as it was rather than clearing it; a
                // position of 3 reads _conditions index 2.
                if(position > 0)
                    _location.SurfaceConditionID = _conditions.get(position - 1).ID;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        Spinner preparationsDropdown = (Spinner) view.findViewById(R.id.location_surface_preparation);
        preparationsDropdown.setAdapter(surfacePreparationAdapter);
        // Same mapping as the condition spinner, writing SurfacePreparationID.
        preparationsDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if(_location == null)
                    return;

                if(v == null)
                    return;

                // Only a real entry changes the ID; "None" keeps the previous value.
                if(position > 0)
                    _location.SurfacePreparationID = _preparations.get(position - 1).ID;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        Spinner tmsDropdown = (Spinner) view.findViewById(R.id.location_surface_tm);
        tmsDropdown.setAdapter(surfaceTMAdapter);
        // Same mapping again, writing TrafficManagementID.
        tmsDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if(_location == null)
                    return;

                if(v == null)
                    return;

                // Position minus one indexes _tms because of the leading "None".
                if(position > 0)
                    _location.TrafficManagementID = _tms.get(position - 1).ID;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        Spinner locationStatusDropdown = (Spinner) view.findViewById(R.id.location_status);
        locationStatusDropdown.setAdapter(locationAdapter);
        // Status positions map straight onto _statuses; choosing a status also decides whether the
        // reason input is shown.
        locationStatusDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if(_location == null)
                    return;

                // No offset here, unlike the three spinners above, since the status adapter has no
                // added "None" entry.
                LocationStatusEntity status = _statuses.get(position);
                _location.locationStatusID = status.ID;
                //show/hide status reason input
                EditText statusReason = (EditText)getView().findViewById(R.id.status_reason);
                // A status that needs a reason reveals the reason layout and focuses its text box;
                // save later refuses to write while that layout is visible and the text is empty.
                if(status.reasonRequired) {
                    _statusReasonLayout.setVisibility(View.VISIBLE);
                    statusReason.requestFocus();
                }
                else{
                    // Hiding the reason also blanks the text box and the entity field, so an old
                    // reason is not kept for a status that does not need one.
                    _statusReasonLayout.setVisibility(View.GONE);
                    statusReason.setText("");
                    _location.statusReason = null;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });








        // Cursor-backed adapter; the third argument asks CursorAdapter to requery automatically
        // when the data changes.
        Cursor surfacesC = SurfaceTypeEntity.getCursor(database);
        _surfaceAd = new CursorAdapter(getContext(), surfacesC, true) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                final LayoutInflater inflater = LayoutInflater.from(context);
                return inflater.inflate(R.layout.simple_item_row, parent, false);
            }

            // Binding sets the row's view ID to the surface type ID, which the listener below
            // reads back as the selected ID.
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                int readNameIndex = cursor.getColumnIndex(SurfaceTypeEntity.COL_Name);
                TextView readName = (TextView) view.findViewById(R.id.simple_title);
                readName.setText(cursor.getString(readNameIndex));

                int readId = cursor.getColumnIndex(SurfaceTypeEntity.COL_ID);
                view.setId(cursor.getInt(readId));
            }
        };

        Spinner dropdown = (Spinner) view.findViewById(R.id.location_surface_type);
        dropdown.setAdapter(_surfaceAd);

        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if(_location == null)
                    return;

                if(v == null)
                    return;

                // The selected row's view ID is the surface type ID set in bindView.
                _location.SurfaceTypeID = v.getId();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });




        // One weather adapter serves both the AM and PM spinners; each spinner's listener writes
        // its own field.
        Cursor weatherC = WeatherEntity.getCursor(database);
        _weatherAd = new CursorAdapter(getActivity(), weatherC, true) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                final LayoutInflater inflater = LayoutInflater.from(context);
                return inflater.inflate(R.layout.simple_item_row, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                int readNameIndex = cursor.getColumnIndex(WeatherEntity.COL_Name);
                TextView readName = (TextView) view.findViewById(R.id.simple_title);
                readName.setText(cursor.getString(readNameIndex));

                int readId = cursor.getColumnIndex(WeatherEntity.COL_ID);
                // As with surfaces, the row view ID carries the weather ID that the AM and PM
                // listeners copy into _location.
                view.setId(cursor.getInt(readId));
            }
        };

        dropdown = (Spinner) view.findViewById(R.id.location_weather_am);
        dropdown.setAdapter(_weatherAd);

        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if(_location == null)
                    return;

                if(v == null)
                    return;

                // Stores the morning weather ID read from the selected row view.
                _location.AmWeatherID = v.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        dropdown = (Spinner) view.findViewById(R.id.location_weather_pm);
        dropdown.setAdapter(_weatherAd);

        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if(_location == null)
                    return;

                if(v == null)
                    return;

                // Stores the afternoon weather ID the same way.
                _location.PmWeatherID = v.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Start button. It is hidden by load for an existing location, so in practice it starts a
        // new one through saveLocation's risk assessment path.
        view.findViewById(R.id.drslocation_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Now is used only if no arrival time is set; save still overwrites ArrivedTime
                // from the arrival field whenever that field has text.
                if(_location.ArrivedTime == null)
                    _location.ArrivedTime = new Date();
                saveLocation(v);
            }
        });

        // End button, shown by load while an existing location has no EndDate; saveLocation then
        // asks to confirm ending.
        view.findViewById(R.id.drslocation_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults the departure to now unless one is set, with the same override by a
                // non-empty field in save.
                if(_location.LeftTime == null)
                    _location.LeftTime = new Date();
                saveLocation(v);
            }
        });

        // Delete button, made visible by load only after the location has an EndDate; it confirms,
        // then deleteLocationWithCheck decides whether the DRS goes too.
        view.findViewById(R.id.drslocation_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Delete Location")
                        .setMessage("This Location and its items will be deleted!\r\n\r\nPlease note this could affect the Start Date of this DRS.\r\n\r\nDo you wish to continue?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deleteLocationWithCheck();
                            }
                        })
                        .setNegativeButton("NO", null)
                        .show();
            }
        });

        // Opens the signature screen for disclaimer 2, which load reveals only after the location
        // has ended.
        view.findViewById(R.id.completeDisclaimerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCompleteDisclaimer(v);
            }
        });

        // Opens the signature screen for disclaimer 1, shown for any existing location.
        view.findViewById(R.id.proceedDisclaimerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProceedDisclaimer(v);
            }
        });


        return view;
    }

    /**
     * Looks up the items stored under _locationID; with none, it shows a dialog and returns false
     * so the end flow stops before EndDate is set.
     */
    private boolean checkItemsAdded() {
        SQLiteDatabase readableDatabase = _dbManager.getReadableDatabase();
        boolean itemsAdded = true;
        List<DRSLocationItemEntity> itemEntities = DRSLocationItemEntity.getAll(_locationID, readableDatabase);
        if(itemEntities.isEmpty()){
            itemsAdded = false;
            new AlertDialog.Builder(getActivity())
                    .setTitle("Missing items")
                    .setMessage("Please add an item before completing this location.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        return itemsAdded;
    }

    /**
     * Checks the required fields for the current DRS type and shows one dialog listing every
     * missing one, returning false if any is missing. A type other than 1, 2, 3 or 4 passes with
     * no checks.
     */
    private boolean validate(){
        Spinner surfaceTypeSpinner = (Spinner) getView().findViewById(R.id.location_surface_type);
        Spinner statusSpinner = (Spinner) getView().findViewById(R.id.location_status);
        Spinner surfacePreparationSpinner = (Spinner) getView().findViewById(R.id.location_surface_preparation);
        Spinner surfaceConditionSpinner = (Spinner) getView().findViewById(R.id.location_surface_condition);
        Spinner surfaceTMSpinner = (Spinner) getView().findViewById(R.id.location_surface_tm);
        EditText arrivedTime = getView().findViewById(R.id.dt_arrived);
        // Case 1 needs only a status, cases 2 and 4 share one list of fields, and case 3 adds dew
        // point and the three triple-record groups.
        switch (_drsType){
            case 1: //thin-surfacing
                StringBuilder message1 = new StringBuilder();
                boolean error1 = false;
                // Position 0 is read as no choice for every spinner here; for the status spinner
                // that is whatever entry the lookup returns first.
                if(statusSpinner.getSelectedItemPosition() == 0){
                    message1.append("• Status\n");
                    error1 = true;
                }
                if(error1){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Mandatory fields")
                            .setMessage(message1.toString())
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return false;
                }
                return true;
            case 2: //surface dressing
            case 4: //calcined bauxite
                StringBuilder message2 = new StringBuilder();
                boolean error2 = false;
                if(statusSpinner.getSelectedItemPosition() == 0){
                    message2.append("• Status\n");
                    error2 = true;
                }
                // A blank arrival field counts as missing; its text is not parsed here.
                if(arrivedTime.getText().toString().isEmpty()){
                    message2.append("• Arrived Time\n");
                    error2 = true;
                }
                if(surfacePreparationSpinner.getSelectedItemPosition() == 0){
                    message2.append("• Surface Preparation\n");
                    error2 = true;
                }
                if(surfaceConditionSpinner.getSelectedItemPosition() == 0){
                    message2.append("• Surface Condition\n");
                    error2 = true;
                }
                if(surfaceTMSpinner.getSelectedItemPosition() == 0){
                    message2.append("• TM\n");
                    error2 = true;
                }
                // The six temperature fields are checked only for being non-empty; parseDouble in
                // save turns their text into numbers.
                EditText location_gt_start = getView().findViewById(R.id.location_gt_start);
                if(location_gt_start.getText().toString().isEmpty()){
                    message2.append("• Ground Temperature: Start\n");
                    error2 = true;
                }
                EditText location_gt_end = getView().findViewById(R.id.location_gt_end);
                if(location_gt_end.getText().toString().isEmpty()){
                    message2.append("• Ground Temperature: Finish\n");
                    error2 = true;
                }
                EditText location_mt_start = getView().findViewById(R.id.location_mt_start);
                if(location_mt_start.getText().toString().isEmpty()){
                    message2.append("• Material Temperature: Start\n");
                    error2 = true;
                }
                EditText location_mt_end = getView().findViewById(R.id.location_mt_end);
                if(location_mt_end.getText().toString().isEmpty()){
                    message2.append("• Material Temperature: Finish\n");
                    error2 = true;
                }
                EditText location_at_start = getView().findViewById(R.id.location_at_start);
                if(location_at_start.getText().toString().isEmpty()){
                    message2.append("• Air Temperature: Start\n");
                    error2 = true;
                }
                EditText location_at_end = getView().findViewById(R.id.location_at_end);
                if(location_at_end.getText().toString().isEmpty()){
                    message2.append("• Air Temperature: Finish\n");
                    error2 = true;
                }

                // Every missing field adds one bullet line, so the dialog lists them all at once;
                // for example an empty status and TM give two lines.
                if(error2){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Mandatory fields")
                            .setMessage(message2.toString())
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return false;
                }
                return true;
            // Regen needs status, arrival, preparation, all six temperatures and dew point, plus
            // three groups of three test records.
            case 3: //regen

                StringBuilder message = new StringBuilder();
                boolean error = false;

                if(statusSpinner.getSelectedItemPosition() == 0){
                    message.append("• Status\n");
                    error = true;
                }

                if(arrivedTime.getText().toString().isEmpty()){
                    message.append("• Arrived Time\n");
                    error = true;
                }

                if(surfacePreparationSpinner.getSelectedItemPosition() == 0){
                    message.append("• Surface Preparation\n");
                    error = true;
                }

                EditText materialTempView = getView().findViewById(R.id.location_mt_start);
                if(materialTempView.getText().toString().isEmpty()){
                    message.append("• Material Temperature: Start\n");
                    error = true;
                }

                materialTempView = getView().findViewById(R.id.location_mt_end);
                if(materialTempView.getText().toString().isEmpty()){
                    message.append("• Material Temperature: Finish\n");
                    error = true;
                }

                EditText groundTempView = getView().findViewById(R.id.location_gt_start);
                if(groundTempView.getText().toString().isEmpty()){
                    message.append("• Ground Temperature: Start\n");
                    error = true;
                }

                groundTempView = getView().findViewById(R.id.location_gt_end);
                if(groundTempView.getText().toString().isEmpty()){
                    message.append("• Ground Temperature: Finish\n");
                    error = true;
                }

                EditText airTempView = getView().findViewById(R.id.location_at_start);
                if(airTempView.getText().toString().isEmpty()){
                    message.append("• Air Temperature: Start \n");
                    error = true;
                }

                airTempView = getView().findViewById(R.id.location_at_end);
                if(airTempView.getText().toString().isEmpty()){
                    message.append("• Air Temperature: Finish \n");
                    error = true;
                }

                airTempView = getView().findViewById(R.id.location_dew_point);
                if(airTempView.getText().toString().isEmpty()){
                    message.append("• Dew Point\n");
                    error = true;
                }

                // Each group adds a single "Record missing" line however many of its three fields
                // are empty; for example only FailureMode2 empty gives one Failure Mode line.
                boolean recordMissing = false;
                EditText a1 = getView().findViewById(R.id.AdhesionTestLocation1);
                if(a1.getText().toString().isEmpty()){
                    recordMissing = true;
                    error = true;
                }
                EditText a2 = getView().findViewById(R.id.AdhesionTestLocation2);
                if(a2.getText().toString().isEmpty()){
                    recordMissing = true;
                    error = true;
                }
                EditText a3 = getView().findViewById(R.id.AdhesionTestLocation3);
                if(a3.getText().toString().isEmpty()){
                    recordMissing = true;
                    error = true;
                }

                if(recordMissing){
                    message.append("• Adhesion Test Location: Record missing\n");
                }

                // Reset so the next group reports only its own gaps.
                recordMissing = false;
                a1 = getView().findViewById(R.id.FailureMode1);
                if(a1.getText().toString().isEmpty()){
                    recordMissing = true;
                    error = true;
                }
                a2 = getView().findViewById(R.id.FailureMode2);
                if(a2.getText().toString().isEmpty()){
                    recordMissing = true;
                    error = true;
                }
                a3 = getView().findViewById(R.id.FailureMode3);
                if(a3.getText().toString().isEmpty()){
                    recordMissing = true;
                    error = true;
                }

                if(recordMissing){
                    message.append("• Failure Mode: Record missing\n");
                }

                recordMissing = false;
                a1 = getView().findViewById(R.id.FailureStress1);
                if(a1.getText().toString().isEmpty()){
                    recordMissing = true;
                    error = true;
                }
                a2 = getView().findViewById(R.id.FailureStress2);
                if(a2.getText().toString().isEmpty()){
                    recordMissing = true;
                    error = true;
                }
                a3 = getView().findViewById(R.id.FailureStress3);
                if(a3.getText().toString().isEmpty()){
                    recordMissing = true;
                    error = true;
                }

                if(recordMissing){
                    message.append("• Failure Stress N/mm2: Record missing\n");
                }


                if(error){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Mandatory fields")
                            .setMessage(message.toString())
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return false;
                }
        }

        // Reached only by types with no case above.
        return true;
    }

    /**
     * Writes the form back into an existing row whenever the screen is left; unlike save, it
     * creates nothing, skips the status reason check and does not call the activity.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The updates load asked for stop while the screen is away. The next resume asks again.
        if(_locationListener != null)
            _locationManager.removeUpdates(_locationListener);

        // A location with no row yet is not written here, so a new location is stored only through
        // save.
        if(_location == null || _location.ID <= 0)
            return;

        SQLiteDatabase database = _dbManager.getWritableDatabase();
        // All field writes and the persist share one transaction; without setTransactionSuccessful
        // the finally block rolls it back.
        database.beginTransaction();

        // No locale is given, so the device default locale applies when parsing.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        try{

            EditText statusReason = (EditText) getView().findViewById(R.id.status_reason);

            // A blank field leaves the stored time untouched; unreadable text prints its
            // ParseException and also keeps the earlier value.
            if(!((EditText)getView().findViewById(R.id.dt_arrived)).getText().toString().isEmpty()){
                try {
                    _location.ArrivedTime = dateFormatter.parse(((EditText)getView().findViewById(R.id.dt_arrived)).getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if(!((EditText)getView().findViewById(R.id.dt_left)).getText().toString().isEmpty()){
                try {
                    _location.LeftTime = dateFormatter.parse(((EditText)getView().findViewById(R.id.dt_left)).getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            _location.Location = ((EditText)getView().findViewById(R.id.location_location)).getText().toString();
            _location.Notes = ((EditText)getView().findViewById(R.id.location_notes)).getText().toString();
            _location.PreparationOnSite = ((EditText)getView().findViewById(R.id.preparation_on_site)).getText().toString();
            _location.SpreadRate = ((EditText)getView().findViewById(R.id.spread_rate)).getText().toString();
            _location.AdhesionTestLocation1 = ((EditText)getView().findViewById(R.id.AdhesionTestLocation1)).getText().toString();
            _location.AdhesionTestLocation2 = ((EditText)getView().findViewById(R.id.AdhesionTestLocation2)).getText().toString();
            _location.AdhesionTestLocation3 = ((EditText)getView().findViewById(R.id.AdhesionTestLocation3)).getText().toString();
            _location.FailureMode1 = ((EditText)getView().findViewById(R.id.FailureMode1)).getText().toString();
            _location.FailureMode2 = ((EditText)getView().findViewById(R.id.FailureMode2)).getText().toString();
            _location.FailureMode3 = ((EditText)getView().findViewById(R.id.FailureMode3)).getText().toString();
            _location.FailureStress1 = ((EditText)getView().findViewById(R.id.FailureStress1)).getText().toString();
            _location.FailureStress2 = ((EditText)getView().findViewById(R.id.FailureStress2)).getText().toString();
            _location.FailureStress3 = ((EditText)getView().findViewById(R.id.FailureStress3)).getText().toString();

            _location.DewPoint = ((EditText)getView().findViewById(R.id.location_dew_point)).getText().toString();
            // parseDouble turns blank into 0 but throws on other non-numeric text, which the catch
            // below logs, and the transaction is then rolled back.
            _location.AST = parseDouble(((EditText)getView().findViewById(R.id.location_at_start)).getText().toString());
            _location.AET = parseDouble(((EditText)getView().findViewById(R.id.location_at_end)).getText().toString());

            _location.GST = parseDouble(((EditText)getView().findViewById(R.id.location_gt_start)).getText().toString());
            _location.GET = parseDouble(((EditText)getView().findViewById(R.id.location_gt_end)).getText().toString());

            _location.MST = parseDouble(((EditText)getView().findViewById(R.id.location_mt_start)).getText().toString());
            _location.MET = parseDouble(((EditText)getView().findViewById(R.id.location_mt_end)).getText().toString());

            _location.Ref1 = ((EditText)getView().findViewById(R.id.ref1)).getText().toString();
            _location.Ref2 = ((EditText)getView().findViewById(R.id.ref2)).getText().toString();
            _location.Ref3 = ((EditText)getView().findViewById(R.id.ref3)).getText().toString();
            _location.Ref4 = ((EditText)getView().findViewById(R.id.ref4)).getText().toString();
            _location.Ref5 = ((EditText)getView().findViewById(R.id.ref5)).getText().toString();

            // A zero ID is read as unset and replaced by a fixed default before writing.
            if(_location.AmWeatherID == 0)
                _location.AmWeatherID = 6;
            if(_location.PmWeatherID == 0)
                _location.PmWeatherID = 6;
            if(_location.SurfaceTypeID == 0)
                _location.SurfaceTypeID = 1;

            _location.statusReason = statusReason.getText().toString();

            _location.persist(database);
            // Keeps _locationID in step with the persisted row.
            _locationID = _location.ID;
            database.setTransactionSuccessful();
        }
        catch (Exception ex){
            String errorMessage;
            if(_location == null)
                errorMessage = "DRSLocationFragment.save - failed to save DRS Location - " +
                        " Location is NULL";
            else{
                errorMessage = "DRSLocationFragment.save - failed to save DRS Location - ";
                errorMessage += " LocationID = " + _location.ID;
                errorMessage += ", DRSID = " + _drsID;
                errorMessage += ", AMWeatherID = " + _location.AmWeatherID;
                errorMessage += ", PMWeatherID = " + _location.PmWeatherID;
                errorMessage += ", SurfaceTypeID = " + _location.SurfaceTypeID;
            }

            com.torvevia.fmconwayrl.Core.TApplication.LogError(new Throwable(errorMessage, ex), getContext());
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * load runs on every resume, refilling the form from the database; onPause has already written
     * the form back, so edits survive leaving and returning.
     */
    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    /**
     * Turns a stored condition ID into a spinner position, adding one for the "None" entry; an ID
     * not in the list, including 0, gives 0. For example an ID found at index 1 gives position 2.
     */
    private int getConditionsPosition(int conditionId) {
        for (int i = 0; i < _conditions.size(); i++) {
            if (_conditions.get(i).ID == conditionId) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Same ID-to-position mapping for preparations, with 0 for no match.
     */
    private int getPreparationsPosition(int preparationsId) {
        for (int i = 0; i < _preparations.size(); i++) {
            if (_preparations.get(i).ID == preparationsId) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Same mapping for traffic management, with 0 for no match.
     */
    private int getTmsPosition(int tmsId) {
        for (int i = 0; i < _tms.size(); i++) {
            if (_tms.get(i).ID == tmsId) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Either fills the form from an existing row and returns, or, for a new or missing row, checks
     * that the job exists, preselects the job's surface, creates a blank entity and starts
     * location updates.
     */
    public void load(){
        final TextView gps = (TextView) getView().findViewById(R.id.gps);
        TextView orderid = (TextView) getView().findViewById(R.id.location_orderid);
        LinearLayout disclaimer1Layout = (LinearLayout) getView().findViewById(R.id.disclaimer1Layout);
        LinearLayout disclaimer2Layout = (LinearLayout) getView().findViewById(R.id.disclaimer2Layout);
        // Both disclaimer sections start hidden and are revealed below only for an existing
        // location.
        disclaimer1Layout.setVisibility(View.GONE);
        disclaimer2Layout.setVisibility(View.GONE);
        SQLiteDatabase database = _dbManager.getReadableDatabase();
        JobEntity job = JobEntity.get(_jobID, database);
        // The order number is shown whenever the job row exists, for new and existing locations
        // alike.
        if(null != job)
            orderid.setText(String.valueOf(job.OrderID));
        if(_locationID > 0) {
            //we are editing an existing Location

            _location = DRSLocationEntity.get(_locationID, database);
            if(_location != null) {
                ((EditText)getView().findViewById(R.id.location_location)).setText(_location.Location);
                gps.setText("Long: " + _location.Longitude + " Lat: " + _location.Latitude);

                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                ((TextView)getView().findViewById(R.id.location_startDate)).setText(dateFormatter.format(_location.StartDate));
                if(_location.EndDate != null)
                    ((TextView)getView().findViewById(R.id.location_finishDate)).setText(dateFormatter.format(_location.EndDate));

                if(_location.ArrivedTime != null)
                    ((TextView)getView().findViewById(R.id.dt_arrived)).setText(dateFormatter.format(_location.ArrivedTime));

                if(_location.LeftTime != null)
                    ((TextView)getView().findViewById(R.id.dt_left)).setText(dateFormatter.format(_location.LeftTime));

                ((EditText)getView().findViewById(R.id.location_notes)).setText(_location.Notes);
                ((EditText)getView().findViewById(R.id.preparation_on_site)).setText(_location.PreparationOnSite);
                ((EditText)getView().findViewById(R.id.spread_rate)).setText(_location.SpreadRate);

                ((EditText)getView().findViewById(R.id.location_dew_point)).setText(_location.DewPoint);

                ((EditText)getView().findViewById(R.id.AdhesionTestLocation1)).setText(_location.AdhesionTestLocation1);
                ((EditText)getView().findViewById(R.id.AdhesionTestLocation2)).setText(_location.AdhesionTestLocation2);
                ((EditText)getView().findViewById(R.id.AdhesionTestLocation3)).setText(_location.AdhesionTestLocation3);
                ((EditText)getView().findViewById(R.id.FailureMode1)).setText(_location.FailureMode1);
                ((EditText)getView().findViewById(R.id.FailureMode2)).setText(_location.FailureMode2);
                ((EditText)getView().findViewById(R.id.FailureMode3)).setText(_location.FailureMode3);
                ((EditText)getView().findViewById(R.id.FailureStress1)).setText(_location.FailureStress1);
                ((EditText)getView().findViewById(R.id.FailureStress2)).setText(_location.FailureStress2);
                ((EditText)getView().findViewById(R.id.FailureStress3)).setText(_location.FailureStress3);

                Spinner surfaceConditionSpinner = (Spinner) getView().findViewById(R.id.location_surface_condition);
                Spinner surfacePreparationSpinner = (Spinner) getView().findViewById(R.id.location_surface_preparation);
                Spinner surfaceTMSpinner = (Spinner) getView().findViewById(R.id.location_surface_tm);

                // Spinner positions come from the helper lookups, so an unset or unknown ID shows
                // "None".
                surfaceConditionSpinner.setSelection(getConditionsPosition(_location.SurfaceConditionID));
                surfacePreparationSpinner.setSelection(getPreparationsPosition(_location.SurfacePreparationID));
                surfaceTMSpinner.setSelection(getTmsPosition(_location.TrafficManagementID));

                ballotini.setChecked(_location.isBallotini);

                ((EditText)getView().findViewById(R.id.ref1)).setText(_location.Ref1);
                ((EditText)getView().findViewById(R.id.ref2)).setText(_location.Ref2);
                ((EditText)getView().findViewById(R.id.ref3)).setText(_location.Ref3);
                ((EditText)getView().findViewById(R.id.ref4)).setText(_location.Ref4);
                ((EditText)getView().findViewById(R.id.ref5)).setText(_location.Ref5);

                // A stored 0 is read as blank, so a reading of exactly 0 shows an empty field.
                if (_location.AST != 0) {
                    ((EditText) getView().findViewById(R.id.location_at_start)).setText(String.valueOf(_location.AST));
                }
                if (_location.AET != 0) {
                    ((EditText) getView().findViewById(R.id.location_at_end)).setText(String.valueOf(_location.AET));
                }
                if (_location.GST != 0) {
                    ((EditText) getView().findViewById(R.id.location_gt_start)).setText(String.valueOf(_location.GST));
                }
                if (_location.GET != 0) {
                    ((EditText) getView().findViewById(R.id.location_gt_end)).setText(String.valueOf(_location.GET));
                }
                if (_location.MST != 0) {
                    ((EditText) getView().findViewById(R.id.location_mt_start)).setText(String.valueOf(_location.MST));
                }
                if (_location.MET != 0) {
                    ((EditText) getView().findViewById(R.id.location_mt_end)).setText(String.valueOf(_location.MET));
                }

                //re-enable the Status Spinner if needed
                _statusLayout = (LinearLayout) getView().findViewById(R.id.locationStatusLayout);
                _statusLayout.setVisibility(View.VISIBLE);
                _statusReasonLayout = (LinearLayout) getView().findViewById(R.id.statusReasonLayout);
                // The reason layout is only shown here; when no reason is required its visibility
                // is left as it was.
                if(LocationStatusEntity.isReasonRequired(_location.locationStatusID, database))
                    _statusReasonLayout.setVisibility(View.VISIBLE);
                // Every entry is compared without breaking out of the loop, so with matching IDs
                // the last match is the one selected.
                for(int i = 0; i < _statuses.size(); i++){
                    if(_statuses.get(i).ID == _location.locationStatusID)
                        ((Spinner)getView().findViewById(R.id.location_status)).setSelection(i);
                }

                //re-add status reason if needed
                if(_location.statusReason != null)
                    ((EditText)getView().findViewById(R.id.status_reason)).setText(String.valueOf(_location.statusReason));

                // getItem moves the shared cursor to position i, so the ID is read from that row
                // before the comparison.
                for (int i = 0; i < _surfaceAd.getCount(); i++) {
                    Cursor cursor = (Cursor) _surfaceAd.getItem(i);
                    int id = cursor.getInt(cursor.getColumnIndex(SurfaceTypeEntity.COL_ID));

                    if (id == _location.SurfaceTypeID)
                        ((Spinner) getView().findViewById(R.id.location_surface_type)).setSelection(i);
                }

                for (int i = 0; i < _weatherAd.getCount(); i++) {
                    Cursor cursor = (Cursor) _weatherAd.getItem(i);
                    int id = cursor.getInt(cursor.getColumnIndex(WeatherEntity.COL_ID));

                    // The weather IDs are checked for null before comparing, since the stored row
                    // may have none.
                    if (_location.AmWeatherID != null && id == _location.AmWeatherID)
                        ((Spinner) getView().findViewById(R.id.location_weather_am)).setSelection(i);
                    if (_location.PmWeatherID != null && id == _location.PmWeatherID)
                        ((Spinner) getView().findViewById(R.id.location_weather_pm)).setSelection(i);
                }
                // Existing location: disclaimer 1 and the end button apply until EndDate is set;
                // after that the delete button appears, and disclaimer 2 appears only when
                // disclaimer record 2 exists.
                disclaimer1Layout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.drslocation_start).setVisibility(View.GONE);
                if (_location.EndDate == null) {
                    getView().findViewById(R.id.drslocation_end).setVisibility(View.VISIBLE);
                }
                else{
                    getView().findViewById(R.id.drslocation_delete).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.drslocation_end).setVisibility(View.GONE);
                    if (DisclaimerEntity.get(2,database) != null){
                        disclaimer2Layout.setVisibility(View.VISIBLE);
                    }
                }

                // A stored signer name relabels the button, so the user can see the disclaimer was
                // already signed.
                if(!TextUtils.isEmpty(_location.Disclaimer1Name)){
                    ((Button)getView().findViewById(R.id.proceedDisclaimerButton)).setText("Proceed "+"Added");
                }
                if(!TextUtils.isEmpty(_location.Disclaimer2Name)){
                    ((Button)getView().findViewById(R.id.completeDisclaimerButton)).setText("Complete "+"Added");
                }
                // Leaving here skips the job check and GPS setup; coordinates are recorded only
                // when a new location is created.
                return;
            }
        }

        // Reached for a new location, or when the stored row was not found.
        JobEntity jobEntity = JobEntity.get(_jobID,database);
        if(null == jobEntity){
            // The dialog cannot be cancelled, so its only button goes to the jobs screen, cleared
            // back to that activity by FLAG_ACTIVITY_CLEAR_TOP.
            new AlertDialog.Builder(getContext())
                    .setTitle("Information")
                    .setMessage("Job "+_jobID+" no longer exists. Redirecting to today's jobs")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), JobActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    })
                    .show();
            return;
        }

        // Preselects the surface whose name equals the job's Surface text; Objects.equals allows
        // either to be null, and the first match wins.
        for (int i = 0; i < _surfaceAd.getCount(); i++) {
            Cursor cursor = (Cursor) _surfaceAd.getItem(i);
            String name = cursor.getString(cursor.getColumnIndex(SurfaceTypeEntity.COL_Name));
            if (Objects.equals(name, jobEntity.Surface)) {
                ((Spinner) getView().findViewById(R.id.location_surface_type)).setSelection(i);
                break;
            }
        }

        // Kept when an earlier resume already made it, so choices made on a new location are not
        // lost on each resume.
        if(_location == null)
            _location = new DRSLocationEntity();

        //get Location Via gps
        _locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Permission is requested, with request code 1, when either fine or coarse location is
        // missing, and no updates are asked for without it. The screen resumes once the request is
        // answered, which runs load again. It is asked once, so a refusal is not asked again on
        // every resume.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if(!_locationPermissionAsked)
                ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
            _locationPermissionAsked = true;
            return;
        }
        // Only the first fix is kept; later updates are ignored once _gpsLocation is set.
        _locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                if(_gpsLocation == null) {
                    _gpsLocation = location;
                    gps.setText("Long: " + location.getLongitude() + " Lat: " + location.getLatitude());
                }
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };

        // Both providers are asked for updates every 1000 ms or every 1 m of movement. Whichever
        // fix arrives first is kept. onPause removes the listener.
        _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, _locationListener);
        _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, _locationListener);

        // A cached fix, GPS first and network second, is used straight away and replaces any fix
        // the listener set earlier.
        Location lastKnownLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(lastKnownLocation == null)
            lastKnownLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if(lastKnownLocation != null) {
            _gpsLocation = lastKnownLocation;
            gps.setText("Long: " + lastKnownLocation.getLongitude() + " Lat: " + lastKnownLocation.getLatitude());
        }
    }

    /**
     * Saves with no risk assessment; used by the end flow, back press and disclaimer results.
     */
    public boolean save() {
        return save(null);
    }

    /**
     * Writes the form in one transaction, plus the creation fields for a new location and an
     * optional risk assessment. Returns false when a required status reason is empty or the save
     * fails.
     */
    public boolean save(RiskAssessmentEntity riskAssessment){
        // All inserts and updates of this call share one transaction; it commits only if
        // setTransactionSuccessful is reached before the finally block.
        SQLiteDatabase database = _dbManager.getWritableDatabase();
        database.beginTransaction();

        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // The IDs before this call. A failed save rolls back the DRS and location rows it
        // inserted, so their IDs are given back and the next save inserts them again.
        int drsID = _drsID;
        int locationID = _locationID;
        // Remembered so a failed first save can give the entity back its ID of 0.
        boolean newLocation = _location != null && _location.ID == 0;

        try{

            EditText statusReason = (EditText) getView().findViewById(R.id.status_reason);

            // First save of a new location: creates the parent DRS if needed, then sets the
            // creation-only fields.
            if(_location.ID == 0){
                // With no DRS yet, one is inserted for the job using its customer order number and
                // the crew's uncompleted Today record, and its new ID then becomes _drsID.
                if(_drsID == 0){
                    JobEntity job = JobEntity.get(_jobID, database);

                    //need to create a new DRS

                    DRSEntity drs = new DRSEntity();
                    drs.JobID = _jobID;
                    drs.drsType = _drsType;
                    drs.CustomerOrderNo = job.CustomerOrderNo;
                    drs.TodayID = TodayEntity.getUncompleted(User.getAuthenticationToken(getContext()).CrewID, database).ID;
                    drs.persist(database);
                    _drsID = drs.ID;
                }

                // Creation-only values: start time, DRS link, cleared disclaimers, the ballotini
                // flag and the coordinates, which become 0 when no fix was received.
                _location.StartDate = new Date();
                _location.DRSID = _drsID;
                _location.Disclaimer1Required = false;
                _location.Disclaimer1Name = "";
                _location.Disclaimer2Required = false;
                _location.Disclaimer2Name = "";
                _location.isBallotini = ballotini.isChecked();
                if(_gpsLocation == null){
                    _location.Latitude = 0;
                    _location.Longitude = 0;
                }
                else{
                    _location.Latitude = _gpsLocation.getLatitude();
                    _location.Longitude = _gpsLocation.getLongitude();
                }
            }

            // A non-empty field overrides any time set by the start or end button; unreadable text
            // keeps the previous value.
            if(!((EditText)getView().findViewById(R.id.dt_arrived)).getText().toString().isEmpty()){
                try {
                    _location.ArrivedTime = dateFormatter.parse(((EditText)getView().findViewById(R.id.dt_arrived)).getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if(!((EditText)getView().findViewById(R.id.dt_left)).getText().toString().isEmpty()){
                try {
                    _location.LeftTime = dateFormatter.parse(((EditText)getView().findViewById(R.id.dt_left)).getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            _location.Location = ((EditText)getView().findViewById(R.id.location_location)).getText().toString();
            _location.Notes = ((EditText)getView().findViewById(R.id.location_notes)).getText().toString();
            _location.PreparationOnSite = ((EditText)getView().findViewById(R.id.preparation_on_site)).getText().toString();
            _location.SpreadRate = ((EditText)getView().findViewById(R.id.spread_rate)).getText().toString();
            _location.AdhesionTestLocation1 = ((EditText)getView().findViewById(R.id.AdhesionTestLocation1)).getText().toString();
            _location.AdhesionTestLocation2 = ((EditText)getView().findViewById(R.id.AdhesionTestLocation2)).getText().toString();
            _location.AdhesionTestLocation3 = ((EditText)getView().findViewById(R.id.AdhesionTestLocation3)).getText().toString();
            _location.FailureMode1 = ((EditText)getView().findViewById(R.id.FailureMode1)).getText().toString();
            _location.FailureMode2 = ((EditText)getView().findViewById(R.id.FailureMode2)).getText().toString();
            _location.FailureMode3 = ((EditText)getView().findViewById(R.id.FailureMode3)).getText().toString();
            _location.FailureStress1 = ((EditText)getView().findViewById(R.id.FailureStress1)).getText().toString();
            _location.FailureStress2 = ((EditText)getView().findViewById(R.id.FailureStress2)).getText().toString();
            _location.FailureStress3 = ((EditText)getView().findViewById(R.id.FailureStress3)).getText().toString();

            _location.DewPoint = ((EditText)getView().findViewById(R.id.location_dew_point)).getText().toString();
            // Empty temperature fields are stored as 0, and non-numeric text throws into the catch
            // below.
            _location.AST = parseDouble(((EditText)getView().findViewById(R.id.location_at_start)).getText().toString());
            _location.AET = parseDouble(((EditText)getView().findViewById(R.id.location_at_end)).getText().toString());

            _location.GST = parseDouble(((EditText)getView().findViewById(R.id.location_gt_start)).getText().toString());
            _location.GET = parseDouble(((EditText)getView().findViewById(R.id.location_gt_end)).getText().toString());

            _location.MST = parseDouble(((EditText)getView().findViewById(R.id.location_mt_start)).getText().toString());
            _location.MET = parseDouble(((EditText)getView().findViewById(R.id.location_mt_end)).getText().toString());

            _location.Ref1 = ((EditText)getView().findViewById(R.id.ref1)).getText().toString();
            _location.Ref2 = ((EditText)getView().findViewById(R.id.ref2)).getText().toString();
            _location.Ref3 = ((EditText)getView().findViewById(R.id.ref3)).getText().toString();
            _location.Ref4 = ((EditText)getView().findViewById(R.id.ref4)).getText().toString();
            _location.Ref5 = ((EditText)getView().findViewById(R.id.ref5)).getText().toString();

            // Zero IDs are replaced with fixed defaults before writing.
            if(_location.AmWeatherID == 0)
                _location.AmWeatherID = 7;
            if(_location.PmWeatherID == 0)
                _location.PmWeatherID = 7;
            if(_location.SurfaceTypeID == 0)
                _location.SurfaceTypeID = 1;

            // Returning here leaves the transaction unmarked, so the finally block rolls back
            // anything this call already wrote.
            _statusReasonLayout = (LinearLayout) getView().findViewById(R.id.statusReasonLayout);
            if(_statusReasonLayout.getVisibility() == View.VISIBLE && statusReason.getText().toString().equals("")) {
                statusReason.setError("A Reason is required");
                statusReason.requestFocus();
                return false;
            }
            _location.statusReason = statusReason.getText().toString();



            // The location row is written before the risk assessment so the assessment can take
            // its ID; answers and signatures then take the assessment's ID.
            _location.persist(database);
            _locationID = _location.ID;

            if(riskAssessment != null){
                riskAssessment.locationID = _locationID;
                riskAssessment.persist(database);
                for(int i = 0; i < riskAssessment.Answers.size(); i++)
                {
                    RiskAssessmentAnswerEntity raa = riskAssessment.Answers.get(i);
                    raa.RiskAssessmentID = riskAssessment.ID;
                    raa.persist(database);
                }

                for(RiskAssessmentSignatureEntity signature : riskAssessment.signatures)
                {
                    signature.RiskAssessmentID = riskAssessment.ID;
                    signature.persist(database);
                }
            }
            database.setTransactionSuccessful();

            // The activity hears about the save before the finally block commits the transaction.
            if(getActivity() != null)
                ((DRSLocationActivity)getActivity()).OnLocationSaved(_locationID);

            return true;
        }
        catch (Exception ex){
            String errorMessage;
            if(_location == null)
                errorMessage = "DRSLocationFragment.save - failed to save DRS Location - " +
                        " Location is NULL";
            else{
                errorMessage = "DRSLocationFragment.save - failed to save DRS Location - ";
                errorMessage += " LocationID = " + _location.ID;
                errorMessage += ", DRSID = " + _drsID;
                errorMessage += ", AMWeatherID = " + _location.AmWeatherID;
                errorMessage += ", PMWeatherID = " + _location.PmWeatherID;
                errorMessage += ", SurfaceTypeID = " + _location.SurfaceTypeID;
            }

            com.torvevia.fmconwayrl.Core.TApplication.LogError(new Throwable(errorMessage, ex), getContext());
            _drsID = drsID;
            _locationID = locationID;
            if(newLocation)
                _location.ID = 0;
            return false;
        }
        finally {
            database.endTransaction();
        }
    }



    /**
     * Marks disclaimer 1 as required before the signature screen opens; on cancel without a name
     * onActivityResult clears the mark again.
     */
    public void showProceedDisclaimer(View view) {
        _location.Disclaimer1Required = true;
        Intent intent = new Intent(getContext(), DisclaimerSignatureActivity.class);
        intent.putExtra("DRSLocationID", _locationID);
        intent.putExtra("DisclaimerID", 1);
        startActivityForResult(intent, SIGNATURE_REQUEST);
    }

    /**
     * Same as the proceed disclaimer, for disclaimer 2.
     */
    public void showCompleteDisclaimer(View view) {
        _location.Disclaimer2Required = true;
        Intent intent = new Intent(getContext(), DisclaimerSignatureActivity.class);
        intent.putExtra("DRSLocationID", _locationID);
        intent.putExtra("DisclaimerID", 2);
        startActivityForResult(intent, SIGNATURE_REQUEST);
    }

    /**
     * For an existing location, confirms and then ends it. For a new one, it needs a fix and a
     * risk assessment, either entered on the assessment screen or copied from the DRS's first
     * location.
     */
    public void saveLocation(View view){


        //This button is also used for us to complete a location

        if(_location.ID > 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("End Location")
                    .setMessage("Are you sure you want to end this location?")
                    .setNegativeButton("No", null)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Validation and the item check run before EndDate is set, so a
                            // refusal leaves the location open.
                            if(!validate())
                                return;

                            if(!checkItemsAdded())
                                return;

                            // EndDate is set before saving and cleared again if the save fails;
                            // the activity is finished either way.
                            _location.EndDate = new Date();
                            if (save()) {
                                //Reload the screen
                                load();
                            } else {
                                _location.EndDate = null;
                            }

                            if(getActivity() != null)
                                getActivity().finish();
                        }

                    }).show();

        }
        else{

            // A new location cannot be started without a fix from the listener or the cached one.
            if(_gpsLocation == null && _location.ID == 0)
            {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Location")
                        .setMessage("Unable to determine your location.")
                        .show();
                return;
            }

            SQLiteDatabase database = _dbManager.getReadableDatabase();

            // For a new location _locationID is 0, so this looks up an assessment stored under
            // that ID.
            if(RiskAssessmentEntity.get(_locationID, database) == null) {

                // Earlier locations on the same DRS; with none, the assessment must be entered
                // from scratch.
                final List<DRSLocationEntity> locations = DRSLocationEntity.getAll(_drsID, database);

                if(locations.size() >= 1) {
                    //ask if the risks have changed. if yes then open activity


                    new AlertDialog.Builder(getActivity())
                            .setTitle("Risk Assessment")
                            .setMessage("Have any of the risks changed?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), DRSLocationRiskAssessmentActivity.class);
                                    intent.putExtra("location", ((EditText) getView().findViewById(R.id.location_location)).getText().toString());
                                    // The assessment screen gets the location text; its result
                                    // comes back in onActivityResult under Request_RiskAssessment.
                                    startActivityForResult(intent, Request_RiskAssessment);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses the assessment of the first location in the returned
                                    // list as the template.
                                    RiskAssessmentEntity riskAssessment = RiskAssessmentEntity.get(locations.get(0).ID, _dbManager.getReadableDatabase());

                                    // Field-by-field copies without IDs; save sets the copied
                                    // answers' and signatures' RiskAssessmentID to the new
                                    // assessment's ID.
                                    RiskAssessmentEntity copyRiskAssessment = new RiskAssessmentEntity();

                                    List<RiskAssessmentAnswerEntity> answers = RiskAssessmentAnswerEntity.getAnswersFor(riskAssessment.ID, _dbManager.getReadableDatabase());
                                    copyRiskAssessment.Answers = new ArrayList<>();
                                    for (RiskAssessmentAnswerEntity raa : answers) {

                                        RiskAssessmentAnswerEntity answerCopy = new RiskAssessmentAnswerEntity();
                                        answerCopy.QuestionID = raa.QuestionID;
                                        answerCopy.question = raa.question;
                                        answerCopy.reason = raa.reason;
                                        answerCopy.Failed = raa.Failed;
                                        copyRiskAssessment.Answers.add(answerCopy);
                                    }

                                    copyRiskAssessment.date = riskAssessment.date;
                                    copyRiskAssessment.notes = riskAssessment.notes;
                                    copyRiskAssessment.roadSpeed = riskAssessment.roadSpeed;
                                    copyRiskAssessment.roadType = riskAssessment.roadType;
                                    copyRiskAssessment.satisfied = riskAssessment.satisfied;
                                    copyRiskAssessment.workingHours = riskAssessment.workingHours;

                                    copyRiskAssessment.signatures = new ArrayList<>();
                                    List<RiskAssessmentSignatureEntity> signatures = RiskAssessmentSignatureEntity.getSignatures(riskAssessment.ID, _dbManager.getReadableDatabase());
                                    for(RiskAssessmentSignatureEntity signature : signatures){
                                        RiskAssessmentSignatureEntity signatureCopy = new RiskAssessmentSignatureEntity();
                                        signatureCopy.Signature = signature.Signature;
                                        signatureCopy.StaffID = signature.StaffID;
                                        copyRiskAssessment.signatures.add(signatureCopy);
                                    }

                                    // On success, returns the DRS and location IDs to the caller
                                    // and closes the screen; on failure the screen stays.
                                    if (save(copyRiskAssessment)) {
                                        Intent output = new Intent();
                                        output.putExtra("DRSID", _location.DRSID);
                                        output.putExtra("LocationID", _location.ID);
                                        getActivity().setResult(Activity.RESULT_OK, output);
                                        getActivity().finish();
                                    }
                                }
                            })
                            .show();
                }
                else{
                    Intent intent = new Intent(getActivity(), DRSLocationRiskAssessmentActivity.class);
                    intent.putExtra("location", ((EditText) getView().findViewById(R.id.location_location)).getText().toString());
                    startActivityForResult(intent, Request_RiskAssessment);
                }
            }
            database.close();

        }

    }


    /**
     * Request code for the risk assessment screen, separate from SIGNATURE_REQUEST (2).
     */
    static final int Request_RiskAssessment = 1;

    /**
     * Returns true while the screen stays open (dialog shown or save failed) and false after a
     * successful save has finished the activity.
     */
    @Override
    public boolean onBackPressed() {


        SQLiteDatabase database = _dbManager.getReadableDatabase();

        // With no assessment stored for this location, OK only finishes the activity; nothing is
        // saved or deleted here.
        if(RiskAssessmentEntity.get(_locationID, database) == null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("New Location")
                    .setMessage("This Location will be deleted!\r\n\r\nPlease complete the Risk Assessment to save this location.\r\n\r\nDo you wish to delete this Location?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton("NO", null)
                    .show();
            return true;
        }

        // Otherwise the form is saved first, and leaving happens only if that succeeds.
        if(save()) {
            getActivity().finish();
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * Deletes only the location while the DRS has more than one; for the last one it asks first
     * and then deletes the DRS as well.
     */
    private void deleteLocationWithCheck() {
        SQLiteDatabase database = _dbManager.getReadableDatabase();

        DRSEntity drs = DRSEntity.get(_location.DRSID, database);
        if (drs.LocationsCount > 1) {
            deleteLocation(false);
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Last Location")
                    .setMessage("This is the last location on this DRS." +
                            "\r\n\r\nRemoving this location will remove this DRS." +
                            "\r\n\r\nDo you wish to continue.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteLocation(true);
                        }
                    })
                    .setNegativeButton("No", null).show();
        }
    }

    /**
     * Deletes the location, optionally its DRS, and the location's risk assessment in one
     * transaction, then closes the screen.
     */
    private void deleteLocation(boolean deleteDRS) {

        // Does nothing for a location that was never written.
        if (_location.ID > 0) {

            SQLiteDatabase database = _dbManager.getWritableDatabase();
            database.beginTransaction();
            try {

                DRSLocationEntity.delete(_location.ID, database);
                if (deleteDRS) {
                    DRSEntity.delete(_location.DRSID, database);
                }
                RiskAssessmentEntity.deleteForLocation(_location.ID, database);
                database.setTransactionSuccessful();
                // Resetting the ID stops onPause, which skips IDs of 0 or less, from writing the
                // deleted row back.
                _location.ID = 0;

                getActivity().finish();

            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Handles the risk assessment and disclaimer signature results; any exception is logged with
     * the IDs and then thrown again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {


            if (requestCode == Request_RiskAssessment) {
                if (resultCode == Activity.RESULT_OK) {
                    // Get String data from Intent
                    String json = data.getStringExtra("RA");
                    RiskAssessmentEntity riskAssessment = Utils.getGson().fromJson(json, RiskAssessmentEntity.class);

                    if (riskAssessment != null) {
                        // The first save for a new location happens here, with the assessment, and
                        // returns the IDs to the caller on success.
                        if (save(riskAssessment)) {
                            Intent output = new Intent();
                            output.putExtra("DRSID", _location.DRSID);
                            output.putExtra("LocationID", _location.ID);
                            getActivity().setResult(Activity.RESULT_OK, output);
                            getActivity().finish();
                        }
                    }
                }
            }

            if(requestCode == SIGNATURE_REQUEST){
                // The disclaimer number is read back from the result to choose which disclaimer
                // fields to update.
                int id = data.getIntExtra("DisclaimerID",0);
                if(resultCode == Activity.RESULT_OK) {
                    byte[] signature = data.getByteArrayExtra("Signature");
                    boolean remove = data.getBooleanExtra("Remove", false);

                    // A signed result stores the signer's name and the signature; a removal resets
                    // the flag and name and restores the button label.
                    switch (id) {
                        case 1:
                            if(!remove) {
                                _location.Disclaimer1Name = data.getStringExtra("DisclaimerName");
                                // The stored signature is replaced only by a non-empty one, though
                                // the name is always updated.
                                if (signature != null && 0 < signature.length) {
                                    _location.Disclaimer1Data = signature;
                                }
                            }else {
                                _location.Disclaimer1Required = false;
                                _location.Disclaimer1Name = "";
                                ((Button)getView().findViewById(R.id.proceedDisclaimerButton)).setText("Proceed "+"Disclaimer");
                            }
                            break;
                        case 2:
                            if(!remove) {
                                _location.Disclaimer2Name = data.getStringExtra("DisclaimerName");
                                if (signature != null && 0 < signature.length) {
                                    _location.Disclaimer2Data = signature;
                                }
                            }else {
                                _location.Disclaimer2Required = false;
                                _location.Disclaimer2Name = "";
                                ((Button)getView().findViewById(R.id.completeDisclaimerButton)).setText("Complete "+"Disclaimer");
                            }
                            break;
                    }
                }else if(resultCode == Activity.RESULT_CANCELED){
                    // On cancel, the required flag set before launching is cleared unless a signer
                    // name is already stored.
                    switch (id) {
                        case 1:
                            if(TextUtils.isEmpty(_location.Disclaimer1Name))
                                _location.Disclaimer1Required = false;
                            break;
                        case 2:
                            if(TextUtils.isEmpty(_location.Disclaimer2Name))
                                _location.Disclaimer2Required = false;
                            break;
                    }
                }

                // Every signature result, signed, removed or cancelled, is saved straight away.
                save();
            }

        } catch (Exception ex) {
            String errorMessage = "Failed to save DRS Risk Assessment and Location";
            errorMessage += " RequestCode=" + requestCode;
            errorMessage += " ResultCode=" + resultCode;
            errorMessage += " DRSID=" + _drsID;
            errorMessage += " LocationID=" + _locationID;
            errorMessage += " JobID=" + _jobID;
            TApplication.LogError(new Throwable(errorMessage, ex), getContext());
            throw ex;
        }
    }

    /**
     * Blank or null text becomes 0; otherwise Double.parseDouble reads it, for example "12.5"
     * gives 12.5, and text that is not a number throws NumberFormatException to the caller.
     */
    private double parseDouble(String source) {
        if (source == null || source.length() == 0) return 0;

        return Double.parseDouble(source);
    }

}
