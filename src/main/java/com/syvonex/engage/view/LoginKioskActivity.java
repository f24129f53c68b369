/*
 * Runs the kiosk sign-in screen, where a user is identified by a stored pin plus some of email,
 * name, employee ID and phone. onCreate reads a bit mask from CredStore to choose which fields to
 * show. It then wires either a fill-all or a fill-one rule that enables the login button. A login
 * press runs three async steps, each reported through a LoginListener callback: LoginResource
 * fetches a resource, LoginAuth verifies the details, and SyncLogin syncs person, metadata,
 * preferences and mailbox data. A 120-second timeout runs alongside; success opens MainActivity,
 * while any failure or the timeout resets the screen and signs CredStore out.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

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

import java.util.ArrayList;
import java.util.Arrays;

public class LoginKioskActivity extends AppCompatActivity implements LoginListener {
    /**
     * Sign-in deadline in seconds. startTimeoutHandler multiplies it by 1000L, so the runnable
     * fires 120000 ms after the login press.
     */
    private static final int LOGIN_TIMEOUT_SECS = 120;

    private LoginResource resourceProvider;
    private CredProvider credProvider;
    /**
     * Set in onCreate, then closed and nulled in onDestroy; the guard in onResourceCompleted tests
     * for that null.
     */
    private LoginAuth authProvider;
    private SyncLogin syncLogin;
    private CredStore credStore;

    private Button btn_login = null;
    private TextView tvOtherMethod = null;
    /**
     * Trimmed copies of the four fields, taken on each login press and passed to LoginAuth.verify;
     * hidden fields are read too.
     */
    private String name, email, employeeID, phone;
    private EditText edt_name, edt_email, edt_employeeID, edt_phone;
    /**
     * Per-field fill flags, used only in require-all mode. A hidden field is marked true up front
     * so it never blocks the login button.
     */
    private boolean isNameFilled, isEmailFilled, isIdFilled, isPhoneFilled;

    private View rootView;
    private final Handler timeoutHandler = new Handler();
    /**
     * Key read from UserPreferences once at creation and sent with every verify call; later
     * changes to the preference are not picked up by this screen.
     */
    private String pin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_kiosk);

        EngageApp app = (EngageApp) getApplication();
        UserPreferences userPreferences = app.getUserPreferences();
        userPreferences.setLoginMethod(LoginMethod.kiosk);
        pin = userPreferences.getLigKey();

        resourceProvider = new LoginResource(this);
        credProvider = app.getCredProvider();
        credStore = app.getCredStore();

        rootView = findViewById(R.id.relativeLayout2);
        btn_login = findViewById(R.id.btn_login);

        tvOtherMethod = findViewById(R.id.tv_other_method);
        tvOtherMethod.setOnClickListener(view -> startLoginSelectorActivity());

        edt_email = findViewById(R.id.edt_email);
        edt_name = findViewById(R.id.edt_name);
        edt_employeeID = findViewById(R.id.edt_employeeID);
        edt_phone = findViewById(R.id.edt_phone);


        // Bits of the identifier mark the fields to show: 0 email, 1 name, 2 employee ID, 3 phone
        int requiredInfo = credStore.getLigIdentifier();
        // A zero or negative identifier skips all hiding, so all four fields stay visible and
        // their flags stay false. Example: identifier 5 has bits 0 and 2 set, so email and
        // employee ID stay and name and phone are hidden.
        if(requiredInfo > 0) {
            if(!isSet(requiredInfo, 0)) {
                edt_email.setVisibility(View.GONE);
                isEmailFilled = true;
            }
            if(!isSet(requiredInfo, 1)) {
                edt_name.setVisibility(View.GONE);
                isNameFilled = true;
            }
            if(!isSet(requiredInfo, 2)) {
                edt_employeeID.setVisibility(View.GONE);
                isIdFilled = true;
            }
            if(!isSet(requiredInfo, 3)) {
                edt_phone.setVisibility(View.GONE);
                isPhoneFilled = true;
            }
        }
        TextView pleaseFillText = findViewById(R.id.please_fill_text);
        // Require-all mode needs every visible field to be non-empty before the button enables;
        // otherwise typing in any one field locks the other three.
        if(credStore.getLigRequireAll()) {
            pleaseFillText.setText(R.string.please_fill_all_of_the_following);
            setRequireAllListeners();
        } else {
            pleaseFillText.setText(R.string.please_fill_one_of_the_following);
            setListeners();
        }

        // startAnimation makes the button unclickable while an attempt runs, so a second press
        // cannot start a parallel sign-in until signinError restores it.
        btn_login.setOnClickListener(view -> {
            name = edt_name.getText().toString().trim();
            email = edt_email.getText().toString().trim();
            employeeID = edt_employeeID.getText().toString().trim();
            phone = edt_phone.getText().toString().trim();

            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // An offline press stops here, before signinStart, so no timeout is armed and the link
            // and button stay as they were.
            if (!NetworkHelperImpl.getInstance().isInternetAvailable()) {
                SnackbarHelper.showSnackbar(rootView, getString(R.string.signin_requires_an_internet_connection));
                return;
            }
            signinStart();
        });

        SingleThreadDispatcher dispatcher = SingleThreadDispatcher.getInstance(this);
        String hostRoot = userPreferences.getHostRoot();
        // Verification targets the configured host root with /login appended.
        authProvider = new LoginAuth(this, this, dispatcher, credStore, hostRoot + "/login", NetworkHelperImpl.getInstance());

        // Each synchroniser is obtained through getInstance with the same CTPSyncService and
        // dispatcher; SyncLogin drives them once verification succeeds.
        CTPSyncService sync = CTPSyncService.getInstance(dispatcher, userPreferences.getHostName(), credProvider, NetworkHelperImpl.getInstance());
        PersonSynchroniserImpl personSync = PersonSynchroniserImpl.getInstance(sync, dispatcher, app.getPersonStore(), app.getUserDetailsStore());
        MetadataSynchroniserImpl metadataSync = MetadataSynchroniserImpl.getInstance(sync, dispatcher, DataProvider.GetMetadata());
        PreferencesSynchroniserImpl preferencesSync = PreferencesSynchroniserImpl.getInstance(sync, dispatcher, app.getPreferencesStore());
        MailboxSynchroniserImpl mailboxSync = MailboxSynchroniserImpl.getInstance(sync, dispatcher);

        syncLogin = new SyncLogin(this, this, dispatcher, personSync, metadataSync, preferencesSync, mailboxSync, userPreferences);
    }

    @Override
    public void onDestroy() {
        // Closing and nulling authProvider first means a resource result that arrives later is
        // dropped by onResourceCompleted; removing the timeout stops it firing after destruction.
        if (authProvider != null) {
            authProvider.close(this);
            authProvider = null;
        }
        stopSyncLoginListener();
        stopTimeoutHandler();
        super.onDestroy();
    }

    private void signinStart() {
        // Starts the first async step, whose result comes back in onResourceCompleted. The link is
        // disabled and the button locked so the method cannot be switched mid-attempt, and the
        // timeout is armed last.
        resourceProvider.getResource(this);

        tvOtherMethod.setEnabled(false);
        startAnimation(btn_login);

        startTimeoutHandler();
    }

    private void startTimeoutHandler() {
        // If nothing ends the attempt first, this reports a connection failure through
        // signinError, which also signs the credential store out.
        timeoutHandler.postDelayed(() -> signinError(getString(R.string.connection_to_service_failed)), LOGIN_TIMEOUT_SECS * 1000L);
    }
    private void stopTimeoutHandler() {
        // Posted runnables carry message code 0, so this removes the pending timeout; nothing else
        // is posted on timeoutHandler.
        timeoutHandler.removeMessages(0);
    }

    private void checkUserCredentials() {
        // Runs only after a successful resource fetch. The user name is blanked and captured data
        // deleted on every such attempt, even one that then fails verification.
        credStore.storeUserName("");
        DataProvider.deleteCapturedData();

        // The resource is read from credProvider after onResourceCompleted has stored any new
        // non-empty value.
        authProvider.verify(pin, name, email, employeeID, phone, credProvider.getResource());
    }

    @Override
    public void onResourceCompleted(boolean ok, String resource) {
        // On failure, the resource argument carries the error message that is shown to the user.
        // An empty resource on success keeps the value already stored. A resource that arrives
        // after the screen has closed starts no credential check.
        if (authProvider == null) return;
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
        // Successful verification moves on to the sync step, whose result arrives in
        // onSyncCompleted; a failure ends the attempt and shows errMsg.
        if (ok)
            syncLogin.start();
        else
            signinError(errMsg);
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

    private void signinCompleted() {
        // The timeout is cleared first so it cannot fire during the hand-off; the sync listener is
        // closed and the identity set before MainActivity opens and this screen finishes.
        stopTimeoutHandler();
        stopSyncLoginListener();
        HeapHelper.setIdentity(credProvider);

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
    private void signinError(String errMsg) {
        // Called from the timeout and from failed steps, possibly while the screen is finishing.
        // The UI is reset only while the activity is alive, but the credential store is signed out
        // in every case.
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
        startLoginSelectorActivity();
    }
    private void startLoginSelectorActivity() {
        // Finishing here keeps the kiosk screen off the back stack once the selector is shown.
        startActivity(new Intent(this, LoginSelectorActivity.class));
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    private void startAnimation(Button button) {
        // Clickability is switched off rather than enabled state, so the text watchers that toggle
        // enabled state cannot undo the lock during a sign-in.
        button.setText(new LoginSpannableText(getResources().getString(R.string.log_in_button), getApplicationContext(), button));
        button.setClickable(false);
    }
    private void stopAnimation(Button button) {
        // Restores the plain label and clickability; enabled state is left to the text watchers.
        button.setText(getString(R.string.login));
        button.setClickable(true);
    }

    /**
     * Fill-one rule for a single field: non-empty text disables every field in the list and
     * enables the login button, and clearing the field does the reverse, so the user fills exactly
     * one field.
     */
    class KioskEditTextWatcher implements TextWatcher {

        ArrayList<EditText> list;

        KioskEditTextWatcher(ArrayList<EditText> list){
            this.list = list;
        }

        @Override
        public void afterTextChanged(Editable editable) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Example: typing "a" into name gives length 1, so email, employee ID and phone are
            // disabled with the dimmed hint colour. Deleting it back to length 0 re-enables them
            // with the normal hint colour.
            boolean empty = s.length() == 0;

            for(EditText e: list) {
                int resource = empty ? R.color.text_hint : R.color.text_hint_disabled;

                e.setEnabled(empty);
                e.setHintTextColor(ContextCompat.getColor(LoginKioskActivity.this, resource));

                btn_login.setEnabled(!empty);
            }

        }
    }

    private void setListeners() {
        // Each field's watcher holds the other three fields, hidden ones included; disabling a
        // hidden field leaves its visibility unchanged.
        edt_name.addTextChangedListener(new KioskEditTextWatcher(new ArrayList<>(Arrays.asList(edt_email, edt_employeeID, edt_phone))));
        edt_email.addTextChangedListener(new KioskEditTextWatcher(new ArrayList<>(Arrays.asList(edt_name, edt_employeeID, edt_phone))));
        edt_employeeID.addTextChangedListener(new KioskEditTextWatcher(new ArrayList<>(Arrays.asList(edt_name, edt_email, edt_phone))));
        edt_phone.addTextChangedListener(new KioskEditTextWatcher(new ArrayList<>(Arrays.asList(edt_name, edt_email, edt_employeeID))));
    }

    private void setRequireAllListeners() {
        edt_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Each watcher updates only its own flag, then recomputes the button from all four
                // flags, so hidden fields, already true, never hold it back.
                isEmailFilled = s.length() != 0;
                btn_login.setEnabled(isNameFilled && isEmailFilled && isIdFilled && isPhoneFilled);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        edt_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                isNameFilled = s.length() != 0;
                btn_login.setEnabled(isNameFilled && isEmailFilled && isIdFilled && isPhoneFilled);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        edt_employeeID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                isIdFilled = s.length() != 0;
                btn_login.setEnabled(isNameFilled && isEmailFilled && isIdFilled && isPhoneFilled);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        edt_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                isPhoneFilled = s.length() != 0;
                btn_login.setEnabled(isNameFilled && isEmailFilled && isIdFilled && isPhoneFilled);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private boolean isSet(int x, int p) {
        // Tests bit p of x. Example: x = 10 (binary 1010) with p = 1 gives 10 & 2 = 2, so true;
        // with p = 0 it gives 10 & 1 = 0, so false.
        int result = x & (1 << p);

        return result != 0;
    }
}
