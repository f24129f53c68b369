package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the base class of the app's
 * push service; nothing delivers pushes here.
 */
public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    /**
     * Null here; Firebase's service returns a binder.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
