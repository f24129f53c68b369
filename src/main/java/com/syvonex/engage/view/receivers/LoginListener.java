/*
 * Callbacks for the three login stages: resource lookup, authentication and sync.
 */
package com.syvonex.engage.view.receivers;

public interface LoginListener {
    void onResourceCompleted(boolean success, String resource);
    void onAuthCompleted(boolean success, int errorCode, String message);
    void onSyncCompleted(boolean success, int errorCode, String message);
}
