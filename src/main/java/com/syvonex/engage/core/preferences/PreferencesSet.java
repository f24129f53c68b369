/*
 * Deferred action that calls PreferencesSynchroniser.set when performed. The reply reaches the
 * handler registered for the set service, which turns it into NotifySetDone.
 */
package com.syvonex.engage.core.preferences;

import android.content.Context;
import android.util.Log;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

public class PreferencesSet implements Action{
    private PreferencesSynchroniser preferencesSynchroniser;

    public PreferencesSet(PreferencesSynchroniser pPreferencesSynchroniser){
        // This is logged when the action is constructed, not when perform runs.
        Log.d("ENGAGE", "Perform PreferencesFetch");
        preferencesSynchroniser = pPreferencesSynchroniser;
    }

    public Action perform(Context context) {
        preferencesSynchroniser.set();
        return new NopAction();
    }
}
