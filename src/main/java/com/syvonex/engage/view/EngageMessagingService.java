package com.syvonex.engage.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syvonex.engage.core.CuanPushMessage;

/**
 * Turns a data push into a CuanPushMessage and sends it as an ordered broadcast: a running
 * MainActivity or SyncLogin (priority 1) handles and aborts it; otherwise it reaches Unhandled
 * (manifest, priority 0), which queues it for MainActivity's next start.
 */
public class EngageMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        CuanPushMessage msg = CuanPushMessage.fromFCMdataPayload(remoteMessage.getData());
        // A payload that fromFCMdataPayload rejects is dropped without any broadcast.
        if (msg == null) return;
        // setPackage limits delivery to this app's own receivers.
        Intent intent = new Intent(CuanPushMessage.INTENT_ACTION).setPackage(getPackageName());
        intent.putExtra(CuanPushMessage.EXTRAS_KEY, msg);
        // It must be ordered, because only an ordered broadcast can be aborted, and aborting is
        // what stops Unhandled from queuing a message that was already handled.
        sendOrderedBroadcast(intent, null);
    }

    public static class Unhandled extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            new UserPreferences(context).addFCMReceived(intent.getParcelableExtra(CuanPushMessage.EXTRAS_KEY));
        }
    }
}
