/*
 * Tests the sign-in path under Robolectric against the replacement server that TestSupport starts:
 * signing in, loading the local database and landing on Today. It also covers token parsing, the
 * update download, a refused password, a refused data load, the redirect when nobody is signed in,
 * and the upgrade of a version 2 database. Most tests go through TestSupport.signIn or
 * signInAndLoad, then idle the main looper with waitFor until network answers arrive, so their
 * assertions hold only after those waits return. Staff ID 12 and crew ID 3 are the seeded user's
 * values that recur throughout.
 */
package com.torvevia.fmconwayrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;
import com.torvevia.fmconwayrl.Service.ApplicationUpdater;
import com.torvevia.fmconwayrl.Service.Token;
import com.torvevia.fmconwayrl.Today.TodayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void signInLoadsTheDataAndOpensToday() throws Exception {
        // signInAndLoad returns only after the loading screen has finished and started Today, so
        // the database is already filled when the checks below run.
        TestSupport.signInAndLoad();

        Context context = RuntimeEnvironment.getApplication();
        // The stored token must carry the staff and crew IDs that the server's token gave for the
        // seeded user.
        User user = User.getAuthenticationToken(context);
        assertEquals(12, user.StaffID);
        assertEquals(3, user.CrewID);
        // A non-empty list for crew 3 and staff 12 shows that the load wrote today's jobs, not
        // just the sign-in token.
        assertTrue(JobEntity.getJobOverviewsForToday(3, TApplication.getDatabase(context).getReadableDatabase(), 12).size() > 0);
    }

    @Test
    public void aTokenInUrlSafeBase64GivesItsClaims() {
        // The accented name checks that UTF-8 bytes survive the decode intact.
        String claims = "{\"fm.claims.name\":\"Chloé\",\"fm.claims.staffid\":12,\"fm.claims.crewid\":3,\"exp\":1767225600}";
        // The URL-safe alphabet without '=' padding is the JWT segment encoding, so Token has to
        // accept that variant to recover the claims.
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        // The three dot-separated segments are header, payload and signature; only the middle one
        // carries the values asserted below.
        Token token = new Token("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9." + payload + ".c2ln");

        assertEquals("Chloé", token.Username);
        assertEquals(12, token.StaffID);
        assertEquals(3, token.CrewID);
    }

    @Test
    public void theUpdateIsDownloadedIntoTheAppsOwnStorage() throws Exception {
        // Starts the server once for this JVM if no earlier test has, since the update is fetched
        // from it.
        TestSupport.serverData();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ApplicationUpdater.downloadUpdate(login);
        // A one-element array lets the lambda record the intent, because a captured local must be
        // effectively final.
        final Intent[] install = new Intent[1];
        TestSupport.waitFor(() -> {
            Intent next = shadowOf(login).getNextStartedActivity();
            // Every started activity is drained in turn, and anything other than an ACTION_VIEW
            // intent is passed over.
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction()))
                install[0] = next;
            return install[0] != null;
        });

        // The intent's URI and the file below both point to LR/download/app.apk under the cache
        // folder, so the update lands in the app's own storage.
        assertEquals("/cache/LR/download/app.apk", install[0].getData().getPath());
        File apk = new File(login.getCacheDir(), "LR/download/app.apk");
        // Reading the saved bytes shows the file was actually written, not only named in the
        // intent.
        assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).startsWith("Placeholder APK"));
    }

    @Test
    public void wrongPasswordStaysOnSignInWithTheServersMessage() throws Exception {
        final LoginActivity login = TestSupport.signIn(TestSupport.USERNAME, "wrong");
        // Waits for at least two toasts so the server's answer has time to arrive; the check below
        // needs only one of them to match.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() >= 2);

        assertTrue(ShadowToast.showedToast("The user name or password is incorrect."));
        assertFalse(login.isFinishing());
        // A refusal must leave no bearer token stored.
        assertNull(User.getAuthenticationToken(login).BearerToken);
        // The button must be enabled again so the user can retry.
        assertTrue(login.findViewById(R.id.login_sign_in).isEnabled());
    }

    @Test
    public void aScreenWithoutSignInSendsTheUserToSignIn() {
        TodayActivity today = Robolectric.buildActivity(TodayActivity.class).setup().get();

        // Fails if LoginActivity is never started, skipping any other starts such as permission
        // requests.
        TestSupport.nextStarted(today, LoginActivity.class);
        assertTrue(today.isFinishing());
    }

    @Test
    public void aFailedLoadShowsWhyAndOffersToTryAgain() throws Exception {
        TestSupport.serverData();
        // nobody signed in: the server refuses the pulls
        final PopulateDatabaseActivity loading = Robolectric.buildActivity(PopulateDatabaseActivity.class).setup().get();
        // The retry control becomes visible only after loading fails, which makes its visibility
        // the wait condition.
        final View retry = loading.findViewById(R.id.populate_retry);
        TestSupport.waitFor(() -> retry.getVisibility() == View.VISIBLE);

        // the server's refusal itself is shown, not its missing cause
        assertEquals("Loading failed: com.android.volley.AuthFailureError",
                ((TextView) loading.findViewById(R.id.populate_status)).getText().toString());
        // The screen stays open after the failure so that retry is still reachable.
        assertFalse(loading.isFinishing());
    }

    @Test
    public void anInstallOfVersionTwoIsUpgradedWithItsData() throws Exception {
        TestSupport.signInAndLoad();
        Context context = RuntimeEnvironment.getApplication();
        DatabaseManager database = TApplication.getDatabase(context);
        // Closing the helper frees the file for the raw changes below, so that the next
        // getWritableDatabase reopens it and runs the upgrade.
        database.close();
        // the loaded data as version 2 held it: without the columns that versions 3 to 9 added
        SQLiteDatabase old = context.openOrCreateDatabase("fmconwayrl.db", Context.MODE_PRIVATE, null);
        // Each "Table.Column" entry becomes "ALTER TABLE Table DROP COLUMN Column"; for example,
        // "Vehicles.Fuel" gives "ALTER TABLE Vehicles DROP COLUMN Fuel".
        for (String added : new String[] { "VehicleChecklist.StartFuel", "VehicleChecklist.EndFuel", "JobVehicleEntity.StartFuel",
                "JobVehicleEntity.EndFuel", "Vehicles.Fuel", "JobBriefingSheet.RAMSLink", "Job.CustomerOrderNo", "DRS.CustomerOrderNo",
                "DRS.TodayDate", "OperationalTypes.OrderBy", "Job.TermOfMaintenance", "RoadLiningItems.BonusRate" })
            old.execSQL("ALTER TABLE " + added.replace(".", " DROP COLUMN "));
        // With the stored version set to 2, the helper treats the file as version 2 the next time
        // it opens it.
        old.setVersion(2);
        old.close();

        SQLiteDatabase db = database.getWritableDatabase();
        // Reopening must have run every upgrade step up to version 9.
        assertEquals(9, db.getVersion());
        assertTrue(database.ColumnExists(db, "Vehicles", "Fuel"));
        assertTrue(database.ColumnExists(db, "JobBriefingSheet", "RAMSLink"));
        // Rows loaded before the downgrade must survive the upgrade.
        assertTrue(JobEntity.getJobOverviewsForToday(3, db, 12).size() > 0);
    }
}
