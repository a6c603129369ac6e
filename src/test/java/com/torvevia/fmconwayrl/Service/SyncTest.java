/*
 * Tests SyncService's upload of a finished day against the replacement server. The day, its crew,
 * an incident with a photo and a pending error log are sent, and the day is then removed from the
 * device. An error-log failure must not hold the day back, and a refused token keeps everything
 * and schedules SyncScheduler. Smaller tests cover incident and image persistence and the boot
 * broadcast that schedules a waiting sync. The @Before method fills the shared fields, each test
 * then runs the sync or the entities directly, and it inspects the server's upload folder and the
 * local database.
 */
package com.torvevia.fmconwayrl.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.torvevia.fmconwayrl.TestSupport.read;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Database.IncidentEntity;
import com.torvevia.fmconwayrl.Database.Images.ImageEntity;
import com.torvevia.fmconwayrl.Database.LogEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayCrewEntity;
import com.torvevia.fmconwayrl.Database.Today.TodayEntity;
import com.torvevia.fmconwayrl.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import javax.imageio.ImageIO;

/** Photos are real PNG files, decoded and sent under native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncTest {

    Application context;
    SQLiteDatabase db;
    /**
     * Reloaded after completion through getReadyForSync, so it holds the SyncID under which the
     * server stores the upload.
     */
    TodayEntity today;
    /**
     * Re-read after persisting, so it holds the stored ServerID that names the photo's upload
     * folder.
     */
    IncidentEntity incident;

    /** A finished day with a crew member and an incident with a photo, and an error waiting to be sent. */
    @Before
    public void finishedDay() throws Exception {
        TestSupport.signInAndLoad();
        context = RuntimeEnvironment.getApplication();
        // A fixed device ID gives the device report a known file name, device-7.json.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        db = TApplication.getDatabase(context).getWritableDatabase();

        today = new TodayEntity();
        today.CrewID = 3;
        today.StaffID = 12;
        today.Today = new Date();
        // After persist, today.ID is the parent key that the crew and incident rows below refer
        // to.
        today.persist(db);
        TodayCrewEntity crew = new TodayCrewEntity();
        crew.TodayID = today.ID;
        crew.StaffID = 12;
        crew.WorkMins = 480;
        crew.persist(db);

        incident = new IncidentEntity();
        incident.TodayID = today.ID;
        incident.JobID = 5001;
        incident.CrewID = 3;
        incident.Description = "Cone struck";
        incident.Date = new Date();
        incident.persist(db);
        // Reloading picks up fields set while saving, such as the ServerID read later in the photo
        // path.
        incident = IncidentEntity.get(incident.ID, db);

        File photo = new File(context.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 64 by 48 bitmap saved losslessly as PNG; the first test reads the uploaded
            // file back and expects the same size, and native graphics make this a real image
            // file.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageEntity image = new ImageEntity();
        image.ParentID = incident.ID;
        // ParentID together with ParentType ties the image to the incident, and ImageEntity.get
        // looks it up by both.
        image.ParentType = IncidentEntity.Entity;
        image.ImagePath = photo.getPath();
        image.persist(db);

        // The logged error is stored as a LogEntity row: the first test expects 0 rows after a
        // sync and the second expects 1 kept.
        TApplication.LogError(new IllegalStateException("Printer jammed"), context);
        // Only a completed day is returned by getReadyForSync, and the tests assume it is the
        // first entry.
        today.complete(db);
        today = TodayEntity.getReadyForSync(3, db).get(0);
    }

    void runSync() {
        Intent intent = new Intent(context, SyncService.class).putExtra("SID", 1);
        // Calling onHandleIntent directly runs the whole sync on the test thread, so it has
        // finished before the assertions run.
        Robolectric.buildIntentService(SyncService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void theFinishedDayReachesTheServerAndLeavesTheDevice() throws Exception {
        runSync();

        // The server is already running from setup, so this only returns its upload folder.
        Path data = TestSupport.serverData();
        String sent = new String(Files.readAllBytes(data.resolve("sync").resolve(today.SyncID + ".json")));
        assertTrue(sent.contains("Cone struck"));
        // Decoding the uploaded file as an image shows it arrived as a valid PNG with the original
        // 64 by 48 size.
        BufferedImage photo = ImageIO.read(data.resolve("file").resolve(incident.ServerID).resolve("7").resolve("Incident_1.png").toFile());
        assertEquals(64, photo.getWidth());
        assertEquals(48, photo.getHeight());
        // read gives "" for a file it cannot read yet, so a half-written log simply fails to
        // match.
        assertTrue(Files.list(data.resolve("errorlog")).anyMatch(f -> read(f).contains("Printer jammed")));
        // The day is removed from the device only once the upload has succeeded.
        assertFalse(TodayEntity.exists(today.ID, db));
        assertEquals(0, LogEntity.getLogs(db).size());
        // The device report arrives separately from the sync, so the test waits for its file.
        TestSupport.waitFor(() -> Files.exists(data.resolve("device").resolve("device-7.json")));
    }

    @Test
    public void aFailingErrorLogDoesNotHoldBackTheDay() throws Exception {
        // a file where the server keeps its error log: it answers 500 to the error report
        Path data = TestSupport.serverData();
        // Any existing error-log folder is moved to errorlog.kept so that the logs of earlier
        // tests can be put back afterwards.
        Path log = data.resolve("errorlog"), kept = data.resolve("errorlog.kept");
        if (Files.exists(log))
            Files.move(log, kept);
        Files.createFile(log);
        try {
            runSync();
        } finally {
            Files.delete(log);
            if (Files.exists(kept))
                Files.move(kept, log);
        }

        assertTrue(Files.exists(data.resolve("sync").resolve(today.SyncID + ".json")));
        assertFalse(TodayEntity.exists(today.ID, db));
        // The error row stays on the device for a later attempt, while the day itself is gone.
        assertEquals(1, LogEntity.getLogs(db).size());
    }

    @Test
    public void aRefusedSyncKeepsTheDayAndIsRescheduled() throws Exception {
        String token = User.getAuthenticationToken(context).BearerToken;
        // Replacing the token's last two characters alters its signature segment, so the server
        // refuses it while the claims can still be read locally.
        User.setAuthenticationToken(context, new Token(token.substring(0, token.length() - 2) + "AA"));

        runSync();

        assertTrue(TodayEntity.exists(today.ID, db));
        assertEquals(1, IncidentEntity.getAll(today.ID, db).size());
        assertEquals(1, ImageEntity.get(incident.ID, IncidentEntity.Entity, db).size());
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The reschedule is a JobScheduler job run by SyncScheduler; index 0 assumes it is the
        // first pending job.
        assertEquals(SyncScheduler.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
    }

    @Test
    public void anIncidentSavedAgainThroughTheSameObjectKeepsItsServerID() {
        IncidentEntity added = new IncidentEntity();
        added.TodayID = today.ID;
        added.JobID = 5001;
        added.CrewID = 3;
        added.Description = "Sign down";
        added.Date = new Date();
        added.persist(db);
        added.Description = "Sign down, replaced";
        // The second persist goes through the same object, so it has to update the existing row.
        added.persist(db);

        // The ServerID given on the first save must survive the second save.
        assertNotNull(IncidentEntity.get(added.ID, db).ServerID);
    }

    @Test
    public void aSignatureImageReadsBackAsASignature() {
        ImageEntity signature = new ImageEntity();
        signature.ParentID = incident.ID;
        signature.ParentType = IncidentEntity.Entity;
        signature.ImagePath = new File(context.getFilesDir(), "signature.png").getPath();
        signature.IsSignature = true;
        signature.persist(db);

        assertTrue(ImageEntity.get(signature.ID, db).IsSignature);
        // Index 1 assumes the list keeps insertion order, with the setup's photo at 0.
        assertTrue(ImageEntity.get(incident.ID, IncidentEntity.Entity, db).get(1).IsSignature);
    }

    @Test
    public void theDevicesStartSchedulesTheSyncOfAWaitingDay() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast, and the day left waiting by setup is what
        // must be scheduled.
        shadowOf(Looper.getMainLooper()).idle();

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(SyncScheduler.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
    }
}
