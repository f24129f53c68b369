/*
 * Verifies a PIN by posting a PinCheckAction to the dispatcher and passing the outcome to a
 * listener. The constructor registers a receiver for the "com.syvonex.engage.pincheck" local
 * broadcast, and verify hands that same action string to the HTTPLoginProcessor it creates.
 * Results can reach the listener from construction until close() unregisters the receiver.
 */
package com.syvonex.engage.view.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvonex.engage.core.user.CredStore;
import com.syvonex.engage.core.user.PinCheckAction;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.HTTPLoginProcessor;
import com.syvonex.engage.utils.NetworkHelper;

public class PinCheck {
    private BroadcastReceiver receiver;
    private PinCheck.Listener listener;
    private CredStore credStore;
    private String endpoint;
    private Dispatcher dispatcher;
    private NetworkHelper networkHelper;

    public interface Listener {
        void onCompleted(int errCode);
    }

    /**
     * The listener is called without a null check when a result arrives, so it must be non-null.
     */
    public PinCheck(Context context, Dispatcher dispatcher, CredStore credStore, String endpoint, NetworkHelper networkHelper, Listener listener) {
        this.listener = listener;
        this.dispatcher = dispatcher;
        this.endpoint = endpoint;
        this.credStore = credStore;
        this.networkHelper = networkHelper;
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter("com.syvonex.engage.pincheck");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void verify(String pin) {
        // A new processor is built for each call, and its action string must stay equal to the
        // filter's action or no result reaches the listener.
        HTTPLoginProcessor httpLoginProcessor = new HTTPLoginProcessor(dispatcher, credStore, endpoint, "com.syvonex.engage.pincheck", networkHelper);
        dispatcher.post(new PinCheckAction(httpLoginProcessor, pin));
    }

    public void close(Context context) {
        // A second call does nothing because the receiver is cleared; a null context skips
        // unregistering and leaves the receiver registered.
        if (receiver != null  && context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without "error_code" reports 0.
            listener.onCompleted(intent.getIntExtra("error_code", 0));
        }
    }
}
