/*
 * Robolectric tests that drive the app's job screens through their own views: the jobs list with
 * its two tabs, the briefing checklist, the job detail pages, sync status, sheet history, and
 * incidents with photos. Each test starts from a TodayActivity built from the intent that
 * TestSupport.signInAndLoad returns. Later screens are reached by clicking, then building the next
 * activity from the intent the previous one started, using TestSupport.nextStarted. Results are
 * checked by reading the same database the screens write to. Helpers open the day, the jobs list
 * or a job, and seed a finished sheet, so tests can be combined in the order each needs.
 */
package com.torvevia.fmconwayrl.Job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.torvevia.fmconwayrl.TestSupport.clickButton;
import static com.torvevia.fmconwayrl.TestSupport.clickRow;
import static com.torvevia.fmconwayrl.TestSupport.page;
import static com.torvevia.fmconwayrl.TestSupport.row;
import static com.torvevia.fmconwayrl.TestSupport.titles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torvevia.fmconwayrl.Core.ImageListActivity;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DRS.DRSEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationEntity;
import com.torvevia.fmconwayrl.Database.Images.ImageEntity;
import com.torvevia.fmconwayrl.Database.IncidentEntity;
import com.torvevia.fmconwayrl.Database.Jobs.JobOverview;
import com.torvevia.fmconwayrl.Database.Lookups.SurfaceTypeEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.Job.fragments.JobIncidentsFragment;
import com.torvevia.fmconwayrl.R;
import com.torvevia.fmconwayrl.Service.SyncService;
import com.torvevia.fmconwayrl.TestSupport;
import com.torvevia.fmconwayrl.Today.TodayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * The screen every test starts from; its buttons launch the jobs list, sync status and history
     * screens, and open the day.
     */
    TodayActivity today;
    /**
     * Writable database used both to seed rows and to check what the screens saved; one test
     * reassigns it after the photo list closes the one it used.
     */
    SQLiteDatabase db;

    @Before
    public void signIn() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked straight away.
        today = Robolectric.buildActivity(TodayActivity.class, TestSupport.signInAndLoad()).setup().get();
        db = TApplication.getDatabase(today).getWritableDatabase();
    }

    @Test
    public void todaysAndFutureJobsAreTwoTabsAndARowOpensTheJob() throws Exception {
        JobActivity jobs = openJobs();
        ViewPager pager = jobs.findViewById(R.id.jobPager);

        assertEquals("Jobs", pager.getAdapter().getPageTitle(0));
        assertEquals("Future Jobs", pager.getAdapter().getPageTitle(1));
        // Tab 0 holds today's jobs and tab 1 the future ones; the numbers are read from the
        // adapter items in list order.
        assertEquals(Arrays.asList(5001, 5002), jobNumbers(jobList(pager, 0)));
        assertEquals(Arrays.asList(5003, 5004), jobNumbers(jobList(pager, 1)));

        // A row on the future tab starts JobDetailActivity for that job, and the test expects the
        // noDRS flag to be set on the intent.
        clickRow(jobList(pager, 1), 5004);
        Intent detail = TestSupport.nextStarted(jobs, JobDetailActivity.class);
        assertEquals(5004, detail.getIntExtra("JobID", 0));
        assertTrue(detail.getBooleanExtra("noDRS", false));
    }

    @Test
    public void anUnansweredBriefingIsAskedFirstAndThenOpensTheJob() throws Exception {
        JobActivity jobs = openJobs();
        ListView list = jobList(jobs.findViewById(R.id.jobPager), 0);
        clickRow(list, 5001);
        // The first click on a job without saved answers starts the checklist rather than the
        // detail screen.
        BriefingChecklistActivity briefing = Robolectric.buildActivity(BriefingChecklistActivity.class,
                TestSupport.nextStarted(jobs, BriefingChecklistActivity.class)).setup().get();

        RecyclerView questions = briefing.findViewById(R.id.checklist_items);
        assertEquals(3, questions.getAdapter().getItemCount());
        // Passing the first question, failing the second and leaving the third unanswered gives
        // one saved answer each with Failed false, true and null.
        questions.getChildAt(0).findViewById(R.id.checklist_item_pass).performClick();
        questions.getChildAt(1).findViewById(R.id.checklist_item_fail).performClick();
        briefing.findViewById(R.id.idSave).performClick();

        // Answers are checked by index, so they are expected back in the order the questions were
        // shown.
        List<BriefingAnswerEntity> answers = BriefingAnswerEntity.getAnswersFor(5001, db);
        assertEquals(3, answers.size());
        assertEquals(Boolean.FALSE, answers.get(0).Failed);
        assertEquals(Boolean.TRUE, answers.get(1).Failed);
        assertNull(answers.get(2).Failed);
        assertTrue(briefing.isFinishing());
        // Saving finishes the checklist and starts the detail screen for the same job.
        assertEquals(5001, TestSupport.nextStarted(briefing, JobDetailActivity.class).getIntExtra("JobID", 0));

        // answered now: the job opens straight away
        clickRow(list, 5001);
        assertEquals(5001, TestSupport.nextStarted(jobs, JobDetailActivity.class).getIntExtra("JobID", 0));
    }

    @Test
    public void aLongBriefingShowsEachRowsOwnAnswerAsItScrolls() throws Exception {
        // more questions than the screen holds, so the list reuses rows as it scrolls
        for (int i = 1; i <= 12; i++) {
            // IDs 101 to 112 keep clear of the three questions already present, giving 15 rows in
            // all.
            BriefingQuestionEntity question = new BriefingQuestionEntity();
            question.ID = 100 + i;
            question.Title = "Extra check " + i;
            question.Active = true;
            question.persist(db);
        }
        JobActivity jobs = openJobs();
        clickRow(jobList(jobs.findViewById(R.id.jobPager), 0), 5001);
        BriefingChecklistActivity briefing = Robolectric.buildActivity(BriefingChecklistActivity.class,
                TestSupport.nextStarted(jobs, BriefingChecklistActivity.class)).setup().get();
        RecyclerView questions = briefing.findViewById(R.id.checklist_items);
        assertEquals(15, questions.getAdapter().getItemCount());

        // Once the first row's fail button is pressed, every other row is checked as it scrolls
        // in; a recycled view still carrying the first row's background would show the danger
        // drawable there.
        row(questions, 0).findViewById(R.id.checklist_item_fail).performClick();
        for (int i = 1; i < 15; i++)
            assertNotEquals("row " + i, R.drawable.button_danger, background(row(questions, i), R.id.checklist_item_fail));
        // Scrolling back to the first row must show its own answer again, not one left by a later
        // row.
        assertEquals(R.drawable.button_danger, background(row(questions, 0), R.id.checklist_item_fail));
    }

    @Test
    public void theDetailShowsTheBriefingSheetAndOpensADocument() throws Exception {
        // The day is opened first; without it only the first two tabs would be shown.
        startDay();
        JobDetailActivity detail = openJob(5001).get();
        ViewPager pager = detail.findViewById(R.id.jobDetailPager);

        assertEquals(Arrays.asList("Briefing Sheet", "Documents", "DRSs", "Incidents"), titles(pager));
        // The briefing sheet page shows the reference BS5001 for job 5001.
        assertEquals("BS5001", ((TextView) page(pager, 0).findViewById(R.id.idReferenceNumber)).getText().toString());

        RecyclerView documents = page(pager, 1).findViewById(R.id.idRecyclerView);
        assertEquals(2, documents.getAdapter().getItemCount());
        assertEquals("Site plan.txt", ((TextView) documents.getChildAt(0).findViewById(R.id.document_filename)).getText().toString());
        assertEquals("Order 7001 schedule.txt", ((TextView) documents.getChildAt(1).findViewById(R.id.document_filename)).getText().toString());
        documents.getChildAt(0).performClick();

        // The document is offered through a chooser wrapping an ACTION_VIEW intent with the file's
        // MIME type.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // left open: closing a provider's file descriptor fails under Robolectric on newer JDKs
        InputStream in = detail.getContentResolver().openInputStream(view.getData());
        // Reading the URI back through the content resolver proves it resolves to the document's
        // own content.
        assertEquals("Site plan for job 5001", new Scanner(in).nextLine());
    }

    @Test
    public void theDaysTabsShowOnlyForACurrentJobWhileADayIsOpen() throws Exception {
        JobDetailActivity noDay = openJob(5001).get();
        // With no open day even today's job shows only the briefing sheet and documents.
        assertEquals(Arrays.asList("Briefing Sheet", "Documents"), titles(noDay.findViewById(R.id.jobDetailPager)));

        startDay();
        JobActivity jobs = openJobs();
        // Job 5003 is on the future tab, so it still gets two tabs while a day is open.
        clickRow(jobList(jobs.findViewById(R.id.jobPager), 1), 5003);
        JobDetailActivity future = Robolectric.buildActivity(JobDetailActivity.class,
                TestSupport.nextStarted(jobs, JobDetailActivity.class)).setup().get();
        assertEquals(Arrays.asList("Briefing Sheet", "Documents"), titles(future.findViewById(R.id.jobDetailPager)));
    }

    @Test
    public void todaysSheetsShowTheirSyncStatus() throws Exception {
        startDay();
        // Only job 5001 gets a finished sheet here.
        finishedSheet(5001);

        clickButton(today, "Sync Status");
        JobSyncActivity sync = Robolectric.buildActivity(JobSyncActivity.class,
                TestSupport.nextStarted(today, JobSyncActivity.class)).setup().get();
        ListView list = sync.findViewById(R.id.jobs);
        // Running the main looper's pending work lets the list lay out its rows before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getChildCount());
        assertEquals("5001", ((TextView) list.getChildAt(0).findViewById(R.id.job_no)).getText().toString());
        // The second row's status reads Not Synced.
        assertEquals("Not Synced", ((TextView) list.getChildAt(1).findViewById(R.id.job_drs_status)).getText().toString());
    }

    @Test
    public void aSyncedDaysSheetsAreListedInTheHistoryFromTheServer() throws Exception {
        startDay();
        DRSEntity sheet = finishedSheet(5002);
        // The 3 passed to getUncompleted is the same value the incident test later checks as
        // CrewID.
        TodayEntity day = TodayEntity.getUncompleted(3, db);
        // The day is completed before the sync runs.
        day.complete(db);
        Intent intent = new Intent(today, SyncService.class).putExtra("SID", 1);
        // handleIntent runs the service's work on the test thread, so it has finished before the
        // next line.
        Robolectric.buildIntentService(SyncService.class, intent).create().handleIntent();
        // After the sync, the completed day no longer exists in the local database.
        assertFalse(TodayEntity.exists(day.ID, db));

        clickButton(today, "DRS History");
        DRSHistoryActivity history = Robolectric.buildActivity(DRSHistoryActivity.class,
                TestSupport.nextStarted(today, DRSHistoryActivity.class)).setup().get();
        final ListView list = history.findViewById(R.id.drsHistory);
        // The history is loaded from the server, so the list is polled until it has rows.
        TestSupport.waitFor(() -> list.getChildCount() > 0);

        View row = null;
        // The history can hold other sheets, so rows are matched on the drs column against the
        // sheet's ServerID; the last match is kept.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.drs)).getText().toString().equals(sheet.ServerID))
                row = list.getChildAt(i);
        }
        assertNotNull(row);
        assertEquals("5002", ((TextView) row.findViewById(R.id.job)).getText().toString());
    }

    @Test
    public void anIncidentIsAddedEditedAndGivenAPhoto() throws Exception {
        startDay();
        ActivityController<JobDetailActivity> detail = openJob(5001);
        JobIncidentsFragment incidents = incidentsOf5001(detail);

        JobIncidentActivity edit = addIncident(incidents);
        ((EditText) edit.findViewById(R.id.incident_description)).setText("Cone struck");
        // Pressing back is enough to save the new incident and finish the editor.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        // Incidents are read back by job and by the open day's ID.
        List<IncidentEntity> added = IncidentEntity.getAll(5001, TodayEntity.getUncompleted(3, db).ID, db);
        assertEquals(1, added.size());
        assertEquals("Cone struck", added.get(0).Description);
        assertEquals(3, added.get(0).CrewID);

        // Pausing and resuming the detail screen lets the incidents list reload and show the new
        // incident before its row is clicked.
        detail.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        clickRow(incidents.getListView(), added.get(0).ID);
        edit = Robolectric.buildActivity(JobIncidentActivity.class,
                TestSupport.nextStarted(detail.get(), JobIncidentActivity.class)).setup().get();
        ((EditText) edit.findViewById(R.id.incident_description)).setText("Cone struck by a van");
        // Pressing Photos saves the edited description before the photo list opens, as the next
        // assertion checks.
        clickButton(edit, "Photos");
        assertEquals("Cone struck by a van", IncidentEntity.get(added.get(0).ID, db).Description);

        ImageListActivity photos = Robolectric.buildActivity(ImageListActivity.class,
                TestSupport.nextStarted(edit, ImageListActivity.class)).setup().get();
        photos.findViewById(R.id.image_list_add).performClick();
        ShadowActivity.IntentForResult chooser;
        // Other activities may have been started for a result before the chooser, so they are
        // skipped until the chooser's intent turns up.
        do {
            chooser = shadowOf(photos).getNextStartedActivityForResult();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.intent.getAction()));
        Intent camera = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes the picture where it was told; left open: see theDetailShowsTheBriefingSheetAndOpensADocument
        OutputStream picture = photos.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A 20 by 20 PNG written to the camera's output location makes the stored image file
        // non-empty.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        // The result is delivered with no data intent; the test expects the photo to be taken from
        // the output location given to the camera.
        shadowOf(photos).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        db = TApplication.getDatabase(photos).getWritableDatabase(); // the photo list closes the one it used

        // Images are looked up by parent ID and parent type together.
        List<ImageEntity> images = ImageEntity.get(added.get(0).ID, IncidentEntity.Entity, db);
        assertEquals(1, images.size());
        assertTrue(new File(images.get(0).ImagePath).length() > 0);
    }

    @Test
    public void deletingAnIncidentTakesItsPhotosButNotThoseOfALocationWithTheSameNumber() throws Exception {
        startDay();
        int locationID = DRSLocationEntity.getAll(finishedSheet(5001).ID, db).get(0).ID;
        JobIncidentActivity edit = addIncident(incidentsOf5001(openJob(5001)));
        int incidentID = edit.getIntent().getIntExtra("IncidentID", 0);
        // The incident and the location are expected to get the same numeric ID, which is what
        // lets the test tell the two parent types apart.
        assertEquals(locationID, incidentID);
        image(incidentID, IncidentEntity.Entity);
        // Both images are seeded as rows only; they differ only by parent type.
        image(locationID, DRSLocationEntity.Entity);

        clickButton(edit, "Delete");
        // Deletion asks for confirmation, so the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the deletion and the finish run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(edit.isFinishing());
        assertFalse(IncidentEntity.exists(incidentID, db));
        assertEquals(0, ImageEntity.get(incidentID, IncidentEntity.Entity, db).size());
        // The location's image must survive even though it has the same parent ID.
        assertEquals(1, ImageEntity.get(locationID, DRSLocationEntity.Entity, db).size());
    }

    private void startDay() {
        // Starting the day creates the uncompleted day row that finishedSheet and the incident
        // checks look up.
        today.findViewById(R.id.today_start_today).performClick();
        assertNotNull(TodayEntity.getUncompleted(3, db));
    }

    private JobActivity openJobs() {
        today.findViewById(R.id.today_jobs).performClick();
        // The jobs list is built from the intent started by the today screen's jobs button.
        return Robolectric.buildActivity(JobActivity.class, TestSupport.nextStarted(today, JobActivity.class)).setup().get();
    }

    /** Today's job through the jobs list and its briefing checklist, as a user first opens it. */
    private ActivityController<JobDetailActivity> openJob(int jobID) throws Exception {
        JobActivity jobs = openJobs();
        clickRow(jobList(jobs.findViewById(R.id.jobPager), 0), jobID);
        BriefingChecklistActivity briefing = Robolectric.buildActivity(BriefingChecklistActivity.class,
                TestSupport.nextStarted(jobs, BriefingChecklistActivity.class)).setup().get();
        // Saving with no answers is enough to pass through the checklist.
        briefing.findViewById(R.id.idSave).performClick();
        // The controller is returned rather than the activity, so callers can pause and resume it.
        return Robolectric.buildActivity(JobDetailActivity.class,
                TestSupport.nextStarted(briefing, JobDetailActivity.class)).setup();
    }

    /** A sheet of the open day with one location, finished. */
    private DRSEntity finishedSheet(int jobID) {
        DRSEntity sheet = new DRSEntity();
        sheet.JobID = jobID;
        // Needs an open day: with none, getUncompleted gives nothing to take an ID from, so
        // startDay must run first.
        sheet.TodayID = TodayEntity.getUncompleted(3, db).ID;
        sheet.EndDate = new Date();
        sheet.persist(db);
        DRSLocationEntity location = new DRSLocationEntity();
        location.DRSID = sheet.ID;
        location.Location = "Mill Lane";
        // Uses the first surface type in the lookup table, so at least one must be present.
        location.SurfaceTypeID = SurfaceTypeEntity.get(db).get(0).ID;
        // The location started 3600000 ms, one hour, before it ended.
        location.StartDate = new Date(System.currentTimeMillis() - 3600000);
        location.EndDate = new Date();
        location.persist(db);
        // Read back from the database so the caller gets the sheet as stored, with its assigned
        // ID.
        return DRSEntity.get(sheet.ID, db);
    }

    /** The incidents tab of today's job 5001, opened as a user first opens it. */
    private JobIncidentsFragment incidentsOf5001(ActivityController<JobDetailActivity> detail) {
        ViewPager pager = detail.get().findViewById(R.id.jobDetailPager);
        // Bringing up the fourth page makes the pager create the incidents fragment and its view.
        page(pager, 3);
        // instantiateItem returns the fragment already created for that position rather than a new
        // one.
        return (JobIncidentsFragment) pager.getAdapter().instantiateItem(pager, 3);
    }

    private JobIncidentActivity addIncident(JobIncidentsFragment incidents) {
        incidents.getView().findViewById(R.id.addInc).performClick();
        // The editor is built from the intent started by the fragment's host activity.
        return Robolectric.buildActivity(JobIncidentActivity.class,
                TestSupport.nextStarted(incidents.getActivity(), JobIncidentActivity.class)).setup().get();
    }

    private static ListView jobList(ViewPager pager, int tab) throws Exception {
        final ListView list = page(pager, tab).findViewById(R.id.liJobs);
        // Job lists fill after the screen opens, so callers wait until rows appear; each tab used
        // is expected to have at least one job.
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    private void image(int parentID, String parentType) {
        ImageEntity image = new ImageEntity();
        image.ParentID = parentID;
        image.ParentType = parentType;
        // Only the database row is written; no file is created at this path.
        image.ImagePath = new File(today.getFilesDir(), parentType + ".png").getPath();
        image.persist(db);
    }

    /** The drawable last set as the row button's background; -1 while it has the layout's own. */
    private static int background(View row, int button) {
        // getCreatedFromResId comes from Robolectric's shadow of the background drawable.
        return shadowOf(row.findViewById(button).getBackground()).getCreatedFromResId();
    }

    private static List<Integer> jobNumbers(ListView list) {
        List<Integer> numbers = new ArrayList<>();
        // Reads adapter items through getCount, not child views, so rows not yet laid out are
        // included.
        for (int i = 0; i < list.getCount(); i++)
            numbers.add(((JobOverview) list.getItemAtPosition(i)).JobNo);
        return numbers;
    }
}
