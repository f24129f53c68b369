/*
 * Deferred action that, when the dispatcher performs it, sends its filter to the synchroniser's
 * search and returns a no-op as the follow-up action.
 */
package com.syvonex.engage.core.usersearch;

import android.content.Context;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

public class SearchAction implements Action {

    private PersonSynchroniser synchroniser;
    private SearchFilter filter;

    public SearchAction(PersonSynchroniser synchroniser, SearchFilter filter) {
        this.synchroniser = synchroniser;
        this.filter = filter;
    }

    @Override
    public Action perform(Context android) {
        synchroniser.search(filter);
        return new NopAction();
    }

}
