package com.torvevia.fmconwayrl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.RuntimeEnvironment;

import com.torvevia.fmconwayrl.Today.TodayActivity;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
    public static LoginActivity signIn(String username, String password) throws Exception {
        serverData();
        // FileProvider caches its folders statically, but Robolectric gives every test new ones, so each sign-in starts without them
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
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

    // ---------------------------------------------------------------- screen helpers

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pager's page at the position, shown. */
    public static View page(ViewPager pager, int position) {
        pager.setCurrentItem(position, false);
        idle();
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    public static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        return titles;
    }

    /** Taps the list's row whose view ID is the given ID, as the adapters set it. */
    public static void clickRow(ListView list, int id) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getId() == id) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** The list's row at the position, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " not shown", holder);
        return holder.itemView;
    }

    /** Clicks the screen's button with the label. */
    public static void clickButton(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Draws a stroke on the signature pad in the container. */
    public static void sign(View container) {
        idle();
        View pad = ((ViewGroup) container).getChildAt(0);
        assertTrue("the pad has no size", pad.getWidth() > 0 && pad.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 80, 60, 0));
    }

    /** The file's text, or "" while it can't be read. */
    public static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
