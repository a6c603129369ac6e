/*
 * Runs an end-of-day checklist for one vehicle. onCreate shows the vehicle's registration,
 * prefills the mileage and fuel fields and loads the checklist questions into a RecyclerView
 * adapter. A submit from a button or from Enter on either number field calls completeChecklist,
 * which runs save inside one database transaction and closes the screen with the new checklist ID
 * only when save returns a positive value. save requires a mileage first, then a signature, then
 * an answer to every question. A missing signature opens a dialog that stores the signature, sets
 * the shared hasSignature flag and calls completeChecklist again, and any answer of 0 sends an
 * HTML failure email in the background.
 */
package com.torvevia.fmconwayrl;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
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

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleEodChecklistActivity extends BaseActivity  {
    /**
     * Vehicle row ID taken from the "VehicleID" extra, or 0 when the extra is absent; it is used
     * for lookups, the result intent and every saved row.
     */
    int _vehicleID;
    DatabaseManager _dbManager;

    VehicleChecklistAdapter adapter;
    /**
     * Set true only by the signature dialog's finish button and never reset while the activity
     * lives, so once signed, later save calls skip the dialog.
     */
    private boolean hasSignature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_eod_checklist);

        _vehicleID = getIntent().getIntExtra("VehicleID", 0);
        _dbManager = TApplication.getDatabase(this);
        hasSignature = false;
        setupToolbar("Vehicle end of day Checklist");

        findViewById(R.id.fuel_layout).setVisibility(View.GONE);

        adapter = new VehicleChecklistAdapter();

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.checklist_items);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        SQLiteDatabase db = _dbManager.getReadableDatabase();
        ((EditText)findViewById(R.id.checklist_item_mileage)).getText().clear();
        ((EditText)findViewById(R.id.checklist_item_fuel)).getText().clear();

        VehicleEntity vehicle = VehicleEntity.get(_vehicleID, db);

        // When the vehicle has job rows, the first row's end readings prefill the fields;
        // otherwise the vehicle's stored mileage and fuel are used. If the vehicle is not found,
        // finish() is requested but onCreate carries on, so the questions and key listeners are
        // still set up.
        if (vehicle != null) {
            ((TextView)findViewById(R.id.vehicle_text)).setText(vehicle.Reg);
            List<JobVehicleEntity> jvs = JobVehicleEntity.getAllForVehicle(_vehicleID, db);
            if( jvs.size() > 0 ) {
                ((EditText)findViewById(R.id.checklist_item_mileage)).setText(String.valueOf(jvs.get(0).EndMileage));
                ((EditText)findViewById(R.id.checklist_item_fuel)).setText(String.valueOf(jvs.get(0).EndFuel));
            } else {
                ((EditText)findViewById(R.id.checklist_item_mileage)).setText(String.valueOf(vehicle.Mileage));
                ((EditText)findViewById(R.id.checklist_item_fuel)).setText(String.valueOf(vehicle.Fuel));
            }



        } else
            finish();

        List<VehicleChecklistQuestionsEntity> questions = VehicleChecklistQuestionsEntity.get(db, true);
        loadChecklists(questions);

        // Enter or D-pad centre on key down submits the checklist like the button does; the key-up
        // of the same press and all other keys return false and reach the field as usual.
        findViewById(R.id.checklist_item_mileage).setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                            || (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // Hide keyboard
                        Utils.hideKeyboard(VehicleEodChecklistActivity.this);
                        // Perform action on key press
                        completeChecklist(null);
                        return true;
                    }
                }

                return false;
            }
        });

        // Same submit shortcut for the fuel field.
        findViewById(R.id.checklist_item_fuel).setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                            || (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // Hide keyboard
                        Utils.hideKeyboard(VehicleEodChecklistActivity.this);
                        // Perform action on key press
                        completeChecklist(null);
                        return true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Takes a View so a layout button can call it; the key listeners and the signature dialog pass
     * null. A 0 from save, caused by a missing mileage, signature or answer, keeps the screen open
     * for the user to correct.
     */
    public void completeChecklist(View view) {
        int checklistID = this.save();

        if(checklistID > 0){
            Intent intent = new Intent();
            intent.putExtra("VehicleID", _vehicleID);
            intent.putExtra("ChecklistID", checklistID);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    /**
     * Wraps each question in an adapter item in the order given; save later walks these items by
     * index, skips header items, and redraws a single row through refresh(i).
     */
    private void loadChecklists(List<VehicleChecklistQuestionsEntity> questions){

        List<VehicleChecklistAdapter.Item> items = new ArrayList<>();
        for(VehicleChecklistQuestionsEntity question : questions){
            items.add(new VehicleChecklistAdapter.Item(question));
        }
        adapter.setQuestions(items);
    }

    /**
     * Returns the committed checklist ID, or 0 when a check fails and the transaction is rolled
     * back. The checks run in order (mileage, signature, answers), so the signature is asked for
     * before any unanswered questions are marked.
     */
    private int save() {
        SQLiteDatabase db =  _dbManager.getWritableDatabase();
        db.beginTransaction();

        int result = 0;

        try {
            // Vehicle Checklist
            VehicleChecklistEntity vcEntity = new VehicleChecklistEntity();
            vcEntity.VehicleID = _vehicleID;
            vcEntity.Date = new Date();
            String endMileage = ((EditText)findViewById(R.id.checklist_item_mileage)).getText().toString();
            // Empty text becomes 0. For example "48210" gives 48210, while both an empty field and
            // "0" fail the mileage check below; the fuel value has no such check.
            vcEntity.EndMileage = endMileage.length() == 0 ? 0 : Integer.parseInt(endMileage);
            String endFuel = ((EditText)findViewById(R.id.checklist_item_fuel)).getText().toString();
            vcEntity.EndFuel = endFuel.length() == 0 ? 0 : Integer.parseInt(endFuel);


            boolean fail = false;
            List<VehicleChecklistAnswerEntity> inserted = new ArrayList<>();
            if(vcEntity.EndMileage == 0){
                ((EditText)findViewById(R.id.checklist_item_mileage)).setError("Please enter the vehicle's current mileage.");
                fail = true;
            }

            if(!fail){

                // The checklist row is written before the signature check so that vcEntity.ID
                // exists to hand to the dialog; when the signature is missing, this row is rolled
                // back with the rest of the failed transaction.
                vcEntity.persist(db);

                if(!hasSignature){
                    fail = true;
                    // The dialog does not block. save returns 0 now, and the dialog's finish
                    // button later calls completeChecklist, which runs save again from the start
                    // with hasSignature true.
                    createSignatureBox(vcEntity.ID);
                }

                if(!fail) {

                    // Links this checklist to the crew's uncompleted day by setting checklistEndID
                    // on the wagon row for this vehicle and day. This happens in the same
                    // transaction, so it is undone too if an answer turns out to be missing.
                    TodayEntity today = TodayEntity.getUncompleted(User.getAuthenticationToken(this).CrewID, db);
                    DRSWagonEntity wagonEntity = DRSWagonEntity.get(_vehicleID, today.ID, db);
                    wagonEntity.checklistEndID = vcEntity.ID;
                    wagonEntity.persist(db);

                    boolean hasValidationFail = false;
                    List<Pair<String,String>> failedItems = new ArrayList<>();

                    // Each question item is checked even after a failure so that all unanswered
                    // rows are flagged in one pass. The answers already given are still persisted
                    // but are discarded if any answer is missing.
                    for(int i = 0; i < adapter.getItems().size(); i++){
                        VehicleChecklistAdapter.Item item = adapter.getItems().get(i);
                        if(!item.isHeader()){
                            VehicleChecklistAnswerEntity answer = item.getAnswer();
                            answer.VehicleChecklistID = vcEntity.ID;

                            // A null Answer means the question was left unanswered; the row is
                            // flagged and only that row is redrawn.
                            if(answer.Answer == null){
                                item.setValidationFail(true);
                                adapter.refresh(i);
                                fail = true;
                            } else {
                                item.setValidationFail(false);
                                // Only answers with no ID before this save are tracked, so that
                                // the rollback step can clear the IDs they are about to receive.
                                if(answer.ID == 0)
                                    inserted.add(answer);
                                answer.persist(db);


                                // An answer of 0 counts as a failed check, and its question text
                                // and Reason become one entry in the failure email.
                                if(answer.Answer == 0){
                                    failedItems.add(new Pair<>(item.getQuestion(), item.getAnswer().Reason));
                                    hasValidationFail = true;
                                }
                            }

                            // The reason flag is cleared on every non-header item, whatever its
                            // answer.
                            item.setValidationReasonFail(false);
                        }
                    }

                    // The email goes out when any answer is 0, and only when no answer was missing,
                    // so that this save is kept.
                    if(hasValidationFail && !fail){
                        // Sent before setTransactionSuccessful, but only on the path that goes on
                        // to commit, because fail is false here.
                        sendChecklistFailureEmail(vcEntity, failedItems);

                    }
                }
            }


            // Returning inside the try still runs the finally block, and because
            // setTransactionSuccessful was skipped, every row written in this call is discarded.
            // The answers inserted here lose the IDs of their dropped rows, so the next save
            // inserts them again.
            if(fail) {
                for(VehicleChecklistAnswerEntity answer : inserted)
                    answer.ID = 0;
                return 0;
            }

            db.setTransactionSuccessful();
            // The committed ID is what completeChecklist puts in the result intent as
            // "ChecklistID".
            result = vcEntity.ID;
        }
        finally {
            db.endTransaction();
        }

        return result;
    }

    private void createSignatureBox(int id) {
        // Builds the signature dialog; cancelling it leaves hasSignature false, so the next submit
        // opens it again.
        View view = getLayoutInflater().inflate(R.layout.signature_view, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.DialogTheme).setView(view)
                .setCancelable(true)
                .create();

        final TextView idCrewName = (TextView) view.findViewById(R.id.idCrewName);
        // The crew-name label in the shared layout is not used for vehicle checklists.
        idCrewName.setVisibility(View.GONE);

        // The pad is created in code and added to fill the container. Its white background is what
        // the finish button's pixel scan treats as blank.
        final SignatureView _signature = new SignatureView(this, null);

        view.findViewById(R.id.idClear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                _signature.clear();
            }
        });

        _signature.setBackgroundColor(Color.WHITE);
        RelativeLayout signatureContainer = (RelativeLayout) view.findViewById(R.id.signatureContainer);
        signatureContainer.addView(_signature, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        view.findViewById(R.id.idFinish).setOnClickListener(new View.OnClickListener() {
            public void onClick(View finishView) {
                Bitmap bitmap = _signature.save();

                // If no signature, don't save yet, show an error message
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                // This local flag shadows the activity field of the same name, which is why the
                // field is set through the qualified activity reference below.
                boolean hasSignature = false;
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                for (int pixel: pixels){
                    // White is the background set on the pad, so any other
                    // pixel counts as ink. The loop does not stop at the first hit and always
                    // scans the whole bitmap.
                    if (pixel != Color.WHITE) {
                        hasSignature = true;
                    }
                }

                if(!hasSignature)
                {
                    // A blank pad only shows this message; the dialog stays open and nothing is
                    // stored.
                    new AlertDialog.Builder(VehicleEodChecklistActivity.this).setMessage("Your signature is required").setTitle("Signature").show();
                } else
                {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The signature is stored as PNG-encoded bytes.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] signatureImage = stream.toByteArray();

                    VehicleChecklistSignatureEntity vcs = new VehicleChecklistSignatureEntity();
                    vcs.Signature = signatureImage;
                    vcs.VehicleChecklistID = id;
                    vcs.VehicleID = _vehicleID;
                    // Written straight to the database outside save's transaction, under the
                    // checklist ID that save passed to this dialog.
                    vcs.persist(_dbManager.getWritableDatabase());

                    VehicleEodChecklistActivity.this.hasSignature = true;
                    alertDialog.dismiss();
                    // Runs the submit again, which now passes the signature check.
                    completeChecklist(null);
                }
            }
        });

        alertDialog.show();
    }

    private void sendChecklistFailureEmail(final VehicleChecklistEntity vehicleChecklistEntity, final List<Pair<String,String>> failedItems) {
        SQLiteDatabase db = _dbManager.getReadableDatabase();

        VehicleEntity entity = VehicleEntity.get(vehicleChecklistEntity.VehicleID, db);

        // The logo resource's text is placed at the very start of the HTML body.
        String companyLogo = getCompanyLogo();

        List<String> html = new ArrayList<>();
        String htmlBody = companyLogo
                + "<h2>Example Contractors Ltd</h2>"
                + "An <b>end of day</b> Vehicle Checklist failure has been recorded as below:<br>"
                + "<br><h3>" + entity.Type + " (" + entity.Reg + ")</h3>";

        // Each failed item becomes a bold question followed by an indented reason; for example
        // ("Tyres", "Worn") gives "<b>Tyres</b><br>&nbsp;&nbsp; Reason failed: Worn".
        for(Pair<String,String> item : failedItems){
            html.add("<b>"+item.first+"</b><br>"
                    + "&nbsp;&nbsp; Reason failed: " + item.second);
        }

        // Each entry gets a bullet and is followed by a blank line.
        for(String failedItem : html){
            htmlBody += "&#8226; " + failedItem+"<br><br>";
        }

        // A footer from a string resource closes the body.
        htmlBody += getString(R.string.vehicle_checklist_email_footer_link);

        try {
            final JSONObject jsonBody = new JSONObject();
            // The recipients come from a string resource, not from the checklist data.
            jsonBody.put("to", getResources().getString(R.string.vehicle_checklist_failure_email_list));
            jsonBody.put("subject", "Vehicle Checklist Failure");
            jsonBody.put("body", htmlBody);

            // The JSON is built on the calling thread, and only the service call runs in the
            // background task.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    ServiceManager serviceManager = new ServiceManager(getApplicationContext());

                    try {
                        serviceManager.sendVehicleChecklistFailureEmail(jsonBody, new ServiceManager.ServiceRequest() {

                            @Override
                            public void onComplete() {
                                Log.d("EMAIL", "Vehicle checklist complete Email sent");
                            }

                            @Override
                            public void onError(Throwable error) {
                                // failed to send email, show notification
                                Notification n = new NotificationCompat.Builder(getApplicationContext())
                                        .setSmallIcon(R.drawable.logo_icon)
                                        .setContentTitle("Vehicle Checklist Email")
                                        .setContentText("Vehicle checklist email failed").build();

                                NotificationManager notificationManager =
                                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                                // The fixed notification ID 1 makes repeated failures replace a
                                // single notification.
                                notificationManager.notify(1, n);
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
     * Reads the raw text resource line by line and returns it with a newline after each line; for
     * example the lines "a" and "b" give "a\nb\n".
     */
    public String getCompanyLogo() {
        //Get the text file
        InputStream is = getApplicationContext().getResources().openRawResource(R.raw.hi_ways_logo_txt);

        StringBuffer stringBuffer = new StringBuffer();

        //Check we read it from the file ok
        if(is!=null)
        {
            //Setup the reader
            InputStreamReader inputStreamReader = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(inputStreamReader);

            String line;

            try {

                while (( line = reader.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }

            } catch (IOException e) {
                // On a read error the text read so far is returned, which is "" if nothing was
                // read.
                System.out.println(e.toString());
                System.out.println("Could not find file ");
            }finally {
                try {
                    // The stream is closed in every case, and any error from closing is ignored.
                    is.close();
                } catch (Throwable ignore) {}
            }
        }
        return stringBuffer.toString();
    }
}
