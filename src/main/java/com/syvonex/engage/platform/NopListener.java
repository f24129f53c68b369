package com.syvonex.engage.platform;

/**
 * Listener that ignores completion notices.
 */
public class NopListener implements Listener {
    @Override
    public void notifyChanges() {   }      // For async operations. Called on completion.
}
