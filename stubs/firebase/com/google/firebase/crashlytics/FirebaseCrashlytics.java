package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics (no Google project here): crash reports are not collected.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() { return instance; }

    /**
     * Empty here, unlike Firebase, which toggles collection.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {}
}
