/*
 * set pushes stored preferences to the server, and get requests them from it.
 */
package com.syvonex.engage.core.preferences;

public interface PreferencesSynchroniser {

    void set();
    void get();

}
