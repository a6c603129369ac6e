/*
 * Drives the DRS location screen end to end under Robolectric. Each test starts or opens a
 * location through helpers inherited from DrsScreens, presses real views and answers dialogs, then
 * checks the rows the screens wrote to the database. Each child screen (risk assessment,
 * disclaimer signature, item, image) is built from the intent its parent started, so a test walks
 * the same path a user does. openDisclaimer stores its intent in lastAsked, which returnTo is
 * later given to hand the signature screen's result back. A disclaimer therefore has to be opened
 * through that helper before it is signed or dismissed.
 */
package com.torvevia.fmconwayrl.DRS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.torvevia.fmconwayrl.TestSupport.clickButton;
import static com.torvevia.fmconwayrl.TestSupport.clickRow;
import static com.torvevia.fmconwayrl.TestSupport.idle;
import static com.torvevia.fmconwayrl.TestSupport.page;
import static com.torvevia.fmconwayrl.TestSupport.sign;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.torvevia.fmconwayrl.Core.ImageViewDialogActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.DRSLocationActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.DRSLocationRiskAssessmentActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.DisclaimerSignatureActivity;
import com.torvevia.fmconwayrl.DRS.DRSLocation.Items.activities.DRSLocationItemActivity;
import com.torvevia.fmconwayrl.Database.DRS.DRSEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationEntity;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationItemEntity;
import com.torvevia.fmconwayrl.Database.Images.ImageEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentAnswerEntity;
import com.torvevia.fmconwayrl.Database.RiskAssessments.RiskAssessmentEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.R;
import com.torvevia.fmconwayrl.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Native graphics mode gives real bitmap drawing and compression, which the photo tests rely on
 * when they write PNG files to disk.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrsLocationTest extends DrsScreens {

    /** The intent of the last signature screen opened. */
    Intent lastAsked;

    /**
     * The test answers yes and backs out of the new assessment, then answers no; the no answer
     * must finish the screen and give the new location its own copy of the first assessment.
     */
    @Test
    public void anotherLocationAsksWhetherTheRisksChangedAndOtherwiseCopiesTheAssessment() {
        startDrs("Thin surfacing");
        int drsID = drs().ID;
        // Page 1 of the DRS pager holds the locations, whose floating button adds one; the next
        // screen is built from the intent that press started.
        page(detail.get().findViewById(R.id.drsPager), 1).findViewById(R.id.drsli_fab).performClick();
        ActivityController<DRSLocationActivity> second = Robolectric.buildActivity(DRSLocationActivity.class,
                TestSupport.nextStarted(detail.get(), DRSLocationActivity.class)).setup();
        ((EditText) second.get().findViewById(R.id.location_location)).setText("Bridge Street");

        // risks changed: a new assessment is asked for; backing out of it saves nothing
        second.get().findViewById(R.id.drslocation_start).performClick();
        assertEquals("Have any of the risks changed?", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent asked = startedForResult(second);
        assertEquals(DRSLocationRiskAssessmentActivity.class.getName(), asked.getComponent().getClassName());
        Activity assessment = Robolectric.buildActivity(DRSLocationRiskAssessmentActivity.class, asked).setup().get();
        assessment.onBackPressed();
        returnTo(second, asked, assessment);
        // Still one location row, the first, so backing out of the assessment wrote nothing for
        // Bridge Street.
        assertEquals(1, DRSLocationEntity.getAll(drsID, db()).size());

        // unchanged: the first location's assessment is copied
        second.get().findViewById(R.id.drslocation_start).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(second.get().isFinishing());
        List<DRSLocationEntity> locations = DRSLocationEntity.getAll(drsID, db());
        // The test depends on getAll returning the first location at index 0 and the new one at
        // index 1.
        assertEquals("Bridge Street", locations.get(1).Location);
        RiskAssessmentEntity original = RiskAssessmentEntity.get(locations.get(0).ID, db());
        RiskAssessmentEntity copy = RiskAssessmentEntity.get(locations.get(1).ID, db());
        // A copy rather than a shared row: it has a different ID, yet it is already satisfied and
        // carries all five answers and the same signers.
        assertNotEquals(original.ID, copy.ID);
        assertTrue(copy.satisfied);
        assertEquals(5, RiskAssessmentAnswerEntity.getAnswersFor(copy.ID, db()).size());
        assertEquals(Arrays.asList(12, 13), signers(copy));
    }

    /**
     * Permissions start denied, so the screen has to ask for location access and register no
     * listener until it is granted; after that, listeners exist only between resume and pause.
     */
    @Test
    public void aNewLocationAsksForLocationAccessAndListensForAFixOnlyWhileShown() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        newDrs();
        detail.get().findViewById(R.id.fragment_job_drs_startDrs).performClick();
        ActivityController<DRSLocationActivity> location = Robolectric.buildActivity(DRSLocationActivity.class, startedForResult(detail)).setup();

        // asked for; a device refuses updates until it is given
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(location.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(manager).getLocationUpdateListeners().size());

        // given: the screen resumes as the request closes
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Resumed twice to show that repeated resumes don't stack listeners; each provider must
        // still have exactly one below.
        location.pause().resume();
        location.pause().resume();
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        // Pausing unregisters the listeners of every provider, so no fixes are taken while the
        // screen is hidden.
        location.pause();
        assertEquals(0, shadowOf(manager).getLocationUpdateListeners().size());
    }

    /**
     * The first attempt must fail without finishing the screen or writing anything; once the field
     * is corrected, signing again finishes it and saves both the DRS and its location.
     */
    @Test
    public void aFirstLocationThatFailsToSaveIsNotReportedSavedAndOnceCorrectedSavesWithItsDrs() {
        newDrs();
        detail.get().findViewById(R.id.fragment_job_drs_startDrs).performClick();
        ActivityController<DRSLocationActivity> location = Robolectric.buildActivity(DRSLocationActivity.class, startedForResult(detail)).setup();
        ((EditText) location.get().findViewById(R.id.location_location)).setText("Mill Lane");
        EditText airStart = location.get().findViewById(R.id.location_at_start);
        // A lone minus sign is not a number, the case that must block saving.
        airStart.setText("-");
        location.get().findViewById(R.id.drslocation_start).performClick();
        signRiskAssessment(location);
        assertFalse(location.get().isFinishing());
        // No DRS row either: the DRS is written only together with its first location.
        assertEquals(0, DRSEntity.getAll(JOB, TodayEntity.getUncompleted(3, db()).ID, db()).size());

        airStart.setText("-4");
        location.get().findViewById(R.id.drslocation_start).performClick();
        signRiskAssessment(location);
        assertTrue(location.get().isFinishing());
        List<DRSLocationEntity> saved = DRSLocationEntity.getAll(drs().ID, db());
        assertEquals("Mill Lane", saved.get(0).Location);
        // A delta of 0 requires the stored air start temperature to be exactly -4.
        assertEquals(-4, saved.get(0).AST, 0);
    }

    /**
     * A Surface dressing location has to pass two checks before it ends: first every field its
     * type needs, then at least one item. Only after both does it store the end date, left time
     * and the chosen values.
     */
    @Test
    public void aLocationEndsOnlyWithTheFieldsItsDrsTypeNeedsAndAnItem() {
        ActivityController<DRSLocationActivity> screen = startDrs("Surface dressing");
        DRSLocationActivity location = screen.get();
        int locationID = location.getIntent().getIntExtra("LocationID", 0);
        // Status is picked first, so the missing list below must not name it.
        pickStatus(location, "Complete");

        end(location);
        String missing = message();
        assertTrue(missing, missing.contains("• Surface Preparation") && missing.contains("• Surface Condition") && missing.contains("• TM")
                && missing.contains("• Ground Temperature: Start") && missing.contains("• Air Temperature: Finish"));
        // Status was picked above and arrived time already has a value, so neither may be listed.
        assertFalse(missing, missing.contains("• Status") || missing.contains("• Arrived Time"));
        assertFalse(location.isFinishing());

        pick(location.findViewById(R.id.location_surface_preparation), "Swept");
        pick(location.findViewById(R.id.location_surface_condition), "Good");
        pick(location.findViewById(R.id.location_surface_tm), "Lane closure");
        // All six temperature fields get 12.5, a value with a fraction, so the stored GST shows
        // the fraction is kept.
        for (int id : new int[]{R.id.location_gt_start, R.id.location_gt_end, R.id.location_mt_start, R.id.location_mt_end, R.id.location_at_start, R.id.location_at_end})
            ((EditText) location.findViewById(id)).setText("12.5");
        ((EditText) location.findViewById(R.id.location_notes)).setText("Gully covers lifted");
        end(location);
        assertEquals("Please add an item before completing this location.", message());
        // The item check stops the ending before anything is written, so EndDate is still null.
        assertNull(DRSLocationEntity.get(locationID, db()).EndDate);

        addItem(screen, "3");
        end(location);
        assertTrue(location.isFinishing());
        DRSLocationEntity ended = DRSLocationEntity.get(locationID, db());
        assertNotNull(ended.EndDate);
        assertNotNull(ended.LeftTime);
        assertEquals(1, ended.locationStatusID);
        assertEquals(2, ended.SurfacePreparationID);
        assertEquals(1, ended.SurfaceConditionID);
        assertEquals(2, ended.TrafficManagementID);
        // A delta of 0 can demand an exact 12.5 because 12.5 is exactly representable in binary
        // floating point.
        assertEquals(12.5, ended.GST, 0);
        assertEquals("Gully covers lifted", ended.Notes);
    }

    /**
     * Delete appears only once a location has ended. Deleting one location removes its assessment
     * and items but keeps the DRS while another location remains; deleting the last asks a second
     * time and removes the DRS too.
     */
    @Test
    public void endedLocationsAreDeletedAndTheLastOneTakesItsDrsAlong() {
        ActivityController<DRSLocationActivity> first = startDrs("Thin surfacing");
        int drsID = drs().ID;
        int firstID = first.get().getIntent().getIntExtra("LocationID", 0);
        addItem(first, "1");
        pickStatus(first.get(), "Complete");
        end(first.get());
        addLocation("Bridge Street");
        int secondID = DRSLocationEntity.getAll(drsID, db()).get(1).ID;
        ActivityController<DRSLocationActivity> second = openLocation(secondID);
        // The second location has not ended yet, so its delete button is hidden.
        assertEquals(View.GONE, second.get().findViewById(R.id.drslocation_delete).getVisibility());
        addItem(second, "1");
        pickStatus(second.get(), "Complete");
        end(second.get());

        // Reopened so the screen is built in the ended state, where delete is shown.
        second = openLocation(secondID);
        second.get().findViewById(R.id.drslocation_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(second.get().isFinishing());
        assertNull(DRSLocationEntity.get(secondID, db()));
        // The assessment is looked up by the location's ID, so null here means it went with the
        // location.
        assertNull(RiskAssessmentEntity.get(secondID, db()));
        assertEquals(0, DRSLocationItemEntity.getAll(secondID, db()).size());
        assertNotNull(DRSEntity.get(drsID, db()));

        ActivityController<DRSLocationActivity> last = openLocation(firstID);
        last.get().findViewById(R.id.drslocation_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The last location gets a second confirmation before the DRS itself is removed.
        assertTrue(message().startsWith("This is the last location on this DRS."));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(DRSLocationEntity.get(firstID, db()));
        assertNull(DRSEntity.get(drsID, db()));
    }

    @Test
    public void disclaimersAreSignedViewedAndRemoved() {
        ActivityController<DRSLocationActivity> screen = startDrs("Thin surfacing");
        int locationID = screen.get().getIntent().getIntExtra("LocationID", 0);
        // Held from the first screen instance; the label checks below read it after results come
        // back through returnTo, before the screen is reopened.
        Button proceed = screen.get().findViewById(R.id.proceedDisclaimerButton);

        DisclaimerSignatureActivity signing = openDisclaimer(screen, R.id.proceedDisclaimerButton);
        assertEquals("Proceed: I confirm the site is ready and the crew may start the work.",
                ((TextView) signing.findViewById(R.id.disclaimerText)).getText().toString());
        signDisclaimer(screen, signing);
        DRSLocationEntity signed = DRSLocationEntity.get(locationID, db());
        assertEquals("Site Manager", signed.Disclaimer1Name);
        assertTrue(signed.Disclaimer1Required);
        assertNotNull(DRSLocationEntity.getDisclaimer1Signature(locationID, db()));
        assertEquals("Proceed Added", proceed.getText().toString());

        // a signed disclaimer opens to be viewed, and can be removed
        DisclaimerSignatureActivity viewing = openDisclaimer(screen, R.id.proceedDisclaimerButton);
        assertEquals("Site Manager", ((EditText) viewing.findViewById(R.id.disclaimername)).getText().toString());
        // A signed disclaimer opens for viewing: Save is hidden and Remove is offered.
        assertEquals(View.GONE, viewing.findViewById(R.id.idSave).getVisibility());
        clickButton(viewing, "Remove");
        answer(DialogInterface.BUTTON_POSITIVE);
        returnTo(screen, lastAsked, viewing);
        DRSLocationEntity removed = DRSLocationEntity.get(locationID, db());
        // Removing sets the name to an empty string rather than null and clears the required flag,
        // so the button falls back to its unsigned label.
        assertEquals("", removed.Disclaimer1Name);
        assertFalse(removed.Disclaimer1Required);
        assertEquals("Proceed Disclaimer", proceed.getText().toString());

        // work complete is offered once the location has ended
        assertEquals(View.GONE, screen.get().findViewById(R.id.disclaimer2Layout).getVisibility());
        addItem(screen, "1");
        pickStatus(screen.get(), "Complete");
        end(screen.get());
        // Reopened after ending, so the screen is rebuilt in the ended state where the work
        // complete disclaimer shows.
        screen = openLocation(locationID);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.disclaimer2Layout).getVisibility());
        signDisclaimer(screen, openDisclaimer(screen, R.id.completeDisclaimerButton));
        assertEquals("Site Manager", DRSLocationEntity.get(locationID, db()).Disclaimer2Name);
        assertTrue(DRSLocationEntity.get(locationID, db()).Disclaimer2Required);
        assertNotNull(DRSLocationEntity.getDisclaimer2Signature(locationID, db()));
    }

    /**
     * Opening a disclaimer marks it required; backing out without signing clears that, while
     * backing out of a signed one leaves its flag and name untouched.
     */
    @Test
    public void aDisclaimerLeftUnsignedIsNoLongerRequiredButASignedOneStays() {
        ActivityController<DRSLocationActivity> screen = startDrs("Thin surfacing");
        int locationID = screen.get().getIntent().getIntExtra("LocationID", 0);

        DisclaimerSignatureActivity unsigned = openDisclaimer(screen, R.id.proceedDisclaimerButton);
        // Already required while the signature screen is open, before anything is signed.
        assertTrue(DRSLocationEntity.get(locationID, db()).Disclaimer1Required);
        unsigned.onBackPressed();
        returnTo(screen, lastAsked, unsigned);
        assertFalse(DRSLocationEntity.get(locationID, db()).Disclaimer1Required);

        signDisclaimer(screen, openDisclaimer(screen, R.id.proceedDisclaimerButton));
        DisclaimerSignatureActivity viewed = openDisclaimer(screen, R.id.proceedDisclaimerButton);
        viewed.onBackPressed();
        returnTo(screen, lastAsked, viewed);
        assertTrue(DRSLocationEntity.get(locationID, db()).Disclaimer1Required);
        assertEquals("Site Manager", DRSLocationEntity.get(locationID, db()).Disclaimer1Name);
    }

    /**
     * An item added through the chooser chain is stored with its ID, quantity and SOR flag;
     * tapping its row opens the edit screen, which refuses an empty quantity, saves a valid one
     * and deletes after confirmation.
     */
    @Test
    public void itemsChosenThroughTheChainAreEditedAndDeleted() {
        ActivityController<DRSLocationActivity> screen = startDrs("Thin surfacing");
        int locationID = screen.get().getIntent().getIntExtra("LocationID", 0);

        addItem(screen, "12.5");
        DRSLocationItemEntity item = DRSLocationItemEntity.getAll(locationID, db()).get(0);
        assertEquals(1001, item.ItemID);
        assertEquals(12.5f, item.Quantity, 0);
        assertTrue(item.SOR);

        ListView rows = page(screen.get().findViewById(R.id.drslocation_pager), 1).findViewById(R.id.drslocation_items);
        assertEquals("CEN100W", ((TextView) rows.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        clickRow(rows, item.ID);
        DRSLocationItemActivity edit = Robolectric.buildActivity(DRSLocationItemActivity.class,
                TestSupport.nextStarted(screen.get(), DRSLocationItemActivity.class)).setup().get();
        EditText quantity = edit.findViewById(R.id.item_quantity);
        assertEquals("12.5", quantity.getText().toString());
        // A decimal point with no digits is refused like an empty quantity, and the edit screen
        // stays open.
        quantity.setText(".");
        clickButton(edit, "Save");
        assertEquals("Quantity is required.", quantity.getError().toString());
        assertFalse(edit.isFinishing());
        quantity.setText("3");
        clickButton(edit, "Save");
        assertEquals(3f, DRSLocationItemEntity.get(item.ID, db()).Quantity, 0);

        // The location screen is paused and resumed, as on returning from the edit screen, before
        // the row is tapped again.
        screen.pause().resume();
        clickRow(rows, item.ID);
        DRSLocationItemActivity remove = Robolectric.buildActivity(DRSLocationItemActivity.class,
                TestSupport.nextStarted(screen.get(), DRSLocationItemActivity.class)).setup().get();
        clickButton(remove, "Delete");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(remove.isFinishing());
        assertEquals(0, DRSLocationItemEntity.getAll(locationID, db()).size());
    }

    @Test
    public void aPhotoTakenOfTheLocationIsViewedAndDeleted() throws Exception {
        // Android starts the Picasso library's provider with the app; Robolectric starts no providers
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        ActivityController<DRSLocationActivity> screen = startDrs("Thin surfacing");
        int locationID = screen.get().getIntent().getIntExtra("LocationID", 0);
        View images = page(screen.get().findViewById(R.id.drslocation_pager), 2);

        images.findViewById(R.id.image_list_add).performClick();
        // The add button starts a chooser whose wrapped intent is a camera capture; its output URI
        // names the file the screen expects the photo in.
        Intent chooser = startedForResult(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written where the camera would put it, the app's external pictures folder
        // under the URI's last segment, so a real file exists when the result arrives.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data, as with a camera that wrote to EXTRA_OUTPUT, so the saved
        // path has to come from the URI the screen chose.
        shadowOf(screen.get()).receiveResult(chooser, Activity.RESULT_OK, null);
        screen.resume();
        List<ImageEntity> taken = ImageEntity.get(locationID, DRSLocationEntity.Entity, db());
        assertEquals(1, taken.size());
        assertEquals(photo.getPath(), taken.get(0).ImagePath);

        GridView grid = images.findViewById(R.id.gridView);
        // Pending work runs first, so the grid has a child to click.
        idle();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ImageViewDialogActivity view = Robolectric.buildActivity(ImageViewDialogActivity.class,
                TestSupport.nextStarted(screen.get(), ImageViewDialogActivity.class)).setup().get();
        clickButton(view, "Delete");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(view.isFinishing());
        assertEquals(0, ImageEntity.get(locationID, DRSLocationEntity.Entity, db()).size());
        // Deleting removes the file on disk as well as the image row.
        assertFalse(photo.exists());
    }

    /**
     * A picked picture the gallery has no file for must be refused with a toast; one that has a
     * file must be saved, even though the screen was stopped and recreated while the gallery was
     * open.
     */
    @Test
    public void aGalleryPictureIsSavedThoughTheScreenWasRecreatedMeanwhileAndOneWithoutAFileIsRefused() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        ActivityController<DRSLocationActivity> screen = startDrs("Thin surfacing");
        int locationID = screen.get().getIntent().getIntExtra("LocationID", 0);
        File picture = new File(app.getFilesDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the gallery's row for the picked picture: a file path, or none for a picture it holds no file of
        String[] path = {null};
        Uri picked = Uri.parse("content://gallery/pictures/7");
        // Every column of the fake cursor answers with path[0], so changing that one slot switches
        // between the two cases without registering the cursor again.
        shadowOf(app.getContentResolver()).setCursor(picked, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return path[0]; }
            public void close() { }
        });

        page(screen.get().findViewById(R.id.drslocation_pager), 2).findViewById(R.id.image_list_add).performClick();
        Intent chooser = startedForResult(screen);
        shadowOf(screen.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        screen.resume();
        // With no file path the picture is refused and no image row is written.
        assertEquals("The picked picture could not be read.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ImageEntity.get(locationID, DRSLocationEntity.Entity, db()).size());

        path[0] = picture.getPath();
        page(screen.get().findViewById(R.id.drslocation_pager), 2).findViewById(R.id.image_list_add).performClick();
        chooser = startedForResult(screen);
        // Stopping and recreating before the result arrives checks that the pending pick survives
        // a new instance of the activity.
        screen.stop();
        screen.recreate();
        shadowOf(screen.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        screen.resume();
        List<ImageEntity> saved = ImageEntity.get(locationID, DRSLocationEntity.Entity, db());
        assertEquals(1, saved.size());
        // The stored path leads to a file with content, so the picture's bytes were saved.
        assertTrue(new File(saved.get(0).ImagePath).length() > 0);
    }

    /** Presses the disclaimer's button on the location screen and opens the signature screen it asks for. */
    DisclaimerSignatureActivity openDisclaimer(ActivityController<DRSLocationActivity> screen, int button) {
        screen.get().findViewById(button).performClick();
        // Kept for returnTo, which is given this intent to hand the signature screen's result back
        // to the location screen.
        lastAsked = startedForResult(screen);
        return Robolectric.buildActivity(DisclaimerSignatureActivity.class, lastAsked).setup().get();
    }

    /** The site manager types a name, signs and saves; the location screen gets the result. */
    void signDisclaimer(ActivityController<DRSLocationActivity> screen, DisclaimerSignatureActivity signing) {
        ((EditText) signing.findViewById(R.id.disclaimername)).setText("Site Manager");
        sign(signing.findViewById(R.id.signatureContainer));
        clickButton(signing, "Save");
        assertTrue(signing.isFinishing());
        // The location screen gets the result here; its labels and the saved disclaimer are
        // checked only after this.
        returnTo(screen, lastAsked, signing);
    }
}
