/*
 * Drives the DRS screens of job 5001 through the start steps that DrsScreens provides, then checks
 * what lands in the database and in the synced sheet. Each test starts a DRS with startDrs, which
 * signs the first location's risk assessment and returns the location screen that the detail
 * screen opens next. The tests then use that screen and the detail controller kept in `detail`.
 * Values are read back through DRSEntity and the other entities on a fresh database handle,
 * because the screens close the database now and then.
 */
package com.torvevia.fmconwayrl.DRS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.torvevia.fmconwayrl.TestSupport.clickButton;
import static com.torvevia.fmconwayrl.TestSupport.clickRow;
import static com.torvevia.fmconwayrl.TestSupport.idle;
import static com.torvevia.fmconwayrl.TestSupport.page;
import static com.torvevia.fmconwayrl.TestSupport.titles;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torvevia.fmconwayrl.DRS.DRSLocation.DRSLocationActivity;
import com.torvevia.fmconwayrl.DRS.DRSMaterial.DRSMaterialItemActivity;
import com.torvevia.fmconwayrl.Database.DRS.DRSEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSMaterialBrandsEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSUnproductiveTimeEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentAnswerEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.R;
import com.torvevia.fmconwayrl.Service.SyncService;
import com.torvevia.fmconwayrl.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrsTest extends DrsScreens {

    @Test
    public void theFirstLocationStartsTheDrsOnceEachCrewMemberSignsItsRiskAssessment() {
        // startDrs stores the DRS, its first location "Mill Lane" and the signed risk assessment
        // before it returns, so everything read below already exists.
        ActivityController<DRSLocationActivity> location = startDrs("Surface dressing");

        DRSEntity drs = drs();
        // The type picked as "Surface dressing" is stored as 2. Other tests show "Thin surfacing"
        // sent as 1 and "Regen" stored as 3.
        assertEquals(2, drs.drsType);
        // The order number was never typed, so it comes from the job itself.
        assertEquals("NCC4411", drs.CustomerOrderNo);
        DRSLocationEntity first = DRSLocationEntity.getAll(drs.ID, db()).get(0);
        assertEquals("Mill Lane", first.Location);
        // 51.5 is the latitude of the last known GPS fix planted in the setup; the delta is 0
        // because the value is copied, not computed.
        assertEquals(51.5, first.Latitude, 0);
        assertNotNull(first.ArrivedTime);
        RiskAssessmentEntity assessment = RiskAssessmentEntity.get(first.ID, db());
        assertTrue(assessment.satisfied);
        List<RiskAssessmentAnswerEntity> answers = RiskAssessmentAnswerEntity.getAnswersFor(assessment.ID, db());
        // Five answers, one for each question row that had a pass button. signRiskAssessment
        // pressed pass on every such row, so none is failed.
        assertEquals(5, answers.size());
        for (RiskAssessmentAnswerEntity answer : answers)
            assertEquals(Boolean.FALSE, answer.Failed);
        // signers sorts the staff IDs, so the check holds whichever crew member signed first.
        assertEquals(Arrays.asList(12, 13), signers(assessment));

        // the detail screen gets all its tabs and opens the new location
        assertEquals(first.ID, location.get().getIntent().getIntExtra("LocationID", 0));
        // All four tabs exist once the DRS has started, and the End button replaces the Start
        // button.
        ViewPager pager = detail.get().findViewById(R.id.drsPager);
        assertEquals(Arrays.asList("Job Details", "Locations & Items", "Materials", "Unproductive Time"), titles(pager));
        assertEquals(View.VISIBLE, detail.get().findViewById(R.id.fragment_job_drs_endDrs).getVisibility());
        assertEquals(View.GONE, detail.get().findViewById(R.id.fragment_job_drs_startDrs).getVisibility());
    }

    @Test
    public void aDrsReopenedFromTheTabKeepsTheTypeOrderNumberAndNotesTyped() {
        startDrs("Thin surfacing");
        int drsID = drs().ID;

        // The job screen is paused and resumed so that its DRS list is rebuilt with the DRS just
        // made before clickRow looks the row up by its ID.
        job.pause().resume();
        clickRow(drsTab().findViewById(R.id.fragment_job_drs_list), drsID);
        detail = Robolectric.buildActivity(DRSDetailActivity.class, TestSupport.nextStarted(job.get(), DRSDetailActivity.class)).setup();
        EditText orderNo = detail.get().findViewById(R.id.fragment_job_drs_customerOrderNo);
        Spinner type = detail.get().findViewById(R.id.fragment_job_drs_type);
        assertEquals("NCC4411", orderNo.getText().toString());
        assertEquals("Thin surfacing", type.getSelectedItem().toString());

        // Nothing is saved explicitly. The type, order number and notes are read back right after
        // the pause, so they must be written when the screen pauses.
        pick(type, "Regen");
        orderNo.setText("PO 77");
        ((EditText) detail.get().findViewById(R.id.fragment_job_drs_notes)).setText("Gully covers lifted");
        detail.pause();

        DRSEntity drs = DRSEntity.get(drsID, db());
        assertEquals(3, drs.drsType);
        assertEquals("PO 77", drs.CustomerOrderNo);
        assertEquals("Gully covers lifted", drs.Notes);
    }

    @Test
    public void materialsAreAddedEditedAndDeleted() {
        startDrs("Thin surfacing");
        int drsID = drs().ID;

        // addMaterial takes the first brand with batch "B1", which is why MaterialID is 1.
        addMaterial("4");
        DRSMaterialBrandsEntity added = DRSMaterialBrandsEntity.getAll(drsID, db()).get(0);
        assertEquals(1, added.MaterialID);
        assertEquals(4.0, added.Quantity, 0);
        assertEquals("B1", added.BatchNo);
        ListView rows = page(detail.get().findViewById(R.id.drsPager), 2).findViewById(R.id.drsmaterial_item_list);
        // The row shows the quantity as a double followed by its unit, so "4" appears as "4.0
        // bag".
        assertEquals("4.0 bag", ((TextView) rows.getChildAt(0).findViewById(R.id.drsmaterial_row_quantity)).getText().toString());

        clickRow(rows, added.ID);
        DRSMaterialItemActivity edit = Robolectric.buildActivity(DRSMaterialItemActivity.class,
                TestSupport.nextStarted(detail.get(), DRSMaterialItemActivity.class)).setup().get();
        EditText quantity = edit.findViewById(R.id.drsmaterial_item_quantity);
        assertEquals("4.0", quantity.getText().toString());
        // "." holds no number, so Save puts an error on the field and leaves the screen open.
        quantity.setText(".");
        clickButton(edit, "Save");
        assertEquals("Please provide a quantity.", quantity.getError().toString());
        assertFalse(edit.isFinishing());
        quantity.setText("6");
        clickButton(edit, "Save");
        assertEquals(6.0, DRSMaterialBrandsEntity.get(added.ID, db()).Quantity, 0);

        // The detail screen is paused and resumed to rebuild the list with the edited row before
        // it is clicked again.
        detail.pause().resume();
        clickRow(rows, added.ID);
        DRSMaterialItemActivity remove = Robolectric.buildActivity(DRSMaterialItemActivity.class,
                TestSupport.nextStarted(detail.get(), DRSMaterialItemActivity.class)).setup().get();
        clickButton(remove, "Delete");
        // Delete removes the row only after its confirmation dialog is answered with the positive
        // button.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(remove.isFinishing());
        assertEquals(0, DRSMaterialBrandsEntity.getAll(drsID, db()).size());
    }

    @Test
    public void unproductiveTimeIsAddedEditedAndDeletedOnItsTab() {
        startDrs("Thin surfacing");
        int drsID = drs().ID;
        View tab = page(detail.get().findViewById(R.id.drsPager), 3);

        tab.findViewById(R.id.drsunprod_add).performClick();
        DRSUnproductiveTimeActivity add = Robolectric.buildActivity(DRSUnproductiveTimeActivity.class,
                TestSupport.nextStarted(detail.get(), DRSUnproductiveTimeActivity.class)).setup().get();
        ((Spinner) add.findViewById(R.id.drsut_reasons)).setSelection(1);
        // idle lets the spinner report the selection at position 1 before the times are typed;
        // position 1 is read back as "Vehicle breakdown".
        idle();
        ((EditText) add.findViewById(R.id.drsut_hours)).setText("1");
        ((EditText) add.findViewById(R.id.drsut_mins)).setText("30");
        clickButton(add, "Save");
        DRSUnproductiveTimeEntity time = DRSUnproductiveTimeEntity.getAll(drsID, db()).get(0);
        assertEquals("Vehicle breakdown", time.Reason.Name);
        assertEquals(1, time.Hours);
        assertEquals(30, time.Minutes);

        detail.pause().resume();
        idle();
        ListView rows = tab.findViewById(R.id.drsunprod_list);
        // Time rows show hours and minutes as "1H:30M".
        assertEquals("1H:30M", ((TextView) rows.getChildAt(0).findViewById(R.id.drsunprod_item_time)).getText().toString());
        clickRow(rows, time.ID);
        DRSUnproductiveTimeActivity edit = Robolectric.buildActivity(DRSUnproductiveTimeActivity.class,
                TestSupport.nextStarted(detail.get(), DRSUnproductiveTimeActivity.class)).setup().get();
        ((EditText) edit.findViewById(R.id.drsut_mins)).setText("45");
        clickButton(edit, "Save");
        assertEquals(45, DRSUnproductiveTimeEntity.get(time.ID, db()).Minutes);
        // The edit only changes the minutes, so the reason keeps the ID 2 it was given by the
        // first save.
        assertEquals(2, DRSUnproductiveTimeEntity.get(time.ID, db()).ReasonID);

        detail.pause().resume();
        clickRow(rows, time.ID);
        DRSUnproductiveTimeActivity remove = Robolectric.buildActivity(DRSUnproductiveTimeActivity.class,
                TestSupport.nextStarted(detail.get(), DRSUnproductiveTimeActivity.class)).setup().get();
        clickButton(remove, "Delete");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, DRSUnproductiveTimeEntity.getAll(drsID, db()).size());
    }

    @Test
    public void anEndedDrsIsWhatTheNextSyncSends() throws Exception {
        ActivityController<DRSLocationActivity> location = startDrs("Thin surfacing");
        int drsID = drs().ID;
        // The location gets an item, a status and an end, and the DRS gets a material. The last
        // test shows that End DRS refuses to finish without these.
        addItem(location, "12.5");
        pickStatus(location.get(), "Complete");
        end(location.get());
        assertTrue(location.get().isFinishing());
        addMaterial("4");

        page(detail.get().findViewById(R.id.drsPager), 0).findViewById(R.id.fragment_job_drs_endDrs).performClick();
        assertEquals("Are you sure you want to end this DRS.", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(DRSEntity.get(drsID, db()).EndDate);
        assertTrue(detail.get().isFinishing());

        // The day must be completed before getReadyForSync returns it. Its SyncID names the file
        // the test server writes.
        TodayEntity.getUncompleted(3, db()).complete(db());
        String day = TodayEntity.getReadyForSync(3, db()).get(0).SyncID;
        Intent sync = new Intent(app, SyncService.class).putExtra("SID", 1);
        // handleIntent runs the sync at once on the test thread, so the server file exists when it
        // is read below.
        Robolectric.buildIntentService(SyncService.class, sync).create().handleIntent();

        JSONObject sheet = new JSONObject(new String(Files.readAllBytes(TestSupport.serverData().resolve("sync").resolve(day + ".json"))))
                .getJSONArray("Sheets").getJSONObject(0);
        assertEquals(JOB, sheet.getInt("JobID"));
        // "Thin surfacing" is sent as DRSType 1.
        assertEquals(1, sheet.getInt("DRSType"));
        assertEquals("NCC4411", sheet.getString("CustomerOrderNo"));
        JSONObject sent = sheet.getJSONArray("Locations").getJSONObject(0);
        assertEquals("Mill Lane", sent.getString("Name"));
        // The status picked as "Complete" is sent as LocationStatusID 1.
        assertEquals(1, sent.getInt("LocationStatusID"));
        assertEquals(2, sent.getJSONObject("RiskAssessment").getJSONArray("Signatures").length());
        // 1001 is the item that addItem reached by taking the first choice at each step; its
        // quantity 12.5 is the one typed.
        assertEquals(1001, sent.getJSONArray("Items").getJSONObject(0).getInt("ID"));
        assertEquals(12.5, sent.getJSONArray("Items").getJSONObject(0).getDouble("Quantity"), 0);
        assertEquals(1, sheet.getJSONArray("Material").getJSONObject(0).getInt("ID"));
        assertEquals(4.0, sheet.getJSONArray("Material").getJSONObject(0).getDouble("Quantity"), 0);
    }

    @Test
    public void endingWaitsForEveryLocationToEndAndForMaterialsAnyLocationNeeds() {
        ActivityController<DRSLocationActivity> first = startDrs("Thin surfacing");
        int drsID = drs().ID;
        View details = page(detail.get().findViewById(R.id.drsPager), 0);
        details.findViewById(R.id.fragment_job_drs_endDrs).performClick();
        // Ending is refused at this point because the first location has not ended yet.
        assertEquals("You must finish all the locations before you can complete this DRS.", message());

        // the first location's status needs materials, the second's doesn't
        addItem(first, "1");
        pickStatus(first.get(), "Complete");
        end(first.get());
        addLocation("Bridge Street");
        int secondID = DRSLocationEntity.getAll(drsID, db()).get(1).ID;
        ActivityController<DRSLocationActivity> second = openLocation(secondID);
        addItem(second, "1");
        pickStatus(second.get(), "Abandoned");
        ((EditText) second.get().findViewById(R.id.status_reason)).setText("Road closed");
        end(second.get());
        // An Abandoned location with its reason typed ends without needing a material.
        assertNotNull(DRSLocationEntity.get(secondID, db()).EndDate);

        details = page(detail.get().findViewById(R.id.drsPager), 0);
        details.findViewById(R.id.fragment_job_drs_endDrs).performClick();
        // Both locations have ended, but the first one's Complete status still requires a
        // material, so ending is refused and EndDate stays null.
        assertEquals("You must add a material to the DRS before you can complete it.", message());
        assertNull(DRSEntity.get(drsID, db()).EndDate);
    }
}
