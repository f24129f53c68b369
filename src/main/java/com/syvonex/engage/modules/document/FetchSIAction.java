/*
 * Handles the server's reply to a document fetch. An error reply posts a CTPError with code 500 on
 * the notify channel. Otherwise the payload is deserialized and each document goes through
 * updateDocument, which deletes, stores or skips it. For documents that were stored, flows not
 * cached for the current language are queued as GetActions and the user references go to the
 * person repository. Success returns a new instance with the same dependencies, and perform only
 * notifies the channel.
 */
package com.syvonex.engage.modules.document;

import android.content.Context;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.core.forms.FormSynchroniser;
import com.syvonex.engage.core.forms.GetAction;
import com.syvonex.engage.core.forms.IFlowStore;
import com.syvonex.engage.core.usersearch.PersonRepository;
import com.syvonex.engage.model.AttachmentStore;
import com.syvonex.engage.model.Constants;
import com.syvonex.engage.model.Document;
import com.syvonex.engage.model.DocumentStore;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;

public class FetchSIAction implements ServerInitiatedAction {

    private final Dispatcher dispatcher;
    private final String notifyChannel;
    private final DocumentStore docStore;
    private final DocumentSerde serde;
    private final PersonRepository personRepository;
    private final AttachmentStore attachmentStore;
    private final FormSynchroniser flowSynchroniser;
    private final IFlowStore flowStore;
    private final String lang;

    public FetchSIAction(Dispatcher dispatcher, String notifyChannel, DocumentStore store
            , DocumentSerde serde, PersonRepository personRepository, AttachmentStore attachmentStore, FormSynchroniser flowSynchroniser, IFlowStore flowStore, String lang) {
        this.dispatcher = dispatcher;
        this.notifyChannel = notifyChannel;
        this.docStore = store;
        this.serde = serde;
        this.personRepository = personRepository;

        this.attachmentStore = attachmentStore;
        this.flowSynchroniser = flowSynchroniser;
        this.flowStore = flowStore;
        this.lang = lang;
    }

    @Override
    public Action perform(Context context) {
        dispatcher.notify(notifyChannel);
        return new NopAction();
    }

    @Override
    public Action fromCTP(CTPPacket response) {
        try {
            if (response.isError()) {
                dispatcher.post(new CTPError(notifyChannel
                        , response.decodeErrorMessage()
                        , 500
                        , dispatcher));
                return new NopAction();
            }
            Document[] decodedDocs = serde.deserializeArray(response.getPayload());
            // A null array counts as nothing to apply, so no store, flow or person work happens.
            if (decodedDocs == null) {
                return new FetchSIAction(dispatcher, notifyChannel, docStore, serde, this.personRepository,  this.attachmentStore, flowSynchroniser, flowStore, lang);
            }
            // Sets remove duplicates, so a flow or user shared by several documents is queued or
            // looked up once.
            Set<UUID> flowToFetch = new HashSet<UUID>();
            Set<String> userReferences = new HashSet<String>();
            for (Document d : decodedDocs) {
                // Only documents actually written to the store add their flow and user references.
                if (updateDocument(d)) {
                    flowToFetch.add(d.getFlow());
                    userReferences.addAll(d.getUserReferences());
                }
            }


            for (UUID flow: flowToFetch) {
                // Null flow IDs are skipped before the cache lookup.
                if (flow != null) {
                    // see if the flows are cached, if they are we can skip fetching them otherwise do the querying
                    if (flowStore.fetch(flow.toString(), this.lang) == null) {
                        dispatcher.post(new GetAction(flowSynchroniser, flow, lang));
                    }
                }
            }

            // Called even when the set is empty.
            personRepository.fetchJIDs(userReferences);

        } catch (JSONException | DocumentSerde.SerdeParseException e) {
            dispatcher.post(new CTPError(notifyChannel
                    , "Internal error."
                    , 500
                    , dispatcher));
            return new NopAction();
        }
        return new FetchSIAction(dispatcher, notifyChannel, docStore, serde, this.personRepository,  this.attachmentStore, flowSynchroniser, flowStore, lang);
    }

    /**
     * Returns true only when the incoming document was written to the store. Example: if a local
     * copy at revision 3 allows canUpdateFromFetch, revision 4 is stored and returns true, while
     * revision 3, or a local copy that disallows updates, returns false.
     */
    boolean updateDocument(Document doc) {
        try {
            UUID uuid = doc.getUUID();
            long revision = doc.getRevision();

            // A default UUID or revision 0 is ignored without touching the store.
            if (Constants.DEFAULT_UUID.equals(uuid) || revision == 0) {
                return false;
            }

            // Deleted documents are removed together with their attachments and return false, so
            // their flows and users are not fetched.
            if (doc.isDeleted()) {
                docStore.delete(doc);
                attachmentStore.deleteForDocument(uuid);

                return false;
            }

            Document existingDoc = docStore.fetch(uuid);
            if (existingDoc == null ||
                ((existingDoc.canUpdateFromFetch()) && (revision > existingDoc.getRevision()))) {
                docStore.store(doc);

                return true;
            }
        } catch (ClassCastException | IllegalArgumentException | NullPointerException e) {
            return false;
        }
        return false;
    }
}
