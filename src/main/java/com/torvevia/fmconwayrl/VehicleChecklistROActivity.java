/*
 * Shows a read-only view of a vehicle's checklist: it reads the vehicle ID from the launching
 * intent, then shows the vehicle registration and, when the vehicle has a checklist, its start
 * mileage and stored answers. All checklist questions are then grouped by subsection into header
 * and question Items and passed to VehicleChecklistROAdapter. Any failure while loading is logged
 * through TApplication.LogError, and the screen stays open with whatever was filled in by then.
 */
package com.torvevia.fmconwayrl;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistAnswerEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistQuestionsEntity;
import com.torvevia.fmconwayrl.Database.Vehicles.VehicleEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class VehicleChecklistROActivity extends BaseActivity {
    DatabaseManager _dbManager;
    int _vehicleID;
    private boolean hasSignature;
    VehicleChecklistROAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_checklist_ro);

        // All loading steps sit in one try block, so the first failure stops the rest of the
        // loading and is only logged.
        try {
            // get vehicle id
            _vehicleID = this.getIntent().getIntExtra("VehicleID", 0);
            _dbManager = TApplication.getDatabase(this);
            hasSignature = false;
            // Starts empty so that, when the vehicle has no checklist, every question still shows,
            // unanswered.
            List<VehicleChecklistAnswerEntity> answers = new ArrayList<>();

            setupToolbar("Vehicle Checklist");

            // 0 is the default when the intent has no VehicleID extra, so a missing ID ends
            // loading here.
            if (_vehicleID == 0) {
                throw new Exception("VehicleChecklist - Vehicle ID is 0");
            }
            // The adapter is attached before any data is loaded; loadChecklists fills it later
            // through setQuestions.
            adapter = new VehicleChecklistROAdapter();

            RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.checklist_items);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            mRecyclerView.setAdapter(adapter);

            SQLiteDatabase db = _dbManager.getReadableDatabase();

            // get vehicle
            VehicleEntity vehicle = VehicleEntity.get(_vehicleID, db);

            // An unknown vehicle ID stops loading before the checklist is read.
            if (vehicle == null) {
                throw new Exception("VehicleChecklist - failed to load Vehicle with ID " + _vehicleID);
            }
            ((TextView) findViewById(R.id.vehicle_text)).setText(vehicle.Reg);

            // get the existing checklist for this vehicle, if any
            VehicleChecklistEntity checklist = VehicleChecklistEntity.getByVehicle(_vehicleID, db);

            // set mileage and load answers
            if (checklist != null) {
                ((TextView) findViewById(R.id.checklist_item_mileage)).setText(String.valueOf(checklist.StartMileage));
                // Replaces the empty list with the answers stored for this checklist.
                answers = VehicleChecklistAnswerEntity.get(checklist.ID, db);
            }

            // load questions
            loadChecklists(VehicleChecklistQuestionsEntity.get(db), answers);

        } catch (Exception ex) {
            TApplication.LogError(new Throwable("VehicleChecklist.Create", ex), this);
        }
    }

    /**
     * Builds the flat row list: for each subsection, a header Item followed by that subsection's
     * question Items, each carrying its stored answer when one matches.
     */
    private void loadChecklists(List<VehicleChecklistQuestionsEntity> questionEntities, List<VehicleChecklistAnswerEntity> answerEntities) {
        List<VehicleChecklistROAdapter.Item> questions = new ArrayList<>();

        try {

            // group questions by subsection
            HashMap<String, List<VehicleChecklistROAdapter.Item>> groups = new LinkedHashMap<>();

            for(VehicleChecklistQuestionsEntity questionEntity : questionEntities) {

                VehicleChecklistROAdapter.Item item = new VehicleChecklistROAdapter.Item(questionEntity);

                // Linear search per question: the first answer whose QuestionID matches is used,
                // and a question with no match keeps the blank answer made by the Item
                // constructor.
                for (VehicleChecklistAnswerEntity answer : answerEntities) {
                    if (answer.QuestionID == item.questionID) {
                        item.answer = answer;
                        break;
                    }
                }

                // Questions with no subsection are grouped under an empty key, so they get a
                // header row with an empty title.
                String key = "";
                if(questionEntity.Subsection != null)
                    key = questionEntity.Subsection;

                // The first question of a subsection creates its list; later ones are appended to
                // it.
                if(groups.get(key) != null) {
                    groups.get(key).add(item);
                } else {
                    groups.put(key, new ArrayList<>());
                    groups.get(key).add(item);
                }
            }

            // Sections keep the order of their first question, and within a section questions keep
            // the order they were loaded in.
            for(String key : groups.keySet())
            {
                // Example: questions A in S1, B in S2 and C in S1 give the rows S1 header, A, C,
                // S2 header, B.
                questions.add(new VehicleChecklistROAdapter.Item(key));
                questions.addAll(groups.get(key));
            }

            // Handed over only after the whole list is built, so a failure while grouping leaves
            // the adapter empty.
            adapter.setQuestions(questions);
        } catch (Exception ex) {
            TApplication.LogError(new Throwable("Failed to load Checklist (VehicleID=" + _vehicleID + ")", ex), this);
        }
    }

    /**
     * Reads the checklist through VehicleChecklistEntity.get by vehicle ID and puts its start
     * mileage into the mileage field.
     */
    private void loadChecklistAnswers(SQLiteDatabase db) {
        VehicleChecklistEntity checklist = VehicleChecklistEntity.get(_vehicleID, db);

        ((EditText)findViewById(R.id.checklist_item_mileage)).setText(checklist.StartMileage);

    }
}
