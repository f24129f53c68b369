/*
 * Asks the user to re-enter their password in a dialog and logs in again with the stored user name
 * and resource. start sets the authenticating flag and shows the login dialog. The login button
 * posts a LoginAction and registers a receiver for "com.syvonex.engage.AUTH_SERVICE", the same
 * action string given to the HTTPLoginProcessor. The receiver unregisters itself on its first
 * result. It then either clears the flag or shows an error dialog, whose retry button opens the
 * login dialog again. The context is held weakly; if it is gone when a dialog is due, the dialog
 * is skipped and the flow ends.
 */
package com.syvonex.engage.view.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvonex.engage.R;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.core.user.CredStore;
import com.syvonex.engage.core.user.LoginAction;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.HTTPLoginProcessor;
import com.syvonex.engage.utils.NetworkHelperImpl;
import com.syvonex.engage.view.UserPreferences;

import java.lang.ref.WeakReference;

public class ReAuthenticate {
    private final UserPreferences prefs;
    private final CredProvider credProvider;
    private final Dispatcher dispatcher;
    /**
     * Held weakly so this object does not keep the context alive; every dialog step reads it again
     * and ends the flow when it has been collected.
     */
    private final WeakReference<Context> wctx;
    private AuthenticationReceiver authenticationReceiver;
    private final CredStore credStore;
    /**
     * True from start() until finish(); while set, start() shows no second login dialog.
     */
    private boolean authenticating;

    public ReAuthenticate(Context context, Dispatcher dispatcher, CredProvider credProvider, CredStore credStore, UserPreferences prefs) {
        wctx = new WeakReference<>(context);
        this.dispatcher = dispatcher;
        this.credProvider = credProvider;
        this.credStore = credStore;
        this.prefs = prefs;
        authenticating = false;
    }

    public void start() {
        // Repeated calls are ignored until finish() clears the flag through cancel, success or
        // close().
        if (!authenticating) {
            authenticating = true;
            showLoginDlg();
        }
    }

    /**
     * Unregisters any pending login receiver and clears the flag; a dialog already on screen is
     * not dismissed.
     */
    public void close(Context context) {
        stopListeningForAuth(context);
        finish();
    }

    // -- private members

    private void showLoginDlg() {
        Context context = wctx.get();
        if (context != null) {
            View view = LayoutInflater.from(context).inflate(R.layout.enterpassword, null);
            // The field is captured by the login button's handler and read only when that button
            // is pressed.
            EditText text = view.findViewById(R.id.passInput);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(view);
            // Cancelling, including the back button, ends the flow so that start() can run again;
            // the dialog closing after the login button leaves it to the login's result.
            builder.setOnCancelListener(di -> finish());
            builder.setNegativeButton(R.string.login, (di, i) -> {
                // Without a connection only a toast is shown, the dialog closes and the flow ends.
                if (!NetworkHelperImpl.getInstance().isInternetAvailable()) {
                    Toast.makeText(context, R.string.signin_requires_an_internet_connection, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    //Login
                    login(context, text.getText().toString());
                }
            });
            builder.setPositiveButton(R.string.cancel, (di, i) -> finish());
            builder.create().show();
        } else {
            finish();
        }
    }

    /**
     * The message may be null when the result had no "error_msg" and the code was not 401. Retry
     * reopens the login dialog without clearing the flag, so the flow stays in progress.
     */
    private void showErrorDlg(String message) {
        Context context = wctx.get();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setOnCancelListener(di -> finish());
            builder.setPositiveButton(R.string.cancel, (di, i) -> finish());
            builder.setNegativeButton(R.string.retry, (di, i) -> {
                showLoginDlg();
            });
            builder.create().show();
        } else {
            finish();
        }
    }

    private void login(Context context, String password) {
        // The endpoint is built from the host root on every login, so a changed host setting
        // applies to the next attempt.
        HTTPLoginProcessor loginProcessor = new HTTPLoginProcessor(dispatcher, credStore, prefs.getHostRoot() + "/login", "com.syvonex.engage.AUTH_SERVICE", NetworkHelperImpl.getInstance());
        dispatcher.post(new LoginAction(loginProcessor, credProvider.getUserName(), password, credProvider.getResource()));
        startListeningForAuth(context);
    }

    /**
     * Only clears the flag; receiver cleanup happens separately in stopListeningForAuth.
     */
    private void finish() {
        authenticating = false;
    }

    /**
     * Each login registers a fresh receiver in place of any earlier one; the receiver unregisters
     * itself on its first result, so repeated retries do not stack receivers.
     */
    private void startListeningForAuth(Context context) {
        stopListeningForAuth(context);
        authenticationReceiver = new AuthenticationReceiver();
        IntentFilter filter = new IntentFilter("com.syvonex.engage.AUTH_SERVICE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(authenticationReceiver, filter);

    }

    /**
     * Does nothing when no receiver is registered, so close() may call it whether or not a login
     * is pending.
     */
    private void stopListeningForAuth(Context context) {
        if (authenticationReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(authenticationReceiver);
            authenticationReceiver = null;
        }
    }

    private class AuthenticationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int errCode;
            String errMsg;
            // Unregistering first means each login attempt is handled once; a retry registers a
            // new receiver.
            stopListeningForAuth(context);
            errCode = intent.getIntExtra("error_code", 0);
            errMsg = intent.getStringExtra("error_msg");
            // A result without "error_code" counts as success. A 401 replaces the server message
            // with the localised incorrect-password text, and any other code shows the broadcast's
            // own message.
            if (errCode == 0) {
                finish();
            } else {
                if (errCode == 401) {
                    errMsg = context.getString(R.string.reauthentication_incorrect_password);
                }
                showErrorDlg(errMsg);
            }
        }
    }
}
