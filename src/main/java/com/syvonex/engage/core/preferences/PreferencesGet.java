/*
 * Deferred action that calls PreferencesSynchroniser.get when performed. Replies go through the
 * handler registered for the get service, so this action returns a NopAction.
 */
package com.syvonex.engage.core.preferences;

import android.content.Context;
import android.util.Log;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

public class PreferencesGet implements Action{
    private PreferencesSynchroniser preferencesSynchroniser;

    public PreferencesGet(PreferencesSynchroniser pPreferencesSynchroniser){
        // This is logged when the action is constructed, not when perform runs.
        Log.d("ENGAGE", "Perform PreferencesFetch");
        preferencesSynchroniser = pPreferencesSynchroniser;
    }

    public Action perform(Context context) {
        preferencesSynchroniser.get();
        return new NopAction();
    }
}
