/*
 * Robolectric tests drive TodayActivity for crew 3 and check both the screen and the day records
 * it writes to the app's SQLite database. Each test starts from the resumed screen that openToday
 * sets up. Starting the day creates an uncompleted TodayEntity, and the tests look it up by crew 3
 * to get the day ID. The crew screen and CrewAdapter add or remove TodayCrewEntity rows keyed by
 * that ID, and the tests compare those rows with the counts and list rows the screens show.
 */
package com.torvevia.fmconwayrl.Today;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.torvevia.fmconwayrl.TestSupport.row;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.CrewActivity;
import com.torvevia.fmconwayrl.CrewAdapter;
import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayCrewEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.Job.JobActivity;
import com.torvevia.fmconwayrl.R;
import com.torvevia.fmconwayrl.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

/** Native graphics, as in DayChecklistTest: with it Today's lists are measured with real text and show their rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TodayTest {

    /**
     * Opened through TApplication.getDatabase for the running application; the assertions read day
     * and crew rows straight from it rather than through the screen.
     */
    SQLiteDatabase db;
    ActivityController<TodayActivity> controller;
    TodayActivity today;

    /** Signed in as jsmith (crew 3) with the seed loaded, on the Today screen. */
    @Before
    public void openToday() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist and
        // accept clicks before any test runs.
        controller = Robolectric.buildActivity(TodayActivity.class, TestSupport.signInAndLoad()).setup();
        today = controller.get();
        db = TApplication.getDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @Test
    public void startTodayOpensTheDayAndJobsOpensTheJobList() {
        // Until the day is started the start label shows this fixed text.
        assertEquals("Not Started", text(R.id.today_start));

        today.findViewById(R.id.today_start_today).performClick();

        // getUncompleted(3, db) returns crew 3's open day; its StaffID of 12 is the user signed in
        // by the setup.
        TodayEntity day = TodayEntity.getUncompleted(3, db);
        assertEquals(12, day.StaffID);
        // The label is checked against the stored start time formatted with the same pattern, so
        // the assertion holds whatever minute the test runs in.
        assertEquals(new SimpleDateFormat("dd MMM yyyy HH:mm").format(day.Today), text(R.id.today_start));
        // Once the day starts, the start button hides and the end-of-day button shows; both counts
        // are zero because the new day has no crew or vehicle rows yet.
        assertEquals(View.GONE, today.findViewById(R.id.today_start_today).getVisibility());
        assertEquals(View.VISIBLE, today.findViewById(R.id.today_eod).getVisibility());
        assertEquals("Crew Members (0):", text(R.id.today_crew_member));
        assertEquals("Vehicles (0):", text(R.id.today_extra_vehicles));

        today.findViewById(R.id.today_jobs).performClick();
        // nextStarted asserts that the click launched JobActivity; the returned intent is not
        // needed here.
        TestSupport.nextStarted(today, JobActivity.class);
    }

    @Test
    public void startTodayIsRefusedWhileTheCrewHasNoJobs() throws Exception {
        // Removing the jobs without DRS leaves crew 3 with none, the case in which the start
        // button must refuse.
        JobEntity.deleteJobsWithoutDRS(db);

        today.findViewById(R.id.today_start_today).performClick();

        assertTrue(ShadowToast.showedToast("Cannot start shift while you have no jobs."));
        // A refused start must leave no uncompleted day behind, and the label must keep its
        // not-started text.
        assertNull(TodayEntity.getUncompleted(3, db));
        assertEquals("Not Started", text(R.id.today_start));
    }

    @Test
    public void theCrewScreenSearchesAndSwitchesStaffOnAndOffTheDay() throws Exception {
        today.findViewById(R.id.today_start_today).performClick();
        // The ID is read back from the database because the crew rows that the crew screen writes
        // are keyed by it.
        int dayId = TodayEntity.getUncompleted(3, db).ID;
        today.findViewById(R.id.today_add_crew).performClick();
        // The crew screen is built from the intent Today started, so it gets the same extras Today
        // sent.
        ActivityController<CrewActivity> crewScreen = Robolectric.buildActivity(CrewActivity.class, TestSupport.nextStarted(today, CrewActivity.class)).setup();
        CrewActivity crew = crewScreen.get();
        RecyclerView list = crew.findViewById(R.id.crewRecyclerView);
        // the staff on today's jobs: Brown, Jones, Smith, Wilson
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 4);

        ((SearchView) crew.findViewById(R.id.searchCrew)).setQuery("jon", false);
        // Setting the query filters the four loaded rows at once, leaving only staff 13.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Peter Jones", rowText(list, 0, R.id.crew_member_name));
        // The row's button toggles: the first click puts staff 13 on the day, the second takes
        // them off, and the third puts them back so they count in the final total of two.
        row(list, 0).findViewById(R.id.addCrewMember).performClick();
        assertTrue(TodayCrewEntity.exists(dayId, 13, db));
        row(list, 0).findViewById(R.id.addCrewMember).performClick();
        assertFalse(TodayCrewEntity.exists(dayId, 13, db));
        row(list, 0).findViewById(R.id.addCrewMember).performClick();

        // all other staff: those of other crews who are on neither today nor today's jobs
        ((SearchView) crew.findViewById(R.id.searchCrew)).setQuery("", false);
        // The query is cleared first so the two other-staff rows are not filtered out.
        crew.findViewById(R.id.addStaff).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Alice Davies", rowText(list, 0, R.id.crew_member_name));
        assertEquals("Rob Evans", rowText(list, 1, R.id.crew_member_name));
        // Adding the first listed member, staff 21, writes a crew row for the day.
        row(list, 0).findViewById(R.id.addCrewMember).performClick();
        assertTrue(TodayCrewEntity.exists(dayId, 21, db));

        // left and come back to, the screen still lists all other staff, as its button shows
        crewScreen.pause().resume();
        // Waiting until the count leaves 2 shows that the list reloaded after resume; the single
        // remaining row shows that staff 21, now on the day, has left the other-staff list.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() != 2);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Rob Evans", rowText(list, 0, R.id.crew_member_name));

        // Resuming Today rereads the day's crew: staff 13 and staff 21 make the count of two.
        controller.pause().resume();
        assertEquals("Crew Members (2):", text(R.id.today_crew_member));
        ListView shown = today.findViewById(R.id.crewMembers);
        // Idling the main looper lets the ListView lay out its child rows before getChildAt reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alice Davies", ((TextView) shown.getChildAt(0).findViewById(R.id.crew_member_name)).getText().toString());
        assertEquals("Peter Jones", ((TextView) shown.getChildAt(1).findViewById(R.id.crew_member_name)).getText().toString());
    }

    /** The crew list's adapter, one row view drawn for each member in turn, as the list reuses it. */
    @Test
    public void eachCrewMembersMinutesGoToTheirOwnRecord() throws Exception {
        today.findViewById(R.id.today_start_today).performClick();
        int dayId = TodayEntity.getUncompleted(3, db).ID;
        // Staff 14 is put on the day directly with 480 minutes, so the test can check that typing
        // into another member's row leaves this value alone.
        TodayCrewEntity brown = new TodayCrewEntity();
        brown.TodayID = dayId;
        brown.StaffID = 14;
        brown.WorkMins = 480;
        brown.persist(db);
        // A separate adapter is used so getView can be called with a chosen reused row.
        CrewAdapter adapter = new CrewAdapter(today);
        adapter.refresh();
        TestSupport.waitFor(() -> adapter.getCount() == 4);
        ListView parent = new ListView(today);

        // Binding position 1, then 0, into the same view, then 1 again, repeats a ListView's
        // recycling; the checks below show that minutes typed after rebinding reach staff 13's
        // record only.
        View row = adapter.getView(1, null, parent);   // Peter Jones, not on the day
        row = adapter.getView(0, row, parent);   // Mary Brown, on it
        adapter.toggle(1);   // Peter Jones switched on
        row = adapter.getView(1, row, parent);
        EditText workMins = row.findViewById(R.id.idWorkMins);
        // A member just switched on shows 0 minutes.
        assertEquals("0", workMins.getText().toString());
        workMins.setText("450");
        // The 450 lands in staff 13's record only; staff 14 keeps 480.
        assertEquals(480, TodayCrewEntity.get(dayId, 14, db).WorkMins);
        assertEquals(450, TodayCrewEntity.get(dayId, 13, db).WorkMins);

        // refresh(true) loads the other-staff list, as the addStaff button does on screen.
        adapter.refresh(true);   // all other staff
        TestSupport.waitFor(() -> adapter.getCount() == 2);
        adapter.toggle(0);   // Alice Davies switched on
        // The same row is bound a third time, now for staff 21 from the other-staff list.
        row = adapter.getView(0, row, parent);
        ((EditText) row.findViewById(R.id.idWorkMins)).setText("300");
        assertEquals(300, TodayCrewEntity.get(dayId, 21, db).WorkMins);
    }

    /**
     * The text of a TextView on the Today screen, looked up by ID.
     */
    String text(int id) {
        return ((TextView) today.findViewById(id)).getText().toString();
    }

    /**
     * The text of one view in a RecyclerView row, found through TestSupport.row.
     */
    static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }
}
