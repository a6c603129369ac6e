/*
 * Covers the day's vehicles as the Today screen handles them: picking them in the Vehicles screen,
 * the start-of-day checklist with its signature pad, the read-only view of a saved checklist, and
 * the end of day with each vehicle's end-of-day checklist. Every test starts from a signed-in,
 * started day (startDay), and checks the result in the app's database and in the files the test
 * server stores under its folders. Helpers find checklist rows by their title text, press their
 * answer buttons and sign the pad. sentTo waits for server files, because they arrive some time
 * after the screen saves.
 */
package com.torvevia.fmconwayrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.torvevia.fmconwayrl.TestSupport.clickButton;
import static com.torvevia.fmconwayrl.TestSupport.idle;
import static com.torvevia.fmconwayrl.TestSupport.read;
import static com.torvevia.fmconwayrl.TestSupport.row;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DRS.DRSEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationItemEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSWagonEntity;
import com.torvevia.fmconwayrl.Database.EndOfDay;
import com.torvevia.fmconwayrl.Database.Today.TodayCrewEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistAnswerEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistEntity;
import com.torvevia.fmconwayrl.Database.VehicleChecklists.VehicleChecklistSignatureEntity;
import com.torvevia.fmconwayrl.Service.SyncScheduler;
import com.torvevia.fmconwayrl.Today.TodayActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * The day's vehicles: switched on through the start-of-day checklist, its read-only view, and the
 * end of day with each vehicle's end-of-day checklist. Signing draws on the real pad, which needs
 * native graphics (in the legacy mode strokes leave the pad white).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayChecklistTest {

    /**
     * State shared by each test and its helpers: the application, one writable database handle,
     * the Today screen with its controller, and the ID of the open day.
     */
    Application context;
    SQLiteDatabase db;
    ActivityController<TodayActivity> todayController;
    TodayActivity today;
    int dayId;

    /** Signed in as jsmith (crew 3) with the seed loaded, and the day started on Today. */
    @Before
    public void startDay() throws Exception {
        // signInAndLoad returns the intent that opens Today once signed in with the seed loaded;
        // setup runs Today's lifecycle up to resumed.
        todayController = Robolectric.buildActivity(TodayActivity.class, TestSupport.signInAndLoad()).setup();
        today = todayController.get();
        today.findViewById(R.id.today_start_today).performClick();
        context = RuntimeEnvironment.getApplication();
        db = TApplication.getDatabase(context).getWritableDatabase();
        // The uncompleted day of crew 3 is the one Start Today just made. Its ID ties wagons, crew
        // and sheets to the day.
        dayId = TodayEntity.getUncompleted(3, db).ID;
    }

    @Test
    public void vehiclesAreSearchedSwitchedOnThroughTheirChecklistAndSwitchedOff() throws Exception {
        ActivityController<ExtraVehicleActivity> vehicles = openVehicles();
        ListView list = vehicles.get().findViewById(R.id.vehicles);
        // openVehicles has already waited for these three rows.
        assertEquals(Arrays.asList("FM18 VNC", "FM19 LRA", "FM20 LRB"), regs(list));   // those of today's jobs

        ((SearchView) vehicles.get().findViewById(R.id.search_bar)).setQuery("lra", false);
        assertEquals(Arrays.asList("FM19 LRA"), regs(list));
        list.getChildAt(0).findViewById(R.id.select_vehicle).performClick();
        Intent intent = TestSupport.nextStarted(vehicles.get(), VehicleChecklistActivity.class);
        // Switching the vehicle on opens its checklist for vehicle ID 101 but does not add the
        // vehicle to the day yet.
        assertEquals(101, intent.getIntExtra("VehicleID", 0));
        assertFalse(DRSWagonEntity.exists(dayId, 101, db));
        VehicleChecklistActivity checklist = openChecklist(intent, "120400");
        press(checklist, null, R.id.checklist_item_pass);
        clickButton(checklist, "Save");
        sign(ShadowAlertDialog.getLatestAlertDialog());
        // Only a saved, signed checklist puts the vehicle on the day.
        assertTrue(DRSWagonEntity.exists(dayId, 101, db));

        vehicles.pause().resume();
        // After the resume the list is drawn again; the test waits until FM19 LRA is back at the
        // top with its switch on.
        TestSupport.waitFor(() -> regs(list).get(0).equals("FM19 LRA"));
        CompoundButton onDay = list.getChildAt(0).findViewById(R.id.select_vehicle);
        assertTrue(onDay.isChecked());
        // Switching the vehicle off takes it off the day at once, with no checklist.
        onDay.performClick();
        assertFalse(DRSWagonEntity.exists(dayId, 101, db));

        vehicles.get().findViewById(R.id.addMoreVehicles).performClick();
        TestSupport.waitFor(() -> regs(list).equals(Arrays.asList("FM21 LRD", "FM22 SPR")));   // all other vehicles

        // left for a checklist that is not saved and come back to, the screen still lists all
        // other vehicles, as its button shows
        list.getChildAt(0).findViewById(R.id.select_vehicle).performClick();
        // The checklist is started but never built, so nothing is saved before the Vehicles screen
        // resumes.
        TestSupport.nextStarted(vehicles.get(), VehicleChecklistActivity.class);
        vehicles.pause().resume();
        TestSupport.waitFor(() -> !((CompoundButton) list.getChildAt(0).findViewById(R.id.select_vehicle)).isChecked());
        assertEquals(Arrays.asList("FM21 LRD", "FM22 SPR"), regs(list));
    }

    @Test
    public void theStartChecklistIsSignedSavedAndSentWithAFailureEmail() throws Exception {
        VehicleChecklistActivity checklist = openChecklist(switchOn("FM19 LRA"), null);
        // The editable checklist lists only the five questions, in the order the seed loads them.
        // The read-only view adds section headings.
        assertEquals(Arrays.asList("Tyres and wheels", "Lights and beacons", "Mirrors and windscreen", "Brakes", "Lining equipment secure"), rows(checklist));   // as loaded
        // The mileage field opens filled with 120345 before it is overwritten.
        assertEquals("120345", ((EditText) checklist.findViewById(R.id.checklist_item_mileage)).getText().toString());
        ((EditText) checklist.findViewById(R.id.checklist_item_mileage)).setText("120401");
        // Order matters here: every row is passed first, and the two later presses replace those
        // answers.
        press(checklist, null, R.id.checklist_item_pass);
        press(checklist, "Lining equipment secure", R.id.checklist_item_na);
        press(checklist, "Lights and beacons", R.id.checklist_item_fail);
        ((EditText) question(checklist, "Lights and beacons").findViewById(R.id.checklist_item_reason)).setText("Offside beacon broken");

        clickButton(checklist, "Save");
        AlertDialog pad = ShadowAlertDialog.getLatestAlertDialog();
        // Finish on a blank pad brings up a message and saves nothing.
        pad.findViewById(R.id.idFinish).performClick();
        assertEquals("Your signature is required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(VehicleChecklistEntity.getByVehicle(101, db));
        sign(pad);

        // A saved checklist sends the user back to Today and closes itself.
        TestSupport.nextStarted(checklist, TodayActivity.class);
        assertTrue(checklist.isFinishing());
        VehicleChecklistEntity saved = VehicleChecklistEntity.getByVehicle(101, db);
        assertEquals(120401, saved.StartMileage);
        assertEquals(saved.ID, DRSWagonEntity.get(101, dayId, db).checklistStartID);
        assertEquals(1, VehicleChecklistSignatureEntity.getSignatures(saved.ID, db).size());
        List<VehicleChecklistAnswerEntity> answers = VehicleChecklistAnswerEntity.get(saved.ID, db);
        assertEquals(5, answers.size());
        // Answers are stored as 1 for pass, 0 for fail and 2 for N/A. Question 102 is Lights and
        // beacons, 105 is Lining equipment secure and 101 is Tyres and wheels.
        assertEquals(Integer.valueOf(0), VehicleChecklistAnswerEntity.get(saved.ID, 102, db).Answer);
        assertEquals("Offside beacon broken", VehicleChecklistAnswerEntity.get(saved.ID, 102, db).Reason);
        assertEquals(Integer.valueOf(2), VehicleChecklistAnswerEntity.get(saved.ID, 105, db).Answer);
        assertEquals(Integer.valueOf(1), VehicleChecklistAnswerEntity.get(saved.ID, 101, db).Answer);

        // sentTo waits until the server's startofdaychecklist folder holds a file with this
        // mileage; the failure e-mail is looked up the same way.
        String sent = sentTo("startofdaychecklist", "\"StartMileage\":120401");
        assertTrue(sent.contains("\"VehicleID\":101"));
        assertTrue(sent.contains("\"Reason\":\"Offside beacon broken\""));
        String email = sentTo("email", "Offside beacon broken");
        assertTrue(email.contains("Lights and beacons") && email.contains("FM19 LRA"));

        todayController.pause().resume();
        // After the resume, Today counts and lists the vehicle.
        assertEquals("Vehicles (1):", ((TextView) today.findViewById(R.id.today_extra_vehicles)).getText().toString());
        assertEquals("FM19 LRA", ((TextView) listRow(today.findViewById(R.id.extraVehicles), 0).findViewById(R.id.crew_vehicle_name)).getText().toString());
    }

    @Test
    public void aVehicleOnTodayShowsItsSavedChecklistReadOnly() throws Exception {
        VehicleChecklistActivity checklist = openChecklist(switchOn("FM19 LRA"), "120402");
        press(checklist, null, R.id.checklist_item_pass);
        press(checklist, "Brakes", R.id.checklist_item_fail);
        ((EditText) question(checklist, "Brakes").findViewById(R.id.checklist_item_reason)).setText("Handbrake weak");
        clickButton(checklist, "Save");
        sign(ShadowAlertDialog.getLatestAlertDialog());

        todayController.pause().resume();
        ListView vehicles = today.findViewById(R.id.extraVehicles);
        vehicles.performItemClick(listRow(vehicles, 0), 0, 0);
        Intent intent = TestSupport.nextStarted(today, VehicleChecklistROActivity.class);
        VehicleChecklistROActivity readOnly = Robolectric.buildActivity(VehicleChecklistROActivity.class, intent).setup().get();

        assertEquals("FM19 LRA", ((TextView) readOnly.findViewById(R.id.vehicle_text)).getText().toString());
        // The read-only view adds the section headings Exterior, Cab and Equipment between the
        // questions.
        assertEquals(Arrays.asList("Exterior", "Tyres and wheels", "Lights and beacons", "Cab", "Mirrors and windscreen", "Brakes",
                "Equipment", "Lining equipment secure"), rows(readOnly));
        assertEquals("120402", ((TextView) readOnly.findViewById(R.id.checklist_item_mileage)).getText().toString());
        TextView failed = question(readOnly, "Brakes").findViewById(R.id.checklist_item_reason);
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertEquals("Handbrake weak", failed.getText().toString());
        // The reason field shows only on a failed question.
        assertEquals(View.GONE, question(readOnly, "Tyres and wheels").findViewById(R.id.checklist_item_reason).getVisibility());
    }

    @Test
    public void endOfDayTakesEachVehiclesChecklistThenEndsTheDayAndSchedulesTheSync() throws Exception {
        vehicleAndCrewOnDay();
        // A finished sheet whose location has a non-zero status. Together with the vehicle and
        // crew member, this meets the requirements shown as ticks below.
        sheet(dayId, 3);
        today.findViewById(R.id.today_eod).performClick();
        Intent eodIntent = TestSupport.nextStarted(today, EndOfDayActivity.class);
        EndOfDayActivity eod = Robolectric.buildActivity(EndOfDayActivity.class, eodIntent).setup().get();

        for (int tick : new int[] {R.id.eod_location_items, R.id.eod_location_finished, R.id.eod_drs_material, R.id.eod_location_status, R.id.eod_drs_finished})
            assertEquals(R.drawable.tick2, shadowOf(((ImageView) eod.findViewById(tick)).getDrawable()).getCreatedFromResId());
        assertEquals("1", ((TextView) eod.findViewById(R.id.eod_drs_count)).getText().toString());
        assertEquals("\u00A36.00", ((TextView) eod.findViewById(R.id.eod_bonus)).getText().toString());   // 4 arrows at 1.50

        // the first vehicle's end-of-day checklist opens by itself
        Intent vehicleIntent = TestSupport.nextStarted(eod, VehicleEodChecklistActivity.class);
        // 101 is the only vehicle on the day, so its checklist is the one that opens.
        assertEquals(101, vehicleIntent.getIntExtra("VehicleID", 0));
        VehicleEodChecklistActivity vehicle = Robolectric.buildActivity(VehicleEodChecklistActivity.class, vehicleIntent).setup().get();
        ((EditText) vehicle.findViewById(R.id.checklist_item_mileage)).setText("120460");
        for (String question : Arrays.asList("Gas bottles isolated", "Defects reported"))
            press(vehicle, question, R.id.checklist_item_pass);
        clickButton(vehicle, "Save");
        sign(ShadowAlertDialog.getLatestAlertDialog());
        // The pad was signed, but the save is still refused while "Vehicle clean and tidy" is
        // unanswered.
        assertFalse(vehicle.isFinishing());   // one question unanswered
        press(vehicle, "Vehicle clean and tidy", R.id.checklist_item_fail);
        // The second save succeeds without a new signature.
        clickButton(vehicle, "Save");
        assertTrue(vehicle.isFinishing());
        // The result is handed to the end-of-day screen by hand, as the test does for every screen
        // started for a result.
        shadowOf(eod).receiveResult(vehicleIntent, shadowOf(vehicle).getResultCode(), shadowOf(vehicle).getResultIntent());

        clickButton(eod, "Complete");
        assertTrue(eod.isFinishing());
        shadowOf(today).receiveResult(eodIntent, shadowOf(eod).getResultCode(), shadowOf(eod).getResultIntent());

        // Complete ends the day, so crew 3 has no uncompleted day left. Today then shows "Not
        // Started" and a SyncScheduler job is pending.
        assertNull(TodayEntity.getUncompleted(3, db));
        DRSWagonEntity wagon = DRSWagonEntity.get(101, dayId, db);
        assertEquals(120460, VehicleChecklistEntity.get(wagon.checklistEndID, db).EndMileage);
        assertEquals(1, VehicleChecklistSignatureEntity.getSignatures(wagon.checklistEndID, db).size());
        assertEquals(3, VehicleChecklistAnswerEntity.get(wagon.checklistEndID, db).size());
        // 201 is the question failed above, stored as 0.
        assertEquals(Integer.valueOf(0), VehicleChecklistAnswerEntity.get(wagon.checklistEndID, 201, db).Answer);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(SyncScheduler.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
        assertEquals("Not Started", ((TextView) today.findViewById(R.id.today_start)).getText().toString());
    }

    @Test
    public void completeIsRefusedWhileAVehicleHasNoEndOfDayChecklist() throws Exception {
        vehicleAndCrewOnDay();
        sheet(dayId, 3);
        today.findViewById(R.id.today_eod).performClick();
        EndOfDayActivity eod = Robolectric.buildActivity(EndOfDayActivity.class, TestSupport.nextStarted(today, EndOfDayActivity.class)).setup().get();

        clickButton(eod, "Complete");

        assertFalse(eod.isFinishing());
        // The vehicle on the day has no end-of-day checklist yet, so Complete is refused and the
        // screen stays open.
        assertEquals("To continue please complete all requirements.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void onlyTodaysLocationsWithoutAStatusHoldUpTheEndOfDay() throws Exception {
        TodayEntity earlier = new TodayEntity();
        earlier.CrewID = 3;
        earlier.StaffID = 12;
        earlier.Today = new Date();
        earlier.persist(db);
        earlier.complete(db);
        // The earlier, completed day gets a sheet with status 0 and today gets one with status 3.
        // The result is true, so the earlier day's missing status is ignored.
        sheet(earlier.ID, 0);
        sheet(dayId, 3);
        assertTrue(EndOfDay.create(context, db).LocationStatusesSet);

        sheet(dayId, 0);
        // One of today's locations without a status is enough to make it false.
        assertFalse(EndOfDay.create(context, db).LocationStatusesSet);
    }

    @Test
    public void savingTheChecklistOfAVehicleAlreadyOnTheDayKeepsOneEntry() throws Exception {
        vehicleOnDay();

        // tapping the vehicle, now on the day, opens its checklist again with the saved answers
        ActivityController<ExtraVehicleActivity> vehicles = openVehicles();
        ListView list = vehicles.get().findViewById(R.id.vehicles);
        // Tapping the row itself, not its switch, reopens the checklist, still filled with the
        // mileage saved by vehicleOnDay.
        list.getChildAt(regs(list).indexOf("FM19 LRA")).performClick();
        VehicleChecklistActivity checklist = openChecklist(TestSupport.nextStarted(vehicles.get(), VehicleChecklistActivity.class), null);
        assertEquals("120403", ((EditText) checklist.findViewById(R.id.checklist_item_mileage)).getText().toString());
        clickButton(checklist, "Save");
        sign(ShadowAlertDialog.getLatestAlertDialog());

        assertTrue(checklist.isFinishing());
        // Saving again leaves the day with one wagon entry, not two.
        assertEquals(1, DRSWagonEntity.getAll(dayId, db).size());
    }

    @Test
    public void theChecklistIsKeptBackUntilTheMileageAndEveryAnswerAreGiven() throws Exception {
        VehicleChecklistActivity checklist = openChecklist(switchOn("FM19 LRA"), "");
        clickButton(checklist, "Save");
        assertEquals("Please enter the vehicle's current mileage.", ((EditText) checklist.findViewById(R.id.checklist_item_mileage)).getError().toString());
        // A missing mileage stops the save before the signature pad appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((EditText) checklist.findViewById(R.id.checklist_item_mileage)).setText("120404");
        for (String question : Arrays.asList("Tyres and wheels", "Mirrors and windscreen"))
            press(checklist, question, R.id.checklist_item_pass);
        for (String question : Arrays.asList("Lights and beacons", "Lining equipment secure"))
            press(checklist, question, R.id.checklist_item_na);
        clickButton(checklist, "Save");
        AlertDialog pad = ShadowAlertDialog.getLatestAlertDialog();
        sign(pad);
        assertFalse(checklist.isFinishing());
        // Brakes was left unanswered, so its pass button carries the error and nothing is stored,
        // neither the checklist nor the wagon.
        assertEquals("Please select an option.", ((Button) question(checklist, "Brakes").findViewById(R.id.checklist_item_pass)).getError().toString());
        assertNull(VehicleChecklistEntity.getByVehicle(101, db));
        assertFalse(DRSWagonEntity.exists(dayId, 101, db));

        // once answered it saves with the signature already given, and the refused save left
        // nothing behind: each answer is stored once with its own value, here and on the server
        press(checklist, "Brakes", R.id.checklist_item_fail);
        ((EditText) question(checklist, "Brakes").findViewById(R.id.checklist_item_reason)).setText("Handbrake weak");
        clickButton(checklist, "Save");
        assertTrue(checklist.isFinishing());
        // No new pad was shown: the latest dialog is still the one signed before.
        assertSame(pad, ShadowAlertDialog.getLatestAlertDialog());
        VehicleChecklistEntity saved = VehicleChecklistEntity.getByVehicle(101, db);
        assertEquals(1, VehicleChecklistSignatureEntity.getSignatures(saved.ID, db).size());
        assertEquals(saved.ID, DRSWagonEntity.get(101, dayId, db).checklistStartID);
        // QuestionIDs 101 to 105 follow the row order: pass 1, N/A 2, pass 1, fail 0, N/A 2. put
        // returns null only for a QuestionID not seen before, so a stored duplicate would fail.
        String expected = "{101=1, 102=2, 103=1, 104=0, 105=2}";
        Map<Integer, Integer> stored = new TreeMap<>();
        for (VehicleChecklistAnswerEntity answer : VehicleChecklistAnswerEntity.get(saved.ID, db))
            assertNull(stored.put(answer.QuestionID, answer.Answer));
        assertEquals(expected, stored.toString());
        assertEquals("Handbrake weak", VehicleChecklistAnswerEntity.get(saved.ID, 104, db).Reason);
        // The server copy must hold the same answers as the database.
        JSONArray sent = new JSONObject(sentTo("startofdaychecklist", "\"StartMileage\":120404")).getJSONArray("Answers");
        Map<Integer, Integer> received = new TreeMap<>();
        for (int i = 0; i < sent.length(); i++)
            received.put(sent.getJSONObject(i).getInt("QuestionID"), sent.getJSONObject(i).getInt("Answer"));
        assertEquals(expected, received.toString());
    }

    @Test
    public void endOfDayWaitsForAVehicleAndACrewMemberOnTheDay() {
        today.findViewById(R.id.today_eod).performClick();
        // With no wagon on the day, End of Day is refused; with a wagon but no crew, it is refused
        // for the crew.
        assertEquals("Please make sure you have a vehicle selected before continuing.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        DRSWagonEntity wagon = new DRSWagonEntity();
        wagon.TodayID = dayId;
        wagon.WagonID = 101;
        wagon.persist(db);
        today.findViewById(R.id.today_eod).performClick();
        assertEquals("Please make sure you have at least one crew member selected before continuing.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Intent started;
        // Drains every intent Today started; none may open EndOfDayActivity. The component can be
        // null, so a null class name is compared instead.
        while ((started = shadowOf(today).getNextStartedActivity()) != null)
            assertNotEquals(EndOfDayActivity.class.getName(), started.getComponent() == null ? null : started.getComponent().getClassName());
    }

    @Test
    public void aChecklistRefusedForAMissingAnswerSendsNoFailureEmail() throws Exception {
        // the start checklist with Brakes failed and Lights and beacons left out, saved twice
        VehicleChecklistActivity checklist = openChecklist(switchOn("FM19 LRA"), "120405");
        for (String question : Arrays.asList("Tyres and wheels", "Mirrors and windscreen", "Lining equipment secure"))
            press(checklist, question, R.id.checklist_item_pass);
        press(checklist, "Brakes", R.id.checklist_item_fail);
        ((EditText) question(checklist, "Brakes").findViewById(R.id.checklist_item_reason)).setText("Pads worn through");
        clickButton(checklist, "Save");
        sign(ShadowAlertDialog.getLatestAlertDialog());
        clickButton(checklist, "Save");
        assertFalse(checklist.isFinishing());
        press(checklist, "Lights and beacons", R.id.checklist_item_pass);
        clickButton(checklist, "Save");
        assertTrue(checklist.isFinishing());

        // the same at the end of the day
        Intent intent = new Intent(context, VehicleEodChecklistActivity.class).putExtra("VehicleID", 101);
        VehicleEodChecklistActivity vehicle = Robolectric.buildActivity(VehicleEodChecklistActivity.class, intent).setup().get();
        ((EditText) vehicle.findViewById(R.id.checklist_item_mileage)).setText("120470");
        press(vehicle, "Gas bottles isolated", R.id.checklist_item_pass);
        press(vehicle, "Vehicle clean and tidy", R.id.checklist_item_fail);
        ((EditText) question(vehicle, "Vehicle clean and tidy").findViewById(R.id.checklist_item_reason)).setText("Paint spilt in the cab");
        clickButton(vehicle, "Save");
        sign(ShadowAlertDialog.getLatestAlertDialog());
        clickButton(vehicle, "Save");
        assertFalse(vehicle.isFinishing());
        press(vehicle, "Defects reported", R.id.checklist_item_pass);
        clickButton(vehicle, "Save");
        assertTrue(vehicle.isFinishing());

        // one e-mail each, from the save that was kept (they go out one after another)
        sentTo("email", "Paint spilt in the cab");
        // Each failure reason appears in exactly one e-mail, even though each checklist was saved
        // three times.
        assertEquals(1, stored("email", "Pads worn through"));
        assertEquals(1, stored("email", "Paint spilt in the cab"));
    }

    /** On its side the phone shows two questions at a time, so rows take over each other's views. */
    @Test
    @Config(qualifiers = "land")
    public void aQuestionShowsOnlyItsOwnReason() throws Exception {
        // In landscape only two rows fit, so scrolling makes the recycled views move to other
        // questions.
        VehicleChecklistActivity checklist = openChecklist(switchOn("FM19 LRA"), "120406");
        RecyclerView list = checklist.findViewById(R.id.checklist_items);
        View first = row(list, 0);
        first.findViewById(R.id.checklist_item_fail).performClick();
        ((EditText) first.findViewById(R.id.checklist_item_reason)).setText("Tread worn");
        // Eight scrolls of 60 pixels each bring the last questions into view before the save.
        for (int i = 0; i < 8; i++) {   // scrolled down to the last questions
            list.scrollBy(0, 60);
            idle();
        }
        clickButton(checklist, "Save");
        sign(ShadowAlertDialog.getLatestAlertDialog());   // refused, and the unanswered rows redrawn

        View fourth = row(list, 3);   // Brakes, now drawn in the view that showed Tyres and wheels
        fourth.findViewById(R.id.checklist_item_fail).performClick();
        // Failing Brakes in the reused view shows an empty reason, not the "Tread worn" typed for
        // Tyres and wheels.
        assertEquals("", ((EditText) fourth.findViewById(R.id.checklist_item_reason)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    ActivityController<ExtraVehicleActivity> openVehicles() throws Exception {
        // Waits until the adapter holds the three vehicles of today's jobs before the list is
        // used.
        today.findViewById(R.id.today_add_extra_vehicles).performClick();
        ActivityController<ExtraVehicleActivity> vehicles = Robolectric.buildActivity(ExtraVehicleActivity.class,
                TestSupport.nextStarted(today, ExtraVehicleActivity.class)).setup();
        ListView list = vehicles.get().findViewById(R.id.vehicles);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        return vehicles;
    }

    /** Switches the vehicle on in the Vehicles screen; returns the checklist intent that opens. */
    Intent switchOn(String reg) throws Exception {
        ActivityController<ExtraVehicleActivity> vehicles = openVehicles();
        ListView list = vehicles.get().findViewById(R.id.vehicles);
        // A registration that is not shown gives index -1; getChildAt then returns null and the
        // click throws.
        list.getChildAt(regs(list).indexOf(reg)).findViewById(R.id.select_vehicle).performClick();
        return TestSupport.nextStarted(vehicles.get(), VehicleChecklistActivity.class);
    }

    /** Vehicle 101 switched on and its checklist passed and signed. */
    void vehicleOnDay() throws Exception {
        VehicleChecklistActivity checklist = openChecklist(switchOn("FM19 LRA"), "120403");
        press(checklist, null, R.id.checklist_item_pass);
        clickButton(checklist, "Save");
        sign(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Vehicle 101 and jsmith on the day, as the Vehicles and Crew screens leave them. */
    void vehicleAndCrewOnDay() {
        // Writes the rows straight into the database instead of going through the Vehicles and
        // Crew screens.
        DRSWagonEntity wagon = new DRSWagonEntity();
        wagon.TodayID = dayId;
        wagon.WagonID = 101;
        wagon.persist(db);
        TodayCrewEntity crew = new TodayCrewEntity();
        crew.TodayID = dayId;
        crew.StaffID = 12;
        crew.persist(db);
    }

    /** A finished sheet on the day for job 5001: one finished location with the status and 4 arrows. */
    void sheet(int todayId, int locationStatusId) {
        DRSEntity drs = new DRSEntity();
        drs.JobID = 5001;
        drs.TodayID = todayId;
        drs.EndDate = new Date();
        drs.persist(db);
        DRSLocationEntity location = new DRSLocationEntity();
        location.DRSID = drs.ID;
        location.Location = "Mill Lane";
        location.SurfaceTypeID = 1;
        location.StartDate = new Date();
        location.EndDate = new Date();
        location.locationStatusID = locationStatusId;
        // A reason is set only when the status is non-zero.
        location.statusReason = locationStatusId == 0 ? null : "Rain";
        location.persist(db);
        DRSLocationItemEntity item = new DRSLocationItemEntity();
        item.LocationID = location.ID;
        // Item 1004 with quantity 4 is what the end-of-day screen counts for its bonus.
        item.ItemID = 1004;
        item.Quantity = 4;
        item.persist(db);
    }

    static VehicleChecklistActivity openChecklist(Intent intent, String mileage) {
        VehicleChecklistActivity checklist = Robolectric.buildActivity(VehicleChecklistActivity.class, intent).setup().get();
        // null keeps the mileage the screen filled in; an empty string clears it.
        if (mileage != null)
            ((EditText) checklist.findViewById(R.id.checklist_item_mileage)).setText(mileage);
        return checklist;
    }

    /** The registrations the Vehicles list shows, top to bottom. */
    static List<String> regs(ListView list) {
        // idle lets the list finish drawing before its children are read.
        idle();
        List<String> regs = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            regs.add(((TextView) list.getChildAt(i).findViewById(R.id.crew_extra_vehicle_name)).getText().toString());
        return regs;
    }

    static View listRow(ListView list, int position) {
        idle();
        // getChildAt counts from the first visible row, so the position is shifted by
        // getFirstVisiblePosition.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The checklist row of the question, scrolled into view. */
    static View question(Activity screen, String question) {
        RecyclerView list = screen.findViewById(R.id.checklist_items);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is brought into view before its title is read, so questions past the screen
            // are found too.
            View row = row(list, i);
            if (((TextView) row.findViewById(R.id.checklist_item_title)).getText().toString().equals(question))
                return row;
        }
        // A title that is not on the list fails the test here.
        throw new AssertionError("no question " + question);
    }

    /** The titles of the checklist's rows, top to bottom. */
    static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.checklist_items);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(list, i).findViewById(R.id.checklist_item_title)).getText().toString());
        return titles;
    }

    /** Presses the button on the question's row, or on every question's row when question is null. */
    static void press(Activity screen, String question, int button) {
        RecyclerView list = screen.findViewById(R.id.checklist_items);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            View pressed = row.findViewById(button);
            // Rows without the button, such as section headings, are skipped. A null question
            // presses the button on every row that has it.
            if (pressed != null && (question == null || ((TextView) row.findViewById(R.id.checklist_item_title)).getText().toString().equals(question)))
                pressed.performClick();
        }
    }

    /** Draws a stroke on the signature dialog's pad and presses Finish. */
    static void sign(AlertDialog dialog) {
        TestSupport.sign(dialog.findViewById(R.id.signatureContainer));
        dialog.findViewById(R.id.idFinish).performClick();
    }

    /** The content of the file the server stored in the folder that contains the text, once it arrives. */
    static String sentTo(String folder, String contains) throws Exception {
        Path dir = TestSupport.serverData().resolve(folder);
        // The one-element array lets the polling lambda hand back the file it found.
        String[] found = new String[1];
        TestSupport.waitFor(() -> {
            if (!Files.isDirectory(dir))
                return false;
            try (Stream<Path> files = Files.list(dir)) {
                // Every file in the folder is read again on each poll, and the first one that
                // contains the text wins.
                found[0] = files.map(f -> read(f)).filter(s -> s.contains(contains)).findFirst().orElse(null);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** How many of the files the server stored in the folder contain the text. */
    static long stored(String folder, String contains) throws Exception {
        // Unlike sentTo this does not wait, and Files.list throws if the folder does not exist
        // yet.
        try (Stream<Path> files = Files.list(TestSupport.serverData().resolve(folder))) {
            return files.filter(f -> read(f).contains(contains)).count();
        }
    }
}
