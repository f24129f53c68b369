/*
 * Action that carries a set of collection ids and a language. When performed, it passes them to
 * the master-data synchroniser's subscribe and returns a no-op action, so nothing further runs.
 */
package com.syvonex.engage.core.masterdata;

import android.content.Context;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

import java.util.Set;

public class SubscribeAction implements Action {

    private MasterDataSynchroniser synchroniser;
    private Set<String> collectionsIds;
    private String lang;

    public SubscribeAction(MasterDataSynchroniser synchroniser, Set<String> collectionsIds, String lang){
        this.synchroniser = synchroniser;
        this.collectionsIds = collectionsIds;
        this.lang = lang;
    }

    @Override
    public Action perform(Context context) {
        synchroniser.subscribe(collectionsIds, lang);
        return new NopAction();
    }
}
