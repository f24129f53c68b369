/*
 * Answers the periodic sync alarm by broadcasting a sync-all request inside the app, marked as
 * automatic through the AUTO_SYNC extra.
 */
package com.syvonex.engage.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvonex.engage.view.receivers.SyncAll;

/**
 * Turns the periodic sync alarm into an automatic sync-all request.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(SyncAll.REQUEST_SYNC_ALL).putExtra(SyncAll.AUTO_SYNC, true));
    }
}
