/*
 * Edits one DRS record inside the detail pager. It reads the job and DRS IDs from its arguments
 * and loads the entity on every resume, filling the date, order number, notes and type fields. It
 * writes the entity back on pause and after each type or date change. Start and end buttons follow
 * whether the DRS has locations and an end date, and each load tells the host activity to show or
 * hide the other tabs. Starting goes through DRSLocationActivity for a result; ending requires
 * finished locations and, where needed, materials.
 */
package com.torvevia.fmconwayrl.DRS;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.torvevia.fmconwayrl.Constants;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.DRS.DRSLocation.DRSLocationActivity;
import com.torvevia.fmconwayrl.Database.DRS.DRSEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSMaterialBrandsEntity;
import com.torvevia.fmconwayrl.Database.Lookups.OperationalTypesEntity;
import com.torvevia.fmconwayrl.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DRSDetailFragment extends Fragment {

    EditText _startDate;
    EditText _endDate;
    EditText _customerOrderNo;
    EditText _notes;
    Spinner _drsTypeSpinner;

    /**
     * Stays null while _drsID is 0, so save and the type listener do nothing for a DRS that does
     * not exist yet.
     */
    DRSEntity _drs;
    /**
     * Set from the arguments and replaced by the ID returned from DRSLocationActivity; any value
     * above 0 makes load read the record.
     */
    int _drsID;
    int _jobID;
    /**
     * Operational types sorted by Order in onCreateView; spinner positions index straight into
     * this list.
     */
    List<OperationalTypesEntity> types;
    private DRSFragmentAdapter.DRSDetailListener listener;

    public DRSDetailFragment() {

    }

    public static DRSDetailFragment newInstance(String param1, String param2) {
        return new DRSDetailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments: DRSFragmentAdapter supplies both keys, and a missing key falls back
        // to 0, meaning no DRS yet.
        Bundle args = getArguments();
        _drsID = args.getInt("DRSID", 0);
        _jobID = args.getInt("JobID", 0);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on each resume picks up changes made in activities launched from here, such as
        // the DRS ID returned to onActivityResult.
        load();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persists whatever the watchers and pickers changed while the page was visible.
        save();
    }

    private void save() {
        // Nothing to write until a DRS record has been loaded.
        if (_drs != null) {

            SQLiteDatabase db = TApplication.getDatabase(getContext()).getWritableDatabase();

            _drs.persist(db);
        }
    }

    /**
     * Maps a stored type ID to its spinner position by linear search over the sorted list; returns
     * -1 when no type has that ID.
     */
    private int getDRSTypePosition(int drsType) {



        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).ID == drsType) {
                return i;
            }
        }

        return -1;
    }

    private void load() {
        // A zero ID skips loading and leaves _drs null, so the code below shows only the start
        // button and hides the other tabs.
        if (_drsID > 0) {
            SQLiteDatabase db = TApplication.getDatabase(getActivity()).getReadableDatabase();
            _drs = DRSEntity.get(_drsID, db);

            // The ID no longer matches a record, so the screen closes instead of showing empty
            // fields.
            if (_drs == null) {
                getActivity().finish();
                return;
            }

            // 24-hour pattern, so a time of 9:05 pm shows as 21:05.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");

            if (_drs.StartDate != null) {
                _startDate.setText(format.format(_drs.StartDate));
            } else {
                _startDate.setText("DRS not started");
            }

            if (_drs.EndDate != null) {
                _endDate.setText(format.format(_drs.EndDate));
            } else {
                _endDate.setText("DRS not completed");
            }

            if (_drs.CustomerOrderNo != null) {
                _customerOrderNo.setText(_drs.CustomerOrderNo);
            }

            // Fields become editable only once a record exists to receive their edits.
            _customerOrderNo.setEnabled(true);
            _customerOrderNo.setHint("");

            _notes.setText(_drs.Notes);
            _notes.setEnabled(true);
            _notes.setHint("");

            // Selecting the stored type can fire the spinner listener, which writes the same type
            // back and saves.
            _drsTypeSpinner.setSelection(getDRSTypePosition(_drs.drsType));
            _drsTypeSpinner.setEnabled(true);

            if (_drs != null) {
                // Watchers are attached after the fields are filled, so the first fill does not
                // write back into _drs. Each keystroke then updates the entity in memory only, and
                // onPause persists it.
                _notes.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        _drs.Notes = s.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                _customerOrderNo.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        _drs.CustomerOrderNo = s.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        }

        // The host is cast directly, so this fragment expects to live inside DRSDetailActivity.
        DRSDetailActivity activity = (DRSDetailActivity) getActivity();
        // Three button states: locations and an end date hide the end button and the bottom bar;
        // locations without an end date show end and hide start; no locations, or no record, show
        // only start.
        if (_drs != null && _drs.HasLocations) {

            if(_drs.EndDate != null){
                getView().findViewById(R.id.fragment_job_drs_endDrs).setVisibility(View.GONE);
                getView().findViewById(R.id.bottom_button_layout).setVisibility(View.GONE);
            } else{
                getView().findViewById(R.id.fragment_job_drs_endDrs).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.fragment_job_drs_startDrs).setVisibility(View.GONE);
            }

            if (activity != null) {
                // Passes the DRS ID so the activity shows all four tabs; the else branch passes 0
                // to drop back to the single Job Details tab.
                activity.reloadFragments(_drsID);
            }
        } else {

            getView().findViewById(R.id.fragment_job_drs_endDrs).setVisibility(View.GONE);
            getView().findViewById(R.id.fragment_job_drs_startDrs).setVisibility(View.VISIBLE);

            if (activity != null) {
                activity.reloadFragments(0);
            }
        }

        // Listeners are set on every load; setting one again replaces the previous listener rather
        // than adding a second.
        getView().findViewById(R.id.fragment_job_drs_startDrs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDrs();
            }
        });

        getView().findViewById(R.id.fragment_job_drs_endDrs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing unless a record with locations is loaded at the moment of the tap.
                if (_drs != null && _drs.HasLocations) {
                    endDrs();
                }
            }
        });



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drsdetail, container, false);

        _startDate = view.findViewById(R.id.fragment_job_drs_startDate);
        _endDate = view.findViewById(R.id.fragment_job_drs_endDate);
        _customerOrderNo = view.findViewById(R.id.fragment_job_drs_customerOrderNo);
        _notes = view.findViewById(R.id.fragment_job_drs_notes);
        _drsTypeSpinner = view.findViewById(R.id.fragment_job_drs_type);

        SQLiteDatabase db = TApplication.getDatabase(getContext()).getReadableDatabase();
        // Types are read from the local database each time the view is created.
        types = OperationalTypesEntity.get(db);
        //sort types based on order number
        types.sort((type1, type2) -> Integer.compare(type1.Order, type2.Order));
        ArrayAdapter<OperationalTypesEntity> drsTypesAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item,  types);
        drsTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _drsTypeSpinner.setAdapter(drsTypesAdapter);
        // Position i indexes the same sorted list given to the adapter, so types.get(i) is the
        // chosen type.
        _drsTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (_drs != null) {
                    _drs.drsType = types.get(i).ID;
                    // A type change is saved at once rather than waiting for onPause.
                    save();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });




        // Two-step picker: the chosen date is held in a Calendar captured by the time listener,
        // which completes it with hour and minute. Seconds and milliseconds keep the values from
        // the moment the date was picked.
        DatePickerDialog.OnDateSetListener dateStart = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, final int year, final int month, final int day) {

                final Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                // DatePicker months are zero-based like Calendar.MONTH, so month 0 (January)
                // passes through unchanged.
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minutes) {

                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minutes);

                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                        // Only an existing start date is replaced; a DRS not yet started keeps a
                        // null StartDate.
                        if (_drs != null) {
                            if (_drs.StartDate != null) {
                                _drs.StartDate = calendar.getTime();
                                _startDate.setText(format.format(calendar.getTime()));

                                save();
                            }

                        }
                    }
                };

                // The time dialog opens at the current start time; StartDate is set here because
                // the start field opens this picker only when it has a value.
                Calendar current = Calendar.getInstance();
                current.setTime(_drs.StartDate);

                new TimePickerDialog(getContext(), timeSetListener, current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), true).show();
            }


        };

        // Same date-then-time flow as dateStart, applied to EndDate.
        DatePickerDialog.OnDateSetListener dateEnd = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, final int year, final int month, final int day) {

                final Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minutes) {

                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minutes);

                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");


                        // Reached only from the end field's click, which requires a loaded _drs
                        // with an EndDate.
                        _drs.EndDate = calendar.getTime();
                        _endDate.setText(format.format(calendar.getTime()));
                        save();
                    }
                };

                Calendar current = Calendar.getInstance();
                current.setTime(_drs.EndDate);

                new TimePickerDialog(getContext(), timeSetListener, current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), true).show();
            }


        };

        // Dates can only be changed, not first set: the picker opens only when the record already
        // has that date, starting on its current day.
        _startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_drs != null) {
                    if (_drs.StartDate != null) {
                        Calendar current = Calendar.getInstance();
                        current.setTime(_drs.StartDate);

                        DatePickerDialog dialog = new DatePickerDialog(getContext(), dateStart, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
                        dialog.show();
                    }

                }

            }
        });

        _endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_drs != null) {
                    if (_drs.EndDate != null) {
                        Calendar current = Calendar.getInstance();
                        current.setTime(_drs.EndDate);

                        DatePickerDialog dialog = new DatePickerDialog(getContext(), dateEnd, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
                        dialog.show();
                    }

                }
            }
        });

        return view;
    }

    /**
     * Hands the job ID, the current DRS ID (0 before one exists) and the selected type ID to
     * DRSLocationActivity; request code 1 marks the reply that onActivityResult handles.
     */
    private void startDrs() {
        Intent intent = new Intent(getActivity(), DRSLocationActivity.class);
        intent.putExtra("JobID", _jobID);
        intent.putExtra("DRSID", _drsID);
        OperationalTypesEntity entity = (OperationalTypesEntity) _drsTypeSpinner.getSelectedItem();
        intent.putExtra("DRS_type",entity.ID);

        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the returned DRS ID replaces _drsID, so the next load reads that record. The
        // location activity then opens again for the returned location, or 0 if none was sent.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            _drsID = data.getIntExtra("DRSID", 0);
            Intent intent = new Intent(getActivity(), DRSLocationActivity.class);
            intent.putExtra("JobID", _jobID);
            intent.putExtra("DRSID", _drsID);
            OperationalTypesEntity entity = (OperationalTypesEntity) _drsTypeSpinner.getSelectedItem();
            intent.putExtra("DRS_type",entity.ID);
            intent.putExtra("LocationID", data.getIntExtra("LocationID", 0));
            startActivity(intent);
        }
    }

    private void endDrs() {
        // Checks run in order and stop at the first failure: unfinished locations, then missing
        // materials. needsMaterials is queried only when no materials exist, because &&
        // short-circuits.
        if (!checkLocationsEnded()) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Unfinished Locations")
                    .setMessage("You must finish all the locations before you can complete this DRS.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        } else if (!materialsCheck() && needsMaterials()) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Material Required")
                    .setMessage("You must add a material to the DRS before you can complete it.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        } else {

            new AlertDialog.Builder(getContext())
                    .setTitle("End DRS")
                    .setMessage("Are you sure you want to end this DRS.")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The end time is the moment of confirmation, and it is saved before
                            // the screen closes.
                            _drs.EndDate = new Date();

                            save();

                            // Closes the screen while a host activity is attached; with none, the
                            // fragment reloads itself instead.
                            if(getActivity() != null){
                                getActivity().finish();
                            }else{
                                load();
                            }
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();

        }
    }

    /**
     * True when every location has an end date; a DRS with no locations passes.
     */
    private boolean checkLocationsEnded() {
        SQLiteDatabase db = TApplication.getDatabase(getActivity()).getReadableDatabase();
        List<DRSLocationEntity> locations = DRSLocationEntity.getAll(_drsID, db);

        for (DRSLocationEntity loc : locations) {
            if (loc.EndDate == null)
                return false;
        }

        return true;
    }

    /**
     * True when at least one material brand is recorded against this DRS.
     */
    private boolean materialsCheck() {
        SQLiteDatabase db = TApplication.getDatabase(getActivity()).getReadableDatabase();
        List<DRSMaterialBrandsEntity> materials = DRSMaterialBrandsEntity.getAll(_drsID, db);

        return materials.size() > 0;
    }

    /**
     * Asks DRSLocationEntity.areMaterialsRequired about this DRS; endDrs blocks on missing
     * materials only when this is true.
     */
    private boolean needsMaterials() {
        SQLiteDatabase db = TApplication.getDatabase(getActivity()).getReadableDatabase();
        return DRSLocationEntity.areMaterialsRequired(_drsID, db);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The listener is taken from the host activity; a host of another type is logged and
            // leaves listener null.
            listener = (DRSDetailActivity) context;
        } catch (ClassCastException e) {
            Log.e(Constants.APP_TAG, e.toString());
        }
    }
}
