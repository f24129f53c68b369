/*
 * For one module, scans the stored documents of the module's doc types, queues a capture for each
 * one that needs submission, and sets back to pending, with its status stored, any whose sync wait
 * has timed out, then queues one fetch covering all those types.
 */
package com.syvonex.engage.modules.document;

import android.content.Context;

import com.syvonex.engage.core.docs.FilterBuilder;
import com.syvonex.engage.core.preferences.PreferencesStore;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.Document;
import com.syvonex.engage.model.DocumentStore;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;
import com.syvonex.engage.view.UserPreferences;

import java.util.Set;

public class DocumentSyncAction implements Action {

    private DocumentSynchroniser synchroniser;
    private String module;
    private DocumentStore store;
    private String filter;
    private Dispatcher dispatcher;

    public DocumentSyncAction(Dispatcher dispatcher, DocumentSynchroniser synchroniser, String moduleId, DocumentStore store
            , PreferencesStore prefs, UserPreferences userPrefs) {
        this.dispatcher = dispatcher;
        this.synchroniser = synchroniser;
        this.module = moduleId;
        this.store = store;
        // The filter is built once here from the fetch folders and the module's excluded states,
        // so later preference changes reach only a new instance.
        this.filter = new FilterBuilder()
                .SetFolders(prefs.getFetchFolders())
                .setExcludedStates(userPrefs.getFilterExcludeStates(moduleId))
                .Build();
    }

    @Override
    public Action perform(Context context) {
        Set<String> docTypeIds = DataProvider.getDocTypes(module);
        for (Document doc : store.fetch(docTypeIds)) {
            // Because of the else branch, a document queued for capture is never also reset to
            // pending in the same pass.
            if (doc.needsSubmision()) {
                dispatcher.post(new CaptureAction(this.synchroniser, doc));
            } else if (doc.hasSyncWaitingTimeoutExpired()) {
                doc.setSyncPending();
                store.updateSyncStatus(doc);
            }
        }
        dispatcher.post(new FetchAction(this.synchroniser, docTypeIds, this.filter));
        return new NopAction();
    }
}
