/*
 * Base activity that enforces an inactivity timeout shared across the app. On creation it takes
 * the app's SessionTimeout and reads the timeout and countdown lengths from the credential
 * provider. Every user interaction and every return to the front restarts the timer, which runs
 * only while the user is signed in. When the timer calls timeoutFired, a dialog offers to log out
 * or continue, with a seconds countdown on the continue button. Continuing restarts the timer,
 * while logging out or letting the countdown run out signs out and opens the login screen.
 */
package com.syvonex.engage.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.syvonex.engage.R;
import com.syvonex.engage.core.user.CredProvider;
import com.heapanalytics.android.Heap;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class EsActivity extends AppCompatActivity implements SessionTimeoutListener {

    final public static String SNACKBAR_TEXT = "snackbar_text";

    /**
     * Both values are read once in onCreate, so this activity keeps them for its whole life.
     */
    int sessionTimeout;
    /**
     * Held in seconds and multiplied by 1000 for the dialog's CountDownTimer.
     */
    int sessionCountdown;

    UserPreferences prefs;
    CredProvider credProvider;
    SessionTimeout sessionTimer = null;
    EngageApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (EngageApp) getApplicationContext();
        prefs = app.getUserPreferences();
        credProvider = app.getCredProvider();

        sessionTimer = app.getSessionTimeout();
        sessionTimeout = credProvider.getSessionTimeout();
        sessionCountdown = credProvider.getSessionTimeoutCountdown();
        resetSessionTimer();
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode, @Nullable final Bundle options) {
        // Only implicit intents, those without an explicit component, suspend the timer, so time
        // spent in whatever handles them does not count. onActivityResult resumes it.
        if (intent != null) {
            if (intent.getComponent() == null) {
                sessionTimer.suspend();
            }
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        sessionTimer.resume();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        resetSessionTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer is shared by the whole app, so the activity coming back to the front takes it
        // over from the one that has just closed.
        resetSessionTimer();
    }

    @Override
    protected void onDestroy() {
        stopSessionTimer();
        super.onDestroy();
    }

    @Override
    public void timeoutFired() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.logout_message_timeout)
                .setPositiveButton(R.string.logout, (di, which) -> {
                    logout();
                    finish();
                })
                .setNegativeButton(R.string.cont, (di, which) -> resetSessionTimer())
                .setCancelable(false)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                final Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                final CharSequence negativeButtonText = button.getText();
                // Ticks every 100 ms so the shown seconds stay current. With a 30-second countdown
                // the timer runs for 30 000 ms.
                new CountDownTimer(sessionCountdown * 1000, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (millisUntilFinished != 0) {
                            // negativeButtonText was captured before the first tick, so each tick
                            // rebuilds the label instead of stacking suffixes. With 4300 ms left,
                            // the time truncates to 4 and the button shows the label followed by "
                            // (4)".
                            String s = String.format(Locale.getDefault(), "%s (%d)",
                                    negativeButtonText,
                                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished));
                            button.setText(s);
                        } else {
                            String s = String.format(Locale.getDefault(), "%s", negativeButtonText);
                            button.setText(s);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Neither button cancels this timer, so the check makes sure the dialog is
                        // still showing. After a tap the dialog has been dismissed and nothing
                        // happens.
                        if (dialog instanceof AlertDialog) {
                            if (((AlertDialog) dialog).isShowing()) {
                                dialog.cancel();
                                logout();
                            }
                        }
                    }
                }.start();
            }
        });
        dialog.show();
    }

    private void resetSessionTimer() {
        if (sessionTimer != null) {
            sessionTimer.stop();
            // Stopping first and restarting only when signed in means a signed-out screen leaves
            // the timer stopped.
            if (credProvider.SignedIn()) {
                sessionTimer.start(this, sessionTimeout, sessionCountdown);
            }
        }
    }

    /**
     * Stops the shared timer only while this activity holds it, so the activity now in front
     * keeps it.
     */
    private void stopSessionTimer() {
        if (sessionTimer != null) {
            sessionTimer.stop(this);
        }
    }

    private void logout() {
        // Clears the analytics identity before signing out, then replaces this screen with the
        // login activity named in the preferences.
        Heap.resetIdentity();
        app.getCredStore().signOut();
        Intent loginIntent = new Intent(this, prefs.getLoginActivity());
        startActivity(loginIntent);
        finish();
    }
}
