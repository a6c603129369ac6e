package com.torvevia.fmconwayrl.DRS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.torvevia.fmconwayrl.TestSupport.clickButton;
import static com.torvevia.fmconwayrl.TestSupport.clickRow;
import static com.torvevia.fmconwayrl.TestSupport.idle;
import static com.torvevia.fmconwayrl.TestSupport.page;
import static com.torvevia.fmconwayrl.TestSupport.sign;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.CrewActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.DRSLocationActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.DRSLocationRiskAssessmentActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.Items.activities.DRSLocationItemActionActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.Items.activities.DRSLocationItemActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.Items.activities.DRSLocationItemApplicationActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.Items.activities.DRSLocationItemColourActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.Items.activities.DRSLocationItemMaterialActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.Items.activities.DRSLocationItemsActivity;
import com.torvevia.fmconwayrl.DRS.DRSMaterial.DRSMaterialItemActivity;
import com.torvevia.fmconwayrl.DRS.DRSMaterial.DRSMaterialListActivity;
import com.torvevia.fmconwayrl.Database.DRS.DRSEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentSignatureEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.Job.BriefingChecklistActivity;
import com.torvevia.fmconwayrl.Job.JobActivity;
import com.torvevia.fmconwayrl.Job.JobDetailActivity;
import com.torvevia.fmconwayrl.R;
import com.torvevia.fmconwayrl.TestSupport;
import com.torvevia.fmconwayrl.Today.TodayActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The way to job 5001's DRS screens as a crew goes: signed in, the day started on Today with John
 * Smith and Peter Jones as its crew, the job opened from the jobs list, then its DRSs tab.
 */
abstract class DrsScreens {

    static final int JOB = 5001;

    Application app;
    ActivityController<JobDetailActivity> job;
    ActivityController<DRSDetailActivity> detail;

    @Before
    public void openTheJobsDrsTab() throws Exception {
        // spinners report a selection with the selected row's view, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        TodayActivity today = Robolectric.buildActivity(TodayActivity.class, TestSupport.signInAndLoad()).setup().get();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.1);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        today.findViewById(R.id.today_start_today).performClick();
        today.findViewById(R.id.today_add_crew).performClick();
        CrewActivity crew = Robolectric.buildActivity(CrewActivity.class, TestSupport.nextStarted(today, CrewActivity.class)).setup().get();
        RecyclerView staff = crew.findViewById(R.id.crewRecyclerView);
        TestSupport.waitFor(() -> staff.getAdapter().getItemCount() == 4);
        for (int i = 0; i < 4; i++) {
            idle();
            View row = staff.findViewHolderForAdapterPosition(i).itemView;
            String name = ((TextView) row.findViewById(R.id.crew_member_name)).getText().toString();
            if (name.equals("John Smith") || name.equals("Peter Jones"))
                row.findViewById(R.id.addCrewMember).performClick();
        }

        today.findViewById(R.id.today_jobs).performClick();
        JobActivity jobs = Robolectric.buildActivity(JobActivity.class, TestSupport.nextStarted(today, JobActivity.class)).setup().get();
        ListView list = page(jobs.findViewById(R.id.jobPager), 0).findViewById(R.id.liJobs);
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        clickRow(list, JOB);
        BriefingChecklistActivity briefing = Robolectric.buildActivity(BriefingChecklistActivity.class,
                TestSupport.nextStarted(jobs, BriefingChecklistActivity.class)).setup().get();
        briefing.findViewById(R.id.idSave).performClick();
        job = Robolectric.buildActivity(JobDetailActivity.class, TestSupport.nextStarted(briefing, JobDetailActivity.class)).setup();
    }

    @After
    public void defaultSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The job's DRSs tab. */
    View drsTab() {
        return page(job.get().findViewById(R.id.jobDetailPager), 2);
    }

    /** Opens a new DRS from the DRSs tab's add button. */
    void newDrs() {
        drsTab().findViewById(R.id.addDrs).performClick();
        detail = Robolectric.buildActivity(DRSDetailActivity.class, TestSupport.nextStarted(job.get(), DRSDetailActivity.class)).setup();
    }

    /**
     * A new DRS of the given type, started at a first location named "Mill Lane" whose risk
     * assessment the crew sign. Returns the location screen the detail screen then opens on it.
     */
    ActivityController<DRSLocationActivity> startDrs(String type) {
        newDrs();
        pick(detail.get().findViewById(R.id.fragment_job_drs_type), type);
        detail.get().findViewById(R.id.fragment_job_drs_startDrs).performClick();
        Intent first = startedForResult(detail);
        ActivityController<DRSLocationActivity> location = Robolectric.buildActivity(DRSLocationActivity.class, first).setup();
        ((EditText) location.get().findViewById(R.id.location_location)).setText("Mill Lane");
        location.get().findViewById(R.id.drslocation_start).performClick();
        signRiskAssessment(location);
        assertTrue(location.get().isFinishing());
        returnTo(detail, first, location.get());
        return Robolectric.buildActivity(DRSLocationActivity.class, TestSupport.nextStarted(detail.get(), DRSLocationActivity.class)).setup();
    }

    /** Passes every question of the risk assessment the location screen opened, agrees, and has each crew member sign. */
    void signRiskAssessment(ActivityController<DRSLocationActivity> location) {
        Intent asked = startedForResult(location);
        DRSLocationRiskAssessmentActivity assessment = Robolectric.buildActivity(DRSLocationRiskAssessmentActivity.class, asked).setup().get();
        idle();
        RecyclerView questions = assessment.findViewById(R.id.idRecyclerView);
        for (int i = 0; i < questions.getChildCount(); i++) {
            View pass = questions.getChildAt(i).findViewById(R.id.checklist_item_pass);
            if (pass != null)
                pass.performClick();
        }
        ((RadioGroup) assessment.findViewById(R.id.idAgree)).getChildAt(0).performClick();
        clickButton(assessment, "Save");
        for (int signed = 0; signed < 3 && !assessment.isFinishing(); signed++) {
            android.app.AlertDialog pad = ShadowAlertDialog.getLatestAlertDialog();
            sign(pad.findViewById(R.id.signatureContainer));
            pad.findViewById(R.id.idFinish).performClick();
        }
        assertTrue(assessment.isFinishing());
        returnTo(location, asked, assessment);
    }

    /** Adds a location from the Locations & Items tab; risks unchanged copies the first location's risk assessment. */
    void addLocation(String name) {
        page(detail.get().findViewById(R.id.drsPager), 1).findViewById(R.id.drsli_fab).performClick();
        DRSLocationActivity location = Robolectric.buildActivity(DRSLocationActivity.class,
                TestSupport.nextStarted(detail.get(), DRSLocationActivity.class)).setup().get();
        ((EditText) location.findViewById(R.id.location_location)).setText(name);
        location.findViewById(R.id.drslocation_start).performClick();
        assertEquals("Have any of the risks changed?", message());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(location.isFinishing());
    }

    /** Opens a location from the Locations & Items tab. */
    ActivityController<DRSLocationActivity> openLocation(int locationID) {
        detail.pause().resume();
        clickRow(page(detail.get().findViewById(R.id.drsPager), 1).findViewById(R.id.drsli_list), locationID);
        return Robolectric.buildActivity(DRSLocationActivity.class, TestSupport.nextStarted(detail.get(), DRSLocationActivity.class)).setup();
    }

    /**
     * Adds an item from the location's Items tab through the chain, taking the first choice at each
     * step (job 5001: Renew marking, Thermoplastic, White, Screed, CEN100W). Saving closes every
     * screen of the chain.
     */
    void addItem(ActivityController<DRSLocationActivity> location, String quantity) {
        page(location.get().findViewById(R.id.drslocation_pager), 1).findViewById(R.id.drslocation_new_item).performClick();
        location.pause();
        Activity step = Robolectric.buildActivity(DRSLocationItemActionActivity.class,
                TestSupport.nextStarted(location.get(), DRSLocationItemActionActivity.class)).setup().get();
        List<Activity> chain = new ArrayList<>();
        List<Intent> asked = new ArrayList<>();
        for (Class<? extends Activity> next : List.of(DRSLocationItemMaterialActivity.class, DRSLocationItemColourActivity.class,
                DRSLocationItemApplicationActivity.class, DRSLocationItemsActivity.class, DRSLocationItemActivity.class)) {
            ListView choices = step.findViewById(R.id.search_list);
            choices.performItemClick(choices.getChildAt(0), 0, 0);
            Intent intent = shadowOf(step).getNextStartedActivityForResult().intent;
            assertEquals(next.getName(), intent.getComponent().getClassName());
            chain.add(step);
            asked.add(intent);
            step = Robolectric.buildActivity(next, intent).setup().get();
        }
        ((EditText) step.findViewById(R.id.item_quantity)).setText(quantity);
        clickButton(step, "Save");
        for (int i = chain.size() - 1; i >= 0; i--) {
            shadowOf(chain.get(i)).receiveResult(asked.get(i), shadowOf(step).getResultCode(), null);
            step = chain.get(i);
        }
        assertTrue(step.isFinishing());
        location.resume();
    }

    /** Picks the location's status in its list. */
    static void pickStatus(DRSLocationActivity location, String status) {
        pick(location.findViewById(R.id.location_status), status);
    }

    /** Picks the entry with this text in the list. */
    static void pick(Spinner list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(text))
                list.setSelection(i);
        }
        idle();
    }

    /** Presses End and confirms. */
    static void end(DRSLocationActivity location) {
        location.findViewById(R.id.drslocation_end).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Adds a DRS material from the Materials tab: the first brand (Thermoplastic white 25 kg) with this quantity. */
    void addMaterial(String quantity) {
        page(detail.get().findViewById(R.id.drsPager), 2).findViewById(R.id.drsmaterial_new_item).performClick();
        DRSMaterialListActivity brands = Robolectric.buildActivity(DRSMaterialListActivity.class,
                TestSupport.nextStarted(detail.get(), DRSMaterialListActivity.class)).setup().get();
        ((ListView) brands.findViewById(R.id.drsmaterial_list)).getChildAt(0).performClick();
        assertTrue(brands.isFinishing());
        DRSMaterialItemActivity material = Robolectric.buildActivity(DRSMaterialItemActivity.class,
                TestSupport.nextStarted(brands, DRSMaterialItemActivity.class)).setup().get();
        ((EditText) material.findViewById(R.id.drsmaterial_item_quantity)).setText(quantity);
        ((EditText) material.findViewById(R.id.drsmaterial_item_batchno)).setText("B1");
        clickButton(material, "Save");
        assertTrue(material.isFinishing());
        detail.pause().resume();
    }

    /** The one DRS of the job and the open day. */
    DRSEntity drs() {
        List<DRSEntity> all = DRSEntity.getAll(JOB, TodayEntity.getUncompleted(3, db()).ID, db());
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** The staff who signed the risk assessment. */
    List<Integer> signers(RiskAssessmentEntity assessment) {
        List<Integer> staff = new ArrayList<>();
        for (RiskAssessmentSignatureEntity signature : RiskAssessmentSignatureEntity.getSignatures(assessment.ID, db()))
            staff.add(signature.StaffID);
        staff.sort(null);
        return staff;
    }

    /** The app's database; its screens close it now and then, so it is fetched afresh each time. */
    SQLiteDatabase db() {
        return TApplication.getDatabase(app).getWritableDatabase();
    }

    /** Pauses the screen as the screen it started for a result comes up, and returns that screen's intent. */
    static Intent startedForResult(ActivityController<?> screen) {
        screen.pause();
        return shadowOf(screen.get()).getNextStartedActivityForResult().intent;
    }

    /** Hands the finished screen's result back and resumes the screen that asked for it, unless that one has closed. */
    static void returnTo(ActivityController<?> screen, Intent asked, Activity finished) {
        shadowOf(screen.get()).receiveResult(asked, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        if (!screen.get().isFinishing())
            screen.resume();
        idle();
    }

    /** The message of the dialog on top. */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the dialog on top. */
    static void answer(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }
}
