/*
 * Runs sign-in requests and reports their outcome to a LoginListener. Each verify call builds a
 * new HTTPLoginProcessor with the same action string the constructor registers its receiver for,
 * then posts a LoginAction to the dispatcher. Receiver turns the error_code extra of matching
 * broadcasts into a success flag and a user-facing message. After close, results are no longer
 * delivered to the listener.
 */
package com.syvonex.engage.view.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvonex.engage.R;
import com.syvonex.engage.core.user.CredStore;
import com.syvonex.engage.core.user.LoginAction;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.HTTPLoginProcessor;
import com.syvonex.engage.utils.NetworkHelper;

import java.util.HashMap;
import java.util.Map;

public class LoginAuth {

    private final LoginListener listener;
    private final Dispatcher dispatcher;
    private final String endpoint;
    private final CredStore credStore;
    private final NetworkHelper networkHelper;
    private Receiver receiver;

    /**
     * Maps Dispatcher.Result codes to sign-in message resources; codes not listed here fall back
     * to a generic message that includes the number.
     */
    private static final Map<Integer, Integer> errorMap = new HashMap<Integer, Integer>() {{
        put(Dispatcher.Result.RequiresInternetConnection.toValue(), R.string.signin_requires_an_internet_connection);
        put(Dispatcher.Result.NetworkOpenConnectionFailed.toValue(), R.string.sign_in_failed_opening_network_connection);
        put(Dispatcher.Result.NetworkReadResponseFailed.toValue(), R.string.sign_in_failed_reading_response_from_network);
        put(Dispatcher.Result.ServiceResponseEmpty.toValue(), R.string.sign_in_failed_service_response_empty);
        put(Dispatcher.Result.ServiceResponseInvalid.toValue(), R.string.sign_in_failed_service_response_invalid);
        put(Dispatcher.Result.HttpUnauthorized.toValue(), R.string.sign_in_failed_unauthorized);
    }};


    public LoginAuth(Context context, LoginListener listener, Dispatcher dispatcher, CredStore credStore, String endpoint, NetworkHelper networkHelper) {
        this.listener = listener;
        this.dispatcher = dispatcher;
        this.endpoint = endpoint;
        this.credStore = credStore;
        this.networkHelper = networkHelper;

        this.receiver = new Receiver();

        IntentFilter intentFilter = new IntentFilter("com.syvonex.engage.AUTH_SERVICE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this.receiver, intentFilter);
    }

    /**
     * Username and password sign-in, with a fresh processor built on each call.
     */
    public void verify(String username, String password, String resource) {
        HTTPLoginProcessor loginProcessor = new HTTPLoginProcessor(dispatcher,
                this.credStore, this.endpoint, "com.syvonex.engage.AUTH_SERVICE", this.networkHelper);
        dispatcher.post(new LoginAction(loginProcessor, username, password, resource));
    }

    /**
     * Sign-in with a pin and user details, posted the same way as the other overload.
     */
    public void verify(String pin, String name, String email, String employeeID, String phone, String resource){
        HTTPLoginProcessor loginProcessor = new HTTPLoginProcessor(dispatcher, this.credStore, this.endpoint, "com.syvonex.engage.AUTH_SERVICE", this.networkHelper);
        dispatcher.post(new LoginAction(loginProcessor, pin, name, email, employeeID, phone, resource));
    }


    public void close(Context context) {
        // Nulling the receiver makes repeat calls no-ops; a null context leaves it registered.
        if (this.receiver != null && context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }


    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0 and is therefore treated as success.
            int errorCode = intent.getIntExtra("error_code", 0);

            if (errorCode == 0) {
                listener.onAuthCompleted(true, 0, "");
            } else {
                Integer errorCodeId = errorMap.get(errorCode);
                // E.g. a code absent from errorMap, such as 500, yields
                // sign_in_failed_service_response_code formatted with 500.
                String errorMessage = errorCodeId != null ? context.getString(errorCodeId)
                        : context.getString(R.string.sign_in_failed_service_response_code, errorCode);
                listener.onAuthCompleted(false, errorCode, errorMessage);
            }
        }
    }
}
