/*
 * Runs sign-in as a chain of callbacks. signIn sends the typed credentials through ServiceManager;
 * a successful login stores the returned token through User and moves on to checkForUpdate. Every
 * outcome of the update check except choosing Update ends in loadData, which starts
 * PopulateDatabaseActivity and closes this screen. The sign-in button stays disabled while a
 * request is pending and is turned back on only when the login fails.
 */
package com.torvevia.fmconwayrl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torvevia.fmconwayrl.Core.BaseActivity;
import com.torvevia.fmconwayrl.Core.User;
import com.torvevia.fmconwayrl.Service.ApplicationUpdater;
import com.torvevia.fmconwayrl.Service.ServiceManager;
import com.torvevia.fmconwayrl.Service.Token;

/**
 * The start: signs in, offers an update when the server has a newer version, then loads the data.
 */
public class LoginActivity extends BaseActivity {

    ServiceManager _serviceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while BaseActivity's setup
        // runs; the screen that obtains authentication can't itself require it.
        suppressAuthCheck = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupToolbar("Sign in");

        _serviceManager = new ServiceManager(this);
    }

    public void signIn(View view) {
        final View button = view;
        // Disabled so repeated taps don't send more login requests while one is pending; success
        // leads on toward leaving this screen, so only onFailure turns it back on.
        button.setEnabled(false);
        String username = ((EditText) findViewById(R.id.login_username)).getText().toString();
        String password = ((EditText) findViewById(R.id.login_password)).getText().toString();

        _serviceManager.login(username, password, new ServiceManager.OnLoginListener() {
            @Override
            public void onLogin(Token token) {
                // The token is stored before the update check, so it is already in place for the
                // data load that follows.
                User.setAuthenticationToken(LoginActivity.this, token);
                checkForUpdate();
            }

            @Override
            public void onFailure() {
                // Re-enabling lets the user try again; the toast is the only sign of the failure.
                button.setEnabled(true);
                Toast.makeText(LoginActivity.this, "Sign in failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    void checkForUpdate() {
        ApplicationUpdater.updateAvailable(this, new ApplicationUpdater.OnUpdateCheck() {
            @Override
            public void updateAvailable() {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle("Update available")
                        .setMessage("A newer version of the app is available.")
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This is the only branch that skips loadData, so the app stays on
                                // this screen instead of moving on to the data load.
                                ApplicationUpdater.downloadUpdate(LoginActivity.this);
                            }
                        })
                        .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadData();
                            }
                        })
                        .show();
            }

            @Override
            public void upToDate() {
                loadData();
            }

            @Override
            public void onError() {
                // A failed check doesn't block the user: it is treated the same as being up to
                // date.
                loadData();
            }
        });
    }

    void loadData() {
        startActivity(new Intent(this, PopulateDatabaseActivity.class));
        // finish takes the sign-in screen off the back stack, so Back from the next screen doesn't
        // return here.
        finish();
    }
}
