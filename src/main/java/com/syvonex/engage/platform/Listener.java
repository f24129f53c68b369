package com.syvonex.engage.platform;

/** Generic event handler for state changes.
 */
public interface Listener {
    /**
     * For async operations. Called on completion.
     */
    void notifyChanges();       // For async operations. Called on completion.
}
