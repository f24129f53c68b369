package com.syvonex.engage.view;

/**
 * Interface to add to activities that need to notify of session timeouts.
 * Has a method signature to call when the session expires. Let the timer call this method.
 */
interface SessionTimeoutListener {
    /**
     * Runs on the looper thread of the Handler made in the SessionTimeout constructor, countdown
     * seconds before the timeout.
     */
    void timeoutFired();
}
