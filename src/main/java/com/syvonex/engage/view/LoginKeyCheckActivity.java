/*
 * Runs a kiosk screen that checks an eight-character key. The continue button enables only at
 * exactly eight characters, and a press (with a network connection) sends the upper-cased key to
 * PinCheck at the host's "/pin-layout" endpoint. The result arrives through onCompleted, or after
 * 20 seconds through the timeout as error code 1, and both paths end in finishPinCheck. That
 * method maps the code to a message and refuses a suspended key. Otherwise it saves the key in
 * UserPreferences and moves on to LoginKioskActivity.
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
import com.syvonex.engage.core.user.CredStore;
import com.syvonex.engage.platform.SingleThreadDispatcher;
import com.syvonex.engage.utils.NetworkHelperImpl;
import com.syvonex.engage.utils.SnackbarHelper;
import com.syvonex.engage.view.receivers.PinCheck;

import java.util.Locale;

public class LoginKeyCheckActivity extends AppCompatActivity implements PinCheck.Listener {

    /**
     * Posted as 20 * 1000 = 20000 ms before the check is treated as failed.
     */
    private static final int PinCheckTimeout = 20; // seconds
    private final Handler timeoutHandler = new Handler();

    private EditText edt_ligkey;
    private Button btn_continue;

    private UserPreferences prefs;

    private View rootView;
    private PinCheck pinChecker;

    /**
     * Set on each click and read by startPinCheck; it is saved to the preferences only after a
     * successful check.
     */
    private String pin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EngageApp application = (EngageApp) getApplication();
        prefs = application.getUserPreferences();

        setContentView(R.layout.activity_login_kiosk_aux);

        rootView = findViewById(R.id.relativeLayout2);

        edt_ligkey = findViewById(R.id.edt_lig_key);
        // The watcher is attached before btn_continue is looked up, which is why it checks for
        // null.
        edt_ligkey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (btn_continue != null) {
                    // Exactly 8 raw characters enable the button; 7 or 9 leave it disabled.
                    btn_continue.setEnabled(charSequence.length() == 8);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        btn_continue = findViewById(R.id.btn_continue);
        if (btn_continue != null) {
            btn_continue.setOnClickListener((View view) -> {
                // Locale.ROOT makes the upper-casing the same whatever the device language is set
                // to.
                pin = edt_ligkey.getText().toString().trim().toUpperCase(Locale.ROOT);
                InputMethodManager inputManager = (InputMethodManager)
                        this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                if (!NetworkHelperImpl.getInstance().isInternetAvailable()) {
                    SnackbarHelper.showSnackbar(rootView,
                            getString(R.string.signin_requires_an_internet_connection));
                    return;
                }
                LoginKeyCheckActivity.this.startPinCheck();
            });
        }

        SingleThreadDispatcher dispatcher = SingleThreadDispatcher.getInstance(this);
        // The activity is passed in as the listener, so results come back through onCompleted.
        pinChecker = new PinCheck(this, dispatcher,
                application.getCredStore(), prefs.getHostRoot() + "/pin-layout",
                NetworkHelperImpl.getInstance(), this);

        TextView tv_other_method = findViewById(R.id.tv_other_method);
        if (tv_other_method != null) {
            tv_other_method.setOnClickListener(view -> LoginKeyCheckActivity.this.startLoginSelectorActivity());
        }
    }

    @Override
    public void onDestroy() {
        if (pinChecker != null) {
            pinChecker.close(this);
            pinChecker = null;
        }
        super.onDestroy();
    }

    @Override // implements PinCheck.Listener
    public void onCompleted(int errorCode) {
        finishPinCheck(errorCode);
    }

    private void startPinCheck() {
        // The timer is armed before verify, so any result finds it pending and finishPinCheck
        // removes it.
        startTimeoutHandler();
        startAnimation(btn_continue);
        pinChecker.verify(pin);
    }

    public void finishPinCheck(int errorCode) {
        // onDestroy does not cancel the timer, so this guard is what makes a timeout or result
        // after closing do nothing.
        if (!isFinishing() && !isDestroyed()) {
            stopTimeoutHandler();
            stopAnimation(btn_continue);

            if (errorCode != 0) {
                // Example: 500 shows the invalid-key message, while 1 (the timeout) or any other
                // nonzero code shows the connection failure.
                int id = (errorCode == 500)
                        ? R.string.lig_key_is_not_valid
                        : R.string.connection_to_service_failed;
                SnackbarHelper.showSnackbar(rootView, getString(id));
                return;
            }

            CredStore store = ((EngageApp) getApplication()).getCredStore();
            // Even with code 0, a suspended key is refused with its own message, and the key is
            // not saved.
            if (store.getLigSuspended()) {
                SnackbarHelper.showSnackbar(rootView, getString(R.string.pin_suspended));
                return;
            }

            prefs.setLigKey(pin);
            LoginKeyCheckActivity.this.startActivity(new Intent(this, LoginKioskActivity.class));
            finish();
        }
    }

    private void startTimeoutHandler() {
        timeoutHandler.postDelayed(() ->
                finishPinCheck(1), PinCheckTimeout * 1000);
    }
    private void stopTimeoutHandler() {
        timeoutHandler.removeMessages(0);
    }

    private void startLoginSelectorActivity() {
        LoginKeyCheckActivity.this.startActivity(new Intent(this, LoginSelectorActivity.class));
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back leads to the sign-in method selector instead of just closing this screen.
        this.startLoginSelectorActivity();
    }

    private void startAnimation(Button btn) {
        btn.setText(new LoginSpannableText(
                getResources().getString(R.string.cont),
                getApplicationContext(),
                btn));
        // Being unclickable blocks repeated presses until stopAnimation runs in finishPinCheck.
        btn.setClickable(false);
    }

    private void stopAnimation(Button btn) {
        btn.setText(getString(R.string.cont));
        btn.setClickable(true);
    }
}
