package com.torvevia.fmconwayrl.Core;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.torvevia.fmconwayrl.LoginActivity;

import java.util.Date;

/**
 * The base of the app's screens: the title bar with its Up button, and the check that sends a
 * user whose sign-in is missing or expired back to the sign-in screen.
 */
public class BaseActivity extends AppCompatActivity {

    protected boolean suppressAuthCheck;

    public void setupToolbar(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(!isTaskRoot());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes back the way Back does, so screens that save or ask on Back do so here too
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!suppressAuthCheck) {
            User user = User.getAuthenticationToken(this);
            if (user.BearerToken == null || user.Expiry == null || user.Expiry.before(new Date())) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }
}
