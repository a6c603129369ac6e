package com.torvevia.fmconwayrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Database.Jobs.JobEntity;
import com.torvevia.fmconwayrl.Today.TodayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void signInLoadsTheDataAndOpensToday() throws Exception {
        TestSupport.signInAndLoad();

        Context context = RuntimeEnvironment.getApplication();
        User user = User.getAuthenticationToken(context);
        assertEquals(12, user.StaffID);
        assertEquals(3, user.CrewID);
        assertTrue(JobEntity.getJobOverviewsForToday(3, TApplication.getDatabase(context).getReadableDatabase(), 12).size() > 0);
    }

    @Test
    public void wrongPasswordStaysOnSignInWithTheServersMessage() throws Exception {
        final LoginActivity login = TestSupport.signIn(TestSupport.USERNAME, "wrong");
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() >= 2);

        assertTrue(ShadowToast.showedToast("The user name or password is incorrect."));
        assertFalse(login.isFinishing());
        assertNull(User.getAuthenticationToken(login).BearerToken);
        assertTrue(login.findViewById(R.id.login_sign_in).isEnabled());
    }

    @Test
    public void aScreenWithoutSignInSendsTheUserToSignIn() {
        TodayActivity today = Robolectric.buildActivity(TodayActivity.class).setup().get();

        TestSupport.nextStarted(today, LoginActivity.class);
        assertTrue(today.isFinishing());
    }

    @Test
    public void aFailedLoadShowsWhyAndOffersToTryAgain() throws Exception {
        TestSupport.serverData();
        // nobody signed in: the server refuses the pulls
        final PopulateDatabaseActivity loading = Robolectric.buildActivity(PopulateDatabaseActivity.class).setup().get();
        final View retry = loading.findViewById(R.id.populate_retry);
        TestSupport.waitFor(() -> retry.getVisibility() == View.VISIBLE);

        // the server's refusal itself is shown, not its missing cause
        assertEquals("Loading failed: com.android.volley.AuthFailureError",
                ((TextView) loading.findViewById(R.id.populate_status)).getText().toString());
        assertFalse(loading.isFinishing());
    }
}
