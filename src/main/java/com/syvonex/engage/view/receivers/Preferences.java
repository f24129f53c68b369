/*
 * Starts a preferences synchronisation and reacts to its completion broadcast on
 * "com.syvonex.engage.PREFERENCES_SERVICE". sync posts a PreferencesSet built around the
 * synchroniser obtained in the constructor. On success the receiver asks for a full sync marked as
 * automatic. On failure it passes the error code on to the hazard and incident sync listeners.
 */
package com.syvonex.engage.view.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.core.preferences.PreferencesSet;
import com.syvonex.engage.core.preferences.PreferencesStore;
import com.syvonex.engage.core.preferences.PreferencesSynchroniser;
import com.syvonex.engage.core.preferences.PreferencesSynchroniserImpl;
import com.syvonex.engage.platform.Dispatcher;

public class Preferences {
    private PreferencesReceiver receiver;
    private PreferencesSynchroniser synchroniser;
    private Dispatcher dispatcher;

    public Preferences(Context context, Dispatcher dispatcher, CTPRequestProcessor requestProcessor, PreferencesStore prefStore) {
        this.dispatcher = dispatcher;
        synchroniser = PreferencesSynchroniserImpl.getInstance(requestProcessor, dispatcher, prefStore);
        receiver = new PreferencesReceiver();

        // listen for completion
        IntentFilter filter = new IntentFilter("com.syvonex.engage.PREFERENCES_SERVICE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void close(Context context) {
        // A second call does nothing because the receiver is cleared; a null context leaves the
        // receiver registered.
        if (receiver != null && context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void sync() {
        dispatcher.post(new PreferencesSet(synchroniser));
    }

    private class PreferencesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int errCode;
            errCode = intent.getIntExtra("error_code", 0);

            // Zero counts as success, and so does a broadcast without the "error_code" extra,
            // since that also reads as 0.
            if (errCode != 0) {
                reportError(context, errCode);
            } else {
                // The action string equals SyncAll.REQUEST_SYNC_ALL, and the AUTO_SYNC extra makes
                // SyncAll stay silent if the network is unavailable when it handles this request.
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("RequestSyncAll").
                                putExtra(SyncAll.AUTO_SYNC, true)
                );
            }

        }

        /**
         * The same code goes to both the hazard and the incident sync channels, so listeners on
         * either one see a preferences failure as their own.
         */
        private void reportError(Context context, int errCode) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.syvonex.engage.HAZARD_SYNC_SERVICE").
                            putExtra("error_code", errCode)
            );
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.syvonex.engage.INCIDENT_SYNC_SERVICE").
                            putExtra("error_code", errCode)
            );
        }
    }
}
