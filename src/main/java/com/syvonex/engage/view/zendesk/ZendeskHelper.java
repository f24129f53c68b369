package com.syvonex.engage.view.zendesk;

import android.app.Application;

/**
 * Help desk set-up at app start. No help-desk SDK is available, so there is nothing to initialize.
 */
public class ZendeskHelper {
    /**
     * Does nothing, so callers may run it at every app start.
     */
    public static void initialize(Application application) {
    }
}
