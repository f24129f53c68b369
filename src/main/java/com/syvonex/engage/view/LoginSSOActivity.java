/*
 * Runs single sign-on through an identity provider for a domain the user enters. A login press
 * saves the domain and fetches a resource through LoginResource. It then launches
 * LogonSSOIDPActivity with that domain and resource through an activity-result launcher. A
 * returned jid and token are stored as credentials and fed into onAuthCompleted, which only then
 * arms the 120-second timeout, shows the button animation and starts SyncLogin. Errors reset the
 * screen and sign the credential store out.
 */
package com.syvonex.engage.view;

import android.app.Activity;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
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
import com.syvonex.engage.view.receivers.LoginListener;
import com.syvonex.engage.view.receivers.LoginResource;
import com.syvonex.engage.view.receivers.SyncLogin;

public class LoginSSOActivity extends AppCompatActivity implements LoginListener {
    /**
     * The timer starts in onAuthCompleted, so time spent in the identity provider is not counted
     * against it.
     */
    private static final int LOGIN_TIMEOUT_SECS = 120;

    private LoginResource resourceProvider;
    private CredProvider credProvider;
    private SyncLogin syncLogin;
    private CredStore credStore;

    private Button btn_login;
    private TextView tvOtherMethod;
    /**
     * Trimmed domain from the last login press; checkUserCredentials passes it to the identity
     * provider activity.
     */
    private String domain;
    private EditText edt_domain;

    private View rootView;
    private final Handler timeoutHandler = new Handler();
    /**
     * Registered in onCreate, since the activity result API needs registration before the activity
     * starts; results go to onActivityResultOperations.
     */
    private ActivityResultLauncher<Intent> launcher;
    /**
     * True while the domain field holds text. A saved domain prefills the field and sets this
     * flag, so the button starts enabled.
     */
    private boolean isFilled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_sso);

        EngageApp app = (EngageApp) getApplication();
        UserPreferences userPreferences = app.getUserPreferences();
        userPreferences.setLoginMethod(LoginMethod.sso);

        resourceProvider = new LoginResource(this);
        credProvider = app.getCredProvider();
        credStore = app.getCredStore();

        rootView = findViewById(R.id.relativeLayout2);
        btn_login = findViewById(R.id.btn_login);

        tvOtherMethod = findViewById(R.id.tv_other_method);
        tvOtherMethod.setOnClickListener(view -> startLoginSelectorActivity());

        edt_domain = findViewById(R.id.edt_domain);
        if(userPreferences.getSSODomain() != null && !userPreferences.getSSODomain().equals("")) {
            edt_domain.setText(userPreferences.getSSODomain());
            isFilled = true; // if previous domain data exist
        }
        edt_domain.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isFilled = s.length() != 0;
                btn_login.setEnabled(isFilled);
            }
        });
        // Sets the initial button state, because the prefill setText runs before the watcher is
        // attached and never reaches it.
        this.btn_login.setEnabled(isFilled);

        btn_login.setOnClickListener(view -> {
            domain = edt_domain.getText().toString().trim();
            // The domain is saved before the network check, so it is kept for the next visit even
            // when the press then fails offline.
            userPreferences.setSSODomain(domain);

            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            if (!NetworkHelperImpl.getInstance().isInternetAvailable()) {
                SnackbarHelper.showSnackbar(rootView, getString(R.string.signin_requires_an_internet_connection));
                return;
            }
            signinStart();
        });

        SingleThreadDispatcher dispatcher = SingleThreadDispatcher.getInstance(this);
        CTPSyncService sync = CTPSyncService.getInstance(dispatcher, userPreferences.getHostName(), credProvider, NetworkHelperImpl.getInstance());
        PersonSynchroniserImpl personSync = PersonSynchroniserImpl.getInstance(sync, dispatcher, app.getPersonStore(), app.getUserDetailsStore());
        MetadataSynchroniserImpl metadataSync = MetadataSynchroniserImpl.getInstance(sync, dispatcher, DataProvider.GetMetadata());
        PreferencesSynchroniserImpl preferencesSync = PreferencesSynchroniserImpl.getInstance(sync, dispatcher, app.getPreferencesStore());
        MailboxSynchroniserImpl mailboxSync = MailboxSynchroniserImpl.getInstance(sync, dispatcher);

        syncLogin = new SyncLogin(this, this, dispatcher, personSync, metadataSync, preferencesSync, mailboxSync, userPreferences);

        this.launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> this.onActivityResultOperations(result.getResultCode(), result.getData()));
    }

    @Override
    public void onDestroy() {
        // There is no auth provider to close on this screen; only the sync listener and the
        // timeout are torn down.
        stopSyncLoginListener();
        stopTimeoutHandler();

        super.onDestroy();
    }

    private void signinStart() {
        // No animation or timeout starts here; only the other-method link is locked until the
        // identity provider returns or a step fails.
        tvOtherMethod.setEnabled(false);
        resourceProvider.getResource(this);
    }

    private void startTimeoutHandler() {
        timeoutHandler.postDelayed(() -> signinError(getString(R.string.connection_to_service_failed)), LOGIN_TIMEOUT_SECS * 1000L);
    }
    private void stopTimeoutHandler() {
        timeoutHandler.removeMessages(0);
    }

    private void checkUserCredentials() {
        // Clears the stored user name and captured data before handing off to the identity
        // provider, whose result comes back through launcher.
        credStore.storeUserName("");
        DataProvider.deleteCapturedData();

        Intent intent = LogonSSOIDPActivity.createIntent(this, domain, credProvider.getResource());
        launcher.launch(intent);
    }

    @Override
    public void onResourceCompleted(boolean ok, String resource) {
        // On success a non-empty resource is stored before checkUserCredentials reads it from
        // credProvider; on failure the resource text is shown as the error.
        if (ok) {
            if (resource != null && !resource.isEmpty()) {
                credStore.storeResource(resource);
            }
            checkUserCredentials();
        } else {
            signinError(resource);
        }
    }

    @Override
    public void onAuthCompleted(boolean ok, int errCode, String errMsg) {
        if (ok) {
            // Reached only from onActivityResultOperations after credentials are stored. The
            // button is locked here, and SyncLogin reports back in onSyncCompleted.
            startTimeoutHandler();
            startAnimation(btn_login);
            syncLogin.start();
        } else {
            signinError(errMsg);
        }
    }
    @Override
    public void onSyncCompleted(boolean ok, int errCode, String errMsg) {
        // A success that comes after the timeout has ended the attempt, and signed out, is not
        // acted on.
        if (ok) {
            if (timeoutHandler.hasMessages(0))
                signinCompleted();
        } else
            signinError(errMsg);
    }

    private void stopSyncLoginListener() {
        if (syncLogin != null) {
            syncLogin.close(this);
            syncLogin = null;
        }
    }

    /**
     * Clears the timeout, closes the sync listener and sets the identity before opening
     * MainActivity and finishing.
     */
    private void signinCompleted() {
        stopTimeoutHandler();
        stopSyncLoginListener();
        HeapHelper.setIdentity(credProvider);

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
    private void signinError(String errMsg) {
        // The UI is reset only while the activity is alive. The credential store is signed out in
        // every case, including after identity-provider credentials were stored.
        stopTimeoutHandler();
        if (!isFinishing() && !isDestroyed()) {
            stopAnimation(btn_login);
            tvOtherMethod.setEnabled(true);
            SnackbarHelper.showSnackbar(rootView, errMsg);
        }
        credStore.signOut();
    }

    @Override
    public void onBackPressed() {
        // Back returns to the login selector rather than to the previous screen.
        startLoginSelectorActivity();
    }
    private void startLoginSelectorActivity() {
        startActivity(new Intent(this, LoginSelectorActivity.class));
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    private void startAnimation(Button button) {
        button.setText(new LoginSpannableText(getString(R.string.log_in_button), getApplicationContext(), button));
        button.setClickable(false);
    }
    private void stopAnimation(Button button) {
        button.setText(getString(R.string.login));
        button.setClickable(true);
    }

    /**
     * With RESULT_OK, both jid and token must be present, or the attempt fails. A missing timeout
     * extra is stored as 0. Any other result, such as the user backing out of the identity
     * provider, only gives back the other-method link.
     */
    protected void onActivityResultOperations(int resultCode, Intent data) {

        // Example: RESULT_OK with jid and token but no timeout extra calls storeCreds(jid, token,
        // 0), then onAuthCompleted(true, 0, "").
        switch (resultCode) {
            case RESULT_OK:
                if (data == null) {
                    signinError(getString(R.string.failed_to_authenticate_via_sso));
                } else {
                    String jid = data.getStringExtra("jid");
                    String credential = data.getStringExtra("token");
                    int timeout = data.getIntExtra("timeout", 0);
                    if (jid == null || credential == null) {
                        signinError(getString(R.string.failed_to_authenticate_via_sso));
                    } else {
                        credStore.storeCreds(jid, credential, timeout);
                        onAuthCompleted(true, 0, "");
                    }
                }
                break;
            default:
                // No error is shown and the credential store is not signed out; the button was
                // never locked, so it stays usable.
                tvOtherMethod.setEnabled(true);
        }
    }

}
