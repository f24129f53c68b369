package com.syvonex.engage.platform;

import android.content.Context;

/**
 * A unit of work run by a Dispatcher; it returns the action that follows it.
 */
public interface Action {
    /**
     * Runs on the dispatcher rather than the caller's thread, and returns the next action.
     */
    Action perform(Context context);
}
