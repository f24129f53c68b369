package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (no Google project or Play services
 * here): it stands in for the push registration, so getToken() completes with a token made here,
 * a random id once per process. No pushes are delivered to it.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() { return instance; }

    /**
     * Never fails here; Firebase's task can fail offline.
     */
    public Task<String> getToken() { return Tasks.forResult(token); }
}
