/*
 * Wraps a request for one flow by id and language as a dispatchable action; perform passes both to
 * the synchroniser's fetchOne and returns a no-op, so nothing follows.
 */
package com.syvonex.engage.core.forms;

import android.content.Context;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

import java.util.UUID;

public class GetAction implements Action {

    private FormSynchroniser synchroniser;
    private UUID flowId;
    private String lang;

    public GetAction(FormSynchroniser synchroniser, UUID flowId, String lang) {
        this.synchroniser = synchroniser;
        this.flowId = flowId;
        this.lang = lang;
    }

    @Override
    public Action perform(Context androidContext) {
        synchroniser.fetchOne(this.flowId, this.lang);
        return new NopAction();
    }
}
