package com.torvevia.fmconwayrl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.torvevia.fmconwayrl.Today.TodayActivity;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import companyserver.CompanyServer;

/**
 * Runs the app's start as a user does, against the company server's replacement in stubs/.
 */
public class TestSupport {

    public static final String USERNAME = "jsmith";
    public static final String PASSWORD = "password1";

    /**
     * The replacement server's upload folder. The server runs once per test JVM, on the port of
     * R.string.service_host; a system property shares it between Robolectric's sandboxes.
     */
    public static synchronized Path serverData() throws IOException {
        String data = System.getProperty("companyserver.data");
        if (data == null) {
            Context context = RuntimeEnvironment.getApplication();
            int port = Uri.parse(context.getString(R.string.service_host)).getPort();
            Path dir = Files.createTempDirectory("companyserver");
            CompanyServer.start(port, Paths.get("stubs/seed.json"), dir);
            data = dir.toString();
            System.setProperty("companyserver.data", data);
        }
        return Paths.get(data);
    }

    /** Idles the main looper until the condition holds, as the app's network answers arrive. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** The next activity that the given one started of the given class, passing over others such as permission requests. */
    public static Intent nextStarted(Activity activity, Class<?> started) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
            assertTrue(started.getName() + " not started", intent != null);
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(started.getName()));
        return intent;
    }

    /** Types the credentials on the sign-in screen and presses Sign in. */
    public static LoginActivity signIn(String username, String password) throws IOException {
        serverData();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_sign_in).performClick();
        return login;
    }

    /** Signs in with the seed's user and runs the data load; returns the Today intent it ends with. */
    public static Intent signInAndLoad() throws Exception {
        final LoginActivity login = signIn(USERNAME, PASSWORD);
        waitFor(() -> login.isFinishing());
        Intent populate = nextStarted(login, PopulateDatabaseActivity.class);
        final Activity loading = Robolectric.buildActivity(PopulateDatabaseActivity.class, populate).setup().get();
        waitFor(() -> loading.isFinishing());
        return nextStarted(loading, TodayActivity.class);
    }
}
