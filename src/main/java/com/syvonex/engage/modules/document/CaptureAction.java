/*
 * Action that, when performed, hands one document to the synchroniser's capture step and then
 * returns a no-op action, so nothing further follows it in the chain.
 */
package com.syvonex.engage.modules.document;

import android.content.Context;

import com.syvonex.engage.model.Document;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

public class CaptureAction implements Action {

    private DocumentSynchroniser synchroniser;
    private Document doc;

    public CaptureAction(DocumentSynchroniser synchroniser, Document doc) {
        this.synchroniser = synchroniser;
        this.doc = doc;
    }

    @Override
    public Action perform(Context context) {
        synchroniser.capture(doc);

        return new NopAction();
    }
}
