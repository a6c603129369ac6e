/*
 * Shows one vehicle's start-of-day checklist, takes answers plus mileage and fuel, and saves them
 * against the crew's open day. onCreate reads the vehicle ID from the intent and prefills mileage
 * and fuel from the first job-vehicle row or the vehicle record. It then overrides them from a
 * saved checklist if one exists, and fills the adapter with questions grouped by subsection.
 * completeChecklist calls save, which writes inside one database transaction and, while no
 * signature has been taken, opens a signature dialog and returns false; that dialog's finish
 * button stores the signature and calls completeChecklist again. After a committed save the start
 * checklist is sent in the background, failed answers trigger an HTML email, and the user returns
 * to TodayActivity.
 */
package com.torvevia.fmconwayrl;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.SignatureView;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Core.Utils;
import com.torvevia.fmconwayrl.Database.DRS.DRSWagonEntity;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Jobs.JobVehicleEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistAnswerEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistQuestionsEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistSignatureEntity;
import com.torvevia.fmconwayrl.Database.Vehicles.VehicleEntity;
import com.torvevia.fmconwayrl.Service.ServiceManager;
import com.torvevia.fmconwayrl.Today.TodayActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleChecklistActivity extends BaseActivity {

    /**
     * Comes from the "VehicleID" intent extra; 0 means the extra was missing and onCreate stops
     * setting up.
     */
    int _vehicleID;
    SimpleDateFormat _serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    VehicleChecklistAdapter adapter;
    /**
     * Starts false for every activity instance and becomes true only when the signature dialog
     * stores a signature; save reads it to decide whether to ask for one.
     */
    private boolean hasSignature;
    DatabaseManager _dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_checklist);

        // Any exception here, including the zero-ID one thrown below, goes to the catch at the
        // end, which logs it and skips the remaining setup steps.
        try {
            _vehicleID = getIntent().getIntExtra("VehicleID", 0);
            _dbManager = TApplication.getDatabase(this);
            hasSignature = false;

            setupToolbar("Vehicle Checklist");

            if (_vehicleID == 0) {
                throw new Exception("VehicleChecklist - Vehicle ID is 0");
            }

            // Only the layout is hidden: the fuel field is still prefilled below and parsed in
            // save, so its value is still stored.
            LinearLayout fuelLayout = (LinearLayout) findViewById(R.id.fuel_layout);
            fuelLayout.setVisibility(View.GONE);
            adapter = new VehicleChecklistAdapter();
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.checklist_items);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setAdapter(adapter);

            final SQLiteDatabase db = _dbManager.getReadableDatabase();
            VehicleEntity vehicle = VehicleEntity.get(_vehicleID, db);
            if (vehicle == null)
                throw new Exception("VehicleChecklist - failed to load Vehicle with ID " + _vehicleID);

            List<JobVehicleEntity> jobVehicleEntities = JobVehicleEntity.getAllForVehicle(_vehicleID, db);

            // Only the first row returned by getAllForVehicle is used, so its start mileage and
            // fuel win over the vehicle's own values whenever any job-vehicle row exists.
            if (jobVehicleEntities.size() > 0) {
                EditText mileageSet = (EditText) findViewById(R.id.checklist_item_mileage);
                mileageSet.setText(String.valueOf(jobVehicleEntities.get(0).StartMileage));
            } else {
                EditText mileageSet = (EditText) findViewById(R.id.checklist_item_mileage);
                mileageSet.setText(String.valueOf(vehicle.Mileage));
            }

            if (jobVehicleEntities.size() > 0) {
                ((EditText) findViewById(R.id.checklist_item_fuel)).setText(String.valueOf(jobVehicleEntities.get(0).StartFuel));
            } else {
                ((EditText) findViewById(R.id.checklist_item_fuel)).setText(String.valueOf(vehicle.Fuel));
            }

            List<VehicleChecklistQuestionsEntity> questions = VehicleChecklistQuestionsEntity.get(db);
            // Must run after the prefill above, because loadChecklistAnswers overwrites mileage
            // and fuel with a saved checklist's values when one exists.
            loadChecklists(questions);

            // pressing enter on the mileage field completes the checklist
            findViewById(R.id.checklist_item_mileage).setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_DOWN keeps a single press from saving twice on its
                    // key-up; returning true consumes the key.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                            Utils.hideKeyboard(VehicleChecklistActivity.this);
                            completeChecklist(null);
                            return true;
                        }
                    }
                    return false;
                }
            });

        } catch (Exception ex) {
            TApplication.LogError(new Throwable("VehicleChecklist.Create", ex), this);
        }
    }

    /**
     * Navigation happens only when save returns true; it returns false on validation errors and
     * when it has just opened the signature dialog, which calls this method again itself.
     * CLEAR_TOP drops any activities above an existing TodayActivity, and finish closes this
     * screen.
     */
    public void completeChecklist(View view) {
        if (save()) {
            Intent intent = new Intent(this, TodayActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Each question is paired with its saved answer, looked up by the vehicle's checklist ID and
     * the question ID, or starts unanswered when there is no checklist or no answer. Items are
     * grouped by subsection in first-seen order because LinkedHashMap keeps insertion order:
     * questions A (Lights), B (Tyres), C (Lights) end up as A, C, B.
     */
    private void loadChecklists(List<VehicleChecklistQuestionsEntity> questions) {

        List<VehicleChecklistAdapter.Item> items = new ArrayList<>();

        VehicleChecklistEntity checklist = VehicleChecklistEntity.getByVehicle(_vehicleID, _dbManager.getReadableDatabase());

        try {
            Map<String, List<VehicleChecklistAdapter.Item>> subsectionList = new LinkedHashMap<>();

            for (VehicleChecklistQuestionsEntity question : questions) {

                VehicleChecklistAnswerEntity checklistAnswer = null;
                //load any answers if necessary
                if (checklist != null)
                    checklistAnswer = VehicleChecklistAnswerEntity.get(checklist.ID, question.ID, _dbManager.getReadableDatabase());

                VehicleChecklistAdapter.Item item;
                if (checklistAnswer != null)
                    item = new VehicleChecklistAdapter.Item(checklistAnswer, question);
                else
                    item = new VehicleChecklistAdapter.Item(question);

                // A null subsection maps to "", so all questions without one share one group.
                String subsectionName = question.Subsection != null ? question.Subsection : "";
                if (subsectionList.get(subsectionName) != null) {
                    subsectionList.get(subsectionName).add(item);
                } else {
                    subsectionList.put(subsectionName, new ArrayList<VehicleChecklistAdapter.Item>());
                    subsectionList.get(subsectionName).add(item);
                }
            }

            Set<String> keys = subsectionList.keySet();
            for (String key : keys) {
                items.addAll(subsectionList.get(key));
            }

            adapter.setQuestions(items);

            loadChecklistAnswers(checklist);

        } catch (Exception ex) {
            TApplication.LogError(new Throwable("Failed to load Checklist (VehicleID=" + _vehicleID + ")", ex), this);
        }
    }

    private void loadChecklistAnswers(VehicleChecklistEntity checklist) {
        // With no saved checklist the values prefilled in onCreate stay as they are.
        if (checklist == null)
            return;

        ((EditText) findViewById(R.id.checklist_item_mileage)).setText(String.valueOf(checklist.StartMileage));
        ((EditText) findViewById(R.id.checklist_item_fuel)).setText(String.valueOf(checklist.StartFuel));
    }

    /**
     * Returns true only after the transaction is marked successful. The vehicle's existing
     * checklist row is reused when there is one, so repeated saves update the same checklist, and
     * its date is reset to now on every call.
     */
    private boolean save() {
        SQLiteDatabase db = _dbManager.getWritableDatabase();
        db.beginTransaction();
        try {

            VehicleChecklistEntity checklist = VehicleChecklistEntity.getByVehicle(_vehicleID, _dbManager.getReadableDatabase());
            if (checklist == null) {
                checklist = new VehicleChecklistEntity();
                checklist.VehicleID = _vehicleID;
            }

            checklist.Date = new Date();

            boolean hasError = false;
            List<VehicleChecklistAnswerEntity> inserted = new ArrayList<>();
            String mileage = ((EditText) findViewById(R.id.checklist_item_mileage)).getText().toString();
            // Empty text becomes 0, which the mileage check below rejects; non-numeric text makes
            // parseInt throw, and the exception leaves save after the finally block ends the
            // transaction.
            checklist.StartMileage = mileage.length() == 0 ? 0 : Integer.parseInt(mileage);

            String fuel = ((EditText) findViewById(R.id.checklist_item_fuel)).getText().toString();
            // Unlike mileage, an empty fuel field is stored as 0 without any error.
            checklist.StartFuel = fuel.length() == 0 ? 0 : Integer.parseInt(fuel);

            if (checklist.StartMileage == 0) {
                ((EditText) findViewById(R.id.checklist_item_mileage)).setError("Please enter the vehicle's current mileage.");
                hasError = true;
            }

            // final so the async task below can use it
            final DRSWagonEntity entity = new DRSWagonEntity();

            if (hasError == false) {

                // Persisted before the signature check so that checklist.ID exists for the
                // signature dialog and for the answers written below.
                checklist.persist(db);

                // Without a signature the dialog opens and hasError is set, so nothing else is
                // written, the transaction is not committed and the user stays on this screen.
                if (hasSignature == false) {
                    createSignatureBox(checklist.ID);
                    hasError = true;
                }

                if (hasError == false) {
                    // get the crew's uncompleted today record and store the start checklist against it

                    int crewId = User.getAuthenticationToken(this).CrewID;

                    TodayEntity today = TodayEntity.getUncompleted(crewId, db);
                    // A vehicle already on the day keeps its one row, so persist updates it
                    DRSWagonEntity existing = DRSWagonEntity.get(_vehicleID, today.ID, db);
                    // The end-checklist ID is carried over so that rewriting the start link does
                    // not clear a link to an end checklist that is already stored.
                    if (existing != null) { entity.ID = existing.ID; entity.checklistEndID = existing.checklistEndID; }
                    entity.TodayID = today.ID;
                    entity.WagonID = _vehicleID;
                    entity.checklistStartID = checklist.ID;
                    entity.persist(db);

                    List<Pair<String, String>> failures = new ArrayList<>();
                    boolean hasFailureItem = false;

                    // loop over adapter items
                    for (int i = 0; i < adapter.getItems().size(); i++) {
                        // get each item from the adapter (headers are skipped)
                        VehicleChecklistAdapter.Item item = adapter.getItems().get(i);
                        // The loop does not stop at the first unanswered item, so every missing
                        // answer is flagged and redrawn through refresh(i) in one pass.
                        if (!item.isHeader()) {

                            VehicleChecklistAnswerEntity answer = item.getAnswer();
                            answer.VehicleChecklistID = checklist.ID;
                            // A null Answer means the question was not answered; 0 is a recorded
                            // failure, and its question text and reason are collected for the
                            // email.
                            if (answer.Answer == null) {
                                item.setValidationFail(true);
                                adapter.refresh(i);
                                hasError = true;
                            } else {
                                item.setValidationFail(false);

                                // An ID of 0 marks a new row, so the rollback path below can reset
                                // these IDs after the transaction is dropped.
                                if (answer.ID == 0)
                                    inserted.add(answer);
                                answer.persist(db);

                                if (answer.Answer == 0) {
                                    failures.add(new Pair<>(item.getQuestion(), item.getAnswer().Reason));
                                    hasFailureItem = true;
                                }
                            }
                            // Cleared for every question row whatever its answer.
                            item.setValidationReasonFail(false);
                        }
                    }

                    // send email if a question failed, and only when the save is kept
                    if (hasFailureItem && !hasError)
                        sendChecklistFailureEmail(checklist, failures);

                }
            }

            // Returning here skips setTransactionSuccessful, so the finally block's endTransaction
            // rolls back everything persisted in this call. The answers inserted here lose the
            // IDs of their dropped rows, so the next save inserts them again.
            if (hasError) {
                for (VehicleChecklistAnswerEntity answer : inserted)
                    answer.ID = 0;
                return false;
            }

            // Only marks the commit; endTransaction in the finally block performs it, so the
            // background send below starts before the commit actually happens.
            db.setTransactionSuccessful();

            // send the checklist
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {

                    // Runs on a background thread and sends the start checklist by the ID captured
                    // in entity after it was persisted.
                    ServiceManager sm = new ServiceManager(getApplicationContext());
                    sm.sendStartChecklist(entity.checklistStartID, new ServiceManager.ServiceRequest() {
                        @Override
                        public void onComplete() {
                            Notification notification = new NotificationCompat.Builder(getApplicationContext())
                                    .setSmallIcon(R.drawable.logo_icon)
                                    .setContentTitle("Vehicle Checklist")
                                    .setContentText("Vehicle checklist successfully sent to back office")
                                    .build();

                            NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            // Both outcomes post notification ID 1, as does the email error
                            // notification, so a newer one replaces any earlier one still showing.
                            mNotifyManager.notify(1, notification);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Notification notification = new NotificationCompat.Builder(getApplicationContext())
                                    .setSmallIcon(R.drawable.logo_icon)
                                    .setContentTitle("Vehicle Checklist")
                                    .setContentText("Vehicle checklist submission failed, this will be sent during the End of Day submission.")
                                    .build();

                            NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            mNotifyManager.notify(1, notification);
                        }
                    });

                    return null;
                }
            }.execute();

        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Builds a cancelable dialog with a SignatureView added in code and the crew name hidden.
     * Cancelling it leaves hasSignature false, so the next save opens the dialog again. The Clear
     * button wipes the strokes.
     */
    private void createSignatureBox(final int vehicleChecklistID) {
        LayoutInflater inflater = getLayoutInflater();
        View signatureLayout = inflater.inflate(R.layout.signature_view, null);

        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogTheme)
                .setView(signatureLayout)
                .setCancelable(true).create();

        TextView _txtCrewName = (TextView) signatureLayout.findViewById(R.id.idCrewName);
        _txtCrewName.setVisibility(View.GONE);

        final SignatureView _signature = new SignatureView(this, null);

        // setup the view for the signature
        signatureLayout.findViewById(R.id.idClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _signature.clear();
            }
        });
        // The white background is what the Finish check relies on to tell strokes apart from empty
        // canvas.
        _signature.setBackgroundColor(Color.WHITE);
        ((RelativeLayout) signatureLayout.findViewById(R.id.signatureContainer)).addView(_signature, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // setup the finish button
        signatureLayout.findViewById(R.id.idFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap signature = _signature.save();
                // One int per pixel, so an 800 by 400 signature copies 320,000 values.
                int[] pixels = new int[signature.getWidth() * signature.getHeight()];
                signature.getPixels(pixels, 0, signature.getWidth(), 0, 0, signature.getWidth(), signature.getHeight());

                // This local shadows the field; the field is only set further down through
                // VehicleChecklistActivity.this.
                boolean hasSignature = false;
                for (int i = 0; i < pixels.length; i++) {
                    // The signature view is given a white background, so any pixel of another
                    // colour counts as a stroke.
                    if (pixels[i] != Color.WHITE) hasSignature = true;
                }

                // make sure a signature was entered
                if (hasSignature == false) {
                    new AlertDialog.Builder(VehicleChecklistActivity.this).setMessage("Your signature is required").setTitle("Signature").show();
                } else {
                    //put signature
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so Android ignores the quality value of 100.
                    signature.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();

                    //do the signature entity
                    VehicleChecklistSignatureEntity signatureEntity = new VehicleChecklistSignatureEntity();
                    signatureEntity.Signature = byteArray;
                    signatureEntity.VehicleChecklistID = vehicleChecklistID;
                    signatureEntity.VehicleID = _vehicleID;
                    // Written straight to the writable database, outside save's transaction, which
                    // was already ended when this dialog was shown.
                    signatureEntity.persist(_dbManager.getWritableDatabase());
                    VehicleChecklistActivity.this.hasSignature = true;
                    dialog.dismiss();

                    // Runs save again, now with hasSignature true, so the answers are validated
                    // and persisted and the screen closes if all are valid.
                    completeChecklist(null);
                }
            }
        });

        dialog.show();
    }

    /**
     * The body is HTML made of the logo text, a heading, the vehicle's type and registration, then
     * one bullet per failure with the question in bold and its reason below. The recipients and
     * footer come from string resources, and the request is sent off the main thread.
     */
    private void sendChecklistFailureEmail(final VehicleChecklistEntity checklistEntity, List<Pair<String, String>> failures) {
        VehicleEntity vehicle = VehicleEntity.get(checklistEntity.VehicleID, _dbManager.getReadableDatabase());
        String companyLogo = getCompanyLogo();

        List<String> failureItems = new ArrayList<>();

        String body = companyLogo + "<h2>Acme Roadworks</h2>A <b>start of day</b> Vehicle Checklist failure has been recorded as below:" +
                "<br><br>" +
                "<h3>" + vehicle.Type + " (" + vehicle.Reg + ")</h3>";

        for (Pair<String, String> failure : failures) {
            // String.valueOf turns a null reason into the text "null"; only the reason is
            // HTML-encoded, and the question text goes in as it is.
            failureItems.add("<b>" + failure.first + "</b><br>&nbsp;&nbsp; Reason failed: " + TextUtils.htmlEncode(String.valueOf(failure.second)));
        }


        for (String failureItem : failureItems)
            body += "&#8226; " + failureItem + "<br><br>";

        body += getString(R.string.vehicle_checklist_email_footer_link);

        try {
            final JSONObject jsonBody = new JSONObject();
            jsonBody.put("to", getResources().getString(R.string.vehicle_checklist_failure_email_list));
            jsonBody.put("subject", "Vehicle Checklist Failure");
            jsonBody.put("body", body);

            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    ServiceManager serviceManager = new ServiceManager(getApplicationContext());
                    try {
                        // A JSONException from this call is caught inside the background task and
                        // only printed, so the activity never learns of it.
                        serviceManager.sendVehicleChecklistFailureEmail(jsonBody, new ServiceManager.ServiceRequest() {
                            @Override
                            public void onComplete() {
                                Log.d("EMAIL", "Vehicle checklist complete Email sent");
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // Only failures are shown to the user; a successful send is just
                                // logged under the "EMAIL" tag.
                                Notification notification = new NotificationCompat.Builder(getApplicationContext())
                                        .setSmallIcon(R.drawable.logo_icon)
                                        .setContentTitle("Vehicle Checklist Email")
                                        .setContentText("Vehicle checklist email failed")
                                        .build();
                                NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                mNotifyManager.notify(1, notification);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the raw resource line by line and appends a newline after each line, so a non-empty
     * result ends with "\n". The result goes in front of the email body.
     */
    public String getCompanyLogo() {
        StringBuffer logo = new StringBuffer();
        InputStream is = this.getApplicationContext().getResources().openRawResource(R.raw.hi_ways_logo_txt);
        try {
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(is));
            String line;

            if (is != null) {
                while ((line = buffreader.readLine()) != null) {
                    logo.append(line + "\n");
                }
            }

        } catch (IOException e) {
            // On a read error whatever was read so far is still returned, which may be an empty
            // string.
            System.out.println(e.toString());
            System.out.println("Could not find file ");
        } finally {
            try {
                // Closing in finally releases the resource stream on both paths, and any error
                // from close is ignored.
                is.close();
            } catch (Throwable ignore) {
            }
        }
        return logo.toString();
    }
}
