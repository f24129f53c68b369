/*
 * Follow-up action for a reply to the set-preferences request. perform marks the store as synced,
 * then notifies the preferences channel. It is created by preferences.NotifyChanges.fromCTP rather
 * than being registered, and its own fromCTP produces only a NopAction.
 */
package com.syvonex.engage.core.preferences;

import android.content.Context;

import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;

public class NotifySetDone implements ServerInitiatedAction {


    private static final String JO_PREFERRED_FOLDER = "preferred_folder";
    private static final String JO_FETCH_FOLDERS = "fetch_folders";
    public static final String CHANNEL = "com.syvonex.engage.PREFERENCES_SERVICE";

    private Dispatcher dispatcher;
    private PreferencesStore preferencesStore;


    public NotifySetDone(Dispatcher pDispatcher, PreferencesStore pPreferencesStore){
        dispatcher = pDispatcher;
        preferencesStore = pPreferencesStore;
    }

    @Override
    public Action perform(Context context) {
        // Called once set/prefs is done
        preferencesStore.prefsSynced();
        // The synced flag is set before the notification, so listeners that check isPrefsSynced
        // see true.
        dispatcher.notify(CHANNEL);
        return new NopAction();
    }

    @Override
    public Action fromCTP(CTPPacket pkt) {
        return new NopAction();
    }
}
