/*
 * Wraps one forms fetch as a dispatchable action: the constructor captures the synchroniser,
 * store, module list and language, and perform hands them unchanged to the synchroniser's fetch.
 */
package com.syvonex.engage.core.forms;

import android.content.Context;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

import java.util.List;

public class FetchAction implements Action {
    private FormSynchroniser synchroniser;
    private IFlowStore store;
    private List<String> modules;
    private String lang;

    public FetchAction(FormSynchroniser synchroniser, IFlowStore store, List<String> modules, String lang) {
        this.synchroniser = synchroniser;
        this.store = store;
        this.modules = modules;
        this.lang = lang;
    }

    @Override
    public Action perform(Context androidContext) {
        synchroniser.fetch(this.store, this.modules, this.lang);
        // A no-op follow-up ends the action chain here, whatever fetch did.
        return new NopAction();
    }
}
