/*
 * Runs the email sign-in screen as a chain of asynchronous steps, each started from the previous
 * step's LoginListener callback. A button press first fetches a resource, then LoginAuth verifies
 * the credentials, then SyncLogin runs over the person, metadata, preferences and mailbox
 * synchronisers. A 120-second Handler timeout runs beside the chain. Every failure, including the
 * timeout, goes through signinError, which signs out. A sync success moves on to MainActivity only
 * while that timeout is still pending. onDestroy closes the auth and sync listeners and cancels
 * the timer, so late callbacks find nothing to act on.
 */
package com.syvonex.engage.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvonex.engage.R;
import com.syvonex.engage.core.mailbox.MailboxSynchroniserImpl;
import com.syvonex.engage.core.metadata.MetadataSynchroniserImpl;
import com.syvonex.engage.core.person.PersonSynchroniserImpl;
import com.syvonex.engage.core.preferences.PreferencesSynchroniserImpl;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.core.user.CredStore;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.platform.SingleThreadDispatcher;
import com.syvonex.engage.platform.ctp.CTPSyncService;
import com.syvonex.engage.utils.HeapHelper;
import com.syvonex.engage.utils.NetworkHelperImpl;
import com.syvonex.engage.utils.SnackbarHelper;
import com.syvonex.engage.view.receivers.LoginAuth;
import com.syvonex.engage.view.receivers.LoginListener;
import com.syvonex.engage.view.receivers.LoginResource;
import com.syvonex.engage.view.receivers.SyncLogin;

public class LoginActivity extends AppCompatActivity implements LoginListener {

    /**
     * Converted to milliseconds when posted: 120 * 1000 = 120000 ms before the attempt is failed.
     */
    private static final int LOGIN_TIMEOUT_SECS = 120;
    /**
     * Created with the activity on the main thread, so the timeout runs on the UI thread. While an
     * attempt is live it holds at most the one pending timeout, and its pending state is what
     * onSyncCompleted checks.
     */
    private final Handler timeoutHandler = new Handler();

    private LoginResource resourceProvider;
    private Button btn_login;
    private TextView tvOtherMethod;
    private View rootView;

    private CredProvider credProvider;
    private CredStore credStore;
    private LoginAuth authProvider;
    private SyncLogin syncLogin;

    /**
     * Each is set by one of the two text watchers, and the login button is enabled only while both
     * are true.
     */
    boolean isUserFilled;
    boolean isPassFilled;

    /**
     * Captured, trimmed, on each click and read later in checkUserCredentials, after the resource
     * callback has arrived.
     */
    private String username;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The cast requires the running Application to be an EngageApp.
        EngageApp application = (EngageApp) getApplication();
        UserPreferences userPreferences = application.getUserPreferences();

        // The login method is recorded as email every time this screen is created, before any
        // attempt.
        userPreferences.setLoginMethod(LoginMethod.email);

        resourceProvider = new LoginResource(this);
        credProvider = application.getCredProvider();
        credStore = application.getCredStore();

        rootView = findViewById(R.id.relativeLayout2);

        btn_login = findViewById(R.id.btn_login);

        tvOtherMethod = findViewById(R.id.tv_single_sign_on);

        tvOtherMethod.setOnClickListener(view -> startLoginSelectorActivity());

        EditText edt_username = findViewById(R.id.edt_username);
        EditText edt_password = findViewById(R.id.edt_password);

        edt_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Tests the raw text length before any trimming, so an emptied field disables the
                // button at once.
                isUserFilled = charSequence.length() != 0;
                btn_login.setEnabled(isPassFilled && isUserFilled);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        edt_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                isPassFilled = charSequence.length() != 0;
                btn_login.setEnabled(isPassFilled && isUserFilled);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Starts disabled because the watchers only react to later edits, not to the initial empty
        // fields.
        btn_login.setEnabled(false);

        btn_login.setOnClickListener((View view) -> {
            username = edt_username.getText().toString().trim();
            password = edt_password.getText().toString().trim();

            InputMethodManager inputManager = (InputMethodManager)
                    this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // Without a connection only a message is shown: no timer starts and the link stays
            // enabled.
            if (!NetworkHelperImpl.getInstance().isInternetAvailable()) {
                SnackbarHelper.showSnackbar(rootView,
                        getString(R.string.signin_requires_an_internet_connection));
                return;
            }
            signinStart();
        });

        SingleThreadDispatcher dispatcher = SingleThreadDispatcher.getInstance(this);

        // The auth endpoint is the host root with "/login" appended.
        authProvider = new
                LoginAuth(this, this, dispatcher, credStore,
                userPreferences.getHostRoot() + "/login",
                NetworkHelperImpl.getInstance());

        {
            // The braces confine the synchronisers to this block, so after it only syncLogin
            // refers to them. Each is fetched through getInstance with the same dispatcher, and
            // the synchronisers that take the sync client share this one.
            CTPSyncService syncClient = CTPSyncService.getInstance(dispatcher,
                    userPreferences.getHostName(),
                    credProvider,
                    NetworkHelperImpl.getInstance());

            PersonSynchroniserImpl personSynchroniser =
                    PersonSynchroniserImpl.getInstance(syncClient, dispatcher,
                            application.getPersonStore(), application.getUserDetailsStore());

            MetadataSynchroniserImpl metadataSynchroniser =
                    MetadataSynchroniserImpl.getInstance(syncClient, dispatcher, DataProvider.GetMetadata());

            PreferencesSynchroniserImpl preferencesSynchroniser =
                    PreferencesSynchroniserImpl.getInstance(syncClient, dispatcher, application.getPreferencesStore());

            MailboxSynchroniserImpl mailboxSynchroniser =
                    MailboxSynchroniserImpl.getInstance(syncClient, dispatcher);

            syncLogin = new SyncLogin(this, this,
                    dispatcher,
                    personSynchroniser,
                    metadataSynchroniser,
                    preferencesSynchroniser,
                    mailboxSynchroniser,
                    userPreferences);
        }
    }

    @Override
    public void onDestroy() {
        // Nulling after closing stops a second close and lets onResourceCompleted see that the
        // screen has gone.
        if (authProvider != null) {
            authProvider.close(this);
            authProvider = null;
        }
        stopSyncLoginListener();
        // Cancelling the timer here keeps it from running signinError, and so signOut, after the
        // screen has closed.
        stopTimeoutHandler();
        super.onDestroy();
    }

    private void signinStart() {
        // Starts the chain, and its outcome arrives in onResourceCompleted.
        resourceProvider.getResource(this /* listener */);
        // Re-enabled only by signinError; on success the screen finishes instead.
        tvOtherMethod.setEnabled(false);
        startAnimation(btn_login);
        startTimeoutHandler();
    }

    private void startTimeoutHandler() {
        // A posted Runnable carries message code 0, which is the code stopTimeoutHandler removes
        // and onSyncCompleted tests.
        timeoutHandler.postDelayed(() ->
                signinError(getString(R.string.connection_to_service_failed)), LOGIN_TIMEOUT_SECS * 1000);
    }
    private void stopTimeoutHandler() {
        timeoutHandler.removeMessages(0);
    }

    private void checkUserCredentials() {
        // The comparison ignores case, so "Alice" after "alice" counts as the same user and keeps
        // the captured data.
        if (username.compareToIgnoreCase(credProvider.getUserName()) != 0) {
            // A different user is signing in, so drop the captured data.
            DataProvider.deleteCapturedData();
        }
        // The name is stored before verification, so a failed check depends on signinError's
        // signOut afterwards.
        credStore.storeUserName(username);
        authProvider.verify(username,
                password,
                credProvider.getResource());
    }

    @Override
    public void onResourceCompleted(boolean success, String message) {
        // A resource that arrives after the screen has closed starts no credential check.
        if (authProvider == null) return;
        if (success) {
            // A null or empty message leaves any earlier stored resource in place, and the
            // credential check still runs.
            if (null != message && !message.isEmpty()) {
                credStore.storeResource(message);
            }
            checkUserCredentials();
        } else {
            signinError(message);
        }
    }

    @Override
    public void onAuthCompleted(boolean success, int errCode, String errMsg) {
        if (success) {
            // Sync starts only after authentication succeeds, and its result comes back in
            // onSyncCompleted.
            syncLogin.start();
        } else {
            signinError(errMsg);
        }
    }

    @Override
    public void onSyncCompleted(boolean success, int errCode, String errMsg) {
        if (success) {
            // A success that comes after the timeout has ended the attempt, and signed out, is
            // not acted on.
            if (timeoutHandler.hasMessages(0)) {
                signinCompleted();
            }
        } else {
            signinError(errMsg);
        }
    }

    private void stopSyncLoginListener() {
        if (syncLogin != null) {
            syncLogin.close(this);
            syncLogin = null;
        }
    }

    private void signinCompleted() {
        // The timer is stopped first so it cannot fire signinError, and sign out, once the next
        // screen has started.
        stopTimeoutHandler();
        stopSyncLoginListener();
        HeapHelper.setIdentity(credProvider);
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen, so going back from MainActivity does not return to the
        // login form.
        finish();
    }

    private void signinError(String message) {
        // Stopping the timer first means an error from a callback is not followed by a second
        // error from the timeout.
        stopTimeoutHandler();
        // The views are touched only while the activity is alive, because callbacks can still
        // arrive after it has closed.
        if (!isFinishing() && !isDestroyed()) {
            stopAnimation(btn_login);
            tvOtherMethod.setEnabled(true);
            SnackbarHelper.showSnackbar(rootView, message);
        }
        // Runs whether or not the screen is still alive, on every failure path including the
        // timeout.
        credStore.signOut();
    }

    @Override
    public void onBackPressed() {
        // Back leads to the sign-in method selector instead of just closing this screen.
        this.startLoginSelectorActivity();
    }

    private void startLoginSelectorActivity() {
        startActivity(new Intent(this, LoginSelectorActivity.class));
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    private void startAnimation(Button btn) {
        btn.setText(new LoginSpannableText(
                getResources().getString(R.string.log_in_button),
                getApplicationContext(),
                btn));
        // Being unclickable blocks repeated presses during the attempt. This is separate from the
        // enabled state the watchers manage.
        btn.setClickable(false);
    }

    private void stopAnimation(Button btn) {
        // Restores the normal label and clickability after a failure; nothing else calls this.
        btn.setText(getString(R.string.login));
        btn.setClickable(true);
    }
}
