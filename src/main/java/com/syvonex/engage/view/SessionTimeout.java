package com.syvonex.engage.view;

import android.annotation.SuppressLint;
import android.os.Handler;

/**
 * SessionTimeout class handles session timeout behaviour:
 *
 * 1. You can suspend and resume the timeout but it doesn't remember whether it was started or
 *    what time to fire at.
 *
 * 2. You can set an infinite time by passing a timeout time of 0 into the start method.
 *
 * 3. The timeout fires the countdown time before the timeout time, which is at least 10 seconds
 *    longer than the countdown.
  */
public class SessionTimeout {

    // Session timeout handler and runnable
    private final Handler timeoutHandler;
    /**
     * Holds only the runnable from the latest start, and stop removes only that one.
     */
    private Runnable runnable;
    /**
     * The listener of the latest start that posted the runnable.
     */
    private SessionTimeoutListener listener;

    // For suspending the session timer
    private boolean isSuspended;

    /**
     * Class constructor
     */
    SessionTimeout() {

        // Instantiate the timeout handler switched off at first
        timeoutHandler = new Handler();
        isSuspended = false;
    }

    /**
     * Starts the session timeout handler
     * @param listener Timeout listener
     * @param timeout Time in seconds before we timeout
     * @param countdown Countdown time in seconds, subtracted from the timeout
     */
    @SuppressLint("HandlerLeak")
    public void start (final SessionTimeoutListener listener, final int timeout, final int countdown) {

        // If we're not suspended then create the runner and delay posting until it's fired
        if (!isSuspended) {

            // Calculate the timeout in seconds, at least 10 seconds longer than the countdown
            final int next = timeout <= 0 ? 0 : Math.max(timeout, countdown + 10);

            // If calculated next is greater than zero, start off the timer
            if (next > 0) {

                // Create runner then post and delay - when delay expires, timeout is fired
                runnable = listener::timeoutFired;
                this.listener = listener;
                // The delay is next minus countdown, converted to milliseconds, so the listener
                // fires countdown seconds before the session ends. For example, timeout 30 and
                // countdown 25 give next = max(30, 35) = 35, which fires after 10 s. A timeout of
                // 0 or less posts nothing.
                timeoutHandler.postDelayed(runnable, (next - countdown) * 1000);
            }
        }
    }

    /**
     * Stops the session timeout handler
     */
    public void stop() {
        // Removes the pending timeout but leaves the suspended flag as it is.
        timeoutHandler.removeCallbacks(runnable);
    }

    /**
     * Stops the session timeout handler only if the latest start was for this listener
     */
    public void stop(SessionTimeoutListener listener) {
        if (listener == this.listener) {
            stop();
        }
    }

    /**
     * Suspends session timer
     */
    public void suspend() {
        isSuspended = true;
        // Suspending also cancels any pending timeout. Resuming does not repost it, so the caller
        // must call start again.
        stop();
    }

    /**
     * Unsuspends session timer
     */
    public void resume() {
        // Only clears the flag, so later start calls post timers again.
        isSuspended = false;
    }
}
