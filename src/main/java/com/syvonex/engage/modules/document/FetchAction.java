/*
 * Queued action that carries a set of doc type IDs and a filter and, when performed, passes both
 * unchanged to the synchroniser's fetch, returning a no-op action.
 */
package com.syvonex.engage.modules.document;

import android.content.Context;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

import java.util.Set;

public class FetchAction implements Action {

    private DocumentSynchroniser synchroniser;
    private String filter;
    private Set<String> docTypeIds;

    public FetchAction(DocumentSynchroniser synchroniser, Set<String> docTypeIds, String filter) {
        this.synchroniser = synchroniser;
        this.docTypeIds = docTypeIds;
        this.filter = filter;
    }

    @Override
    public Action perform(Context context) {
        this.synchroniser.fetch(docTypeIds, filter);
        return new NopAction();
    }
}
