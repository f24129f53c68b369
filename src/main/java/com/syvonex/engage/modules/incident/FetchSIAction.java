/*
 * Processes the server's reply to an incident fetch request and merges the returned documents into
 * local storage. fromCTP posts a CTPError and returns a NopAction when the packet carries an error
 * or its payload cannot be decoded. Otherwise it deserialises the documents and passes each to
 * updateDocument. For every document actually stored, it collects the flow ID and referenced
 * users, then requests flows missing from the local flow store and asks the person repository for
 * those users. It then returns a fresh FetchSIAction whose perform only notifies the channel.
 */
package com.syvonex.engage.modules.incident;

import android.content.Context;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.core.forms.FormSynchroniser;
import com.syvonex.engage.core.forms.GetAction;
import com.syvonex.engage.core.forms.IFlowStore;
import com.syvonex.engage.core.usersearch.PersonRepository;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.model.AttachmentStore;
import com.syvonex.engage.model.Constants;
import com.syvonex.engage.model.Document;
import com.syvonex.engage.model.DocumentStore;
import com.syvonex.engage.modules.document.DocumentSerde;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;

public class FetchSIAction implements ServerInitiatedAction
{
    /**
     * All fields are final and are handed on unchanged to the action returned by fromCTP, so that
     * action reports on the same channel with the same stores.
     */
    private final Dispatcher dispatcher;
    private final DocumentStore docStore;
    private final DocumentSerde serde;
    private final PersonRepository personRepository;
    private final AttachmentStore attachmentStore;
    private final FormSynchroniser flowSynchroniser;
    private final IFlowStore flowStore;
    private final String lang;

    private final String notifyChannel;

    public FetchSIAction(Dispatcher dispatcher, String notifyChannel, DocumentStore docStore,
                         DocumentSerde serde,
                         PersonRepository personRepository,
                         AttachmentStore attachmentStore,
                         FormSynchroniser flowSynchroniser, IFlowStore flowStore, String lang)
    {
        this.dispatcher = dispatcher;
        this.notifyChannel = notifyChannel;
        this.docStore = docStore;
        this.serde = serde;
        this.personRepository = personRepository;
        this.attachmentStore = attachmentStore;
        this.flowSynchroniser = flowSynchroniser;
        this.flowStore = flowStore;
        this.lang = lang;
    }

    @Override
    public Action perform(Context context)
    {
        // This notification is the only success signal; the error paths in fromCTP return a
        // NopAction instead, so they never reach here.
        this.dispatcher.notify(notifyChannel);
        return new NopAction();
    }

    /**
     *
     * @param packet the CTPPacket delivered by the server
     * @return an action
     */
    @Override
    public Action fromCTP(CTPPacket packet)
    {
        try
        {
            if (packet.isError())
            {
                // A server-side error is reported with the packet's decoded message; nothing in
                // the local stores is touched.
                this.dispatcher.post(new CTPError(notifyChannel, packet.decodeErrorMessage(), 500, this.dispatcher));
                return new NopAction();
            }
            else
            {
                Document[] remoteDocs = serde.deserializeArray(packet.getPayload());

                // A null array from the serde skips all merging, yet the method still falls
                // through and returns a notifying action.
                if(remoteDocs != null)
                {
                    Set<UUID> flowIds = new HashSet<>();
                    Set<String> userIds = new HashSet<>();
                    for(Document remote: remoteDocs)
                    {
                        // Only documents that updateDocument actually stored contribute flows and
                        // users; skipped, stale or deleted ones add nothing.
                        if (updateDocument(remote))
                        {
                            flowIds.add(remote.getFlow());
                            userIds.addAll(remote.getUserReferences());
                        }
                    }
                    // Sets collapse duplicates, so a flow shared by many documents is checked and
                    // requested once.
                    for(UUID flowId : flowIds)
                    {
                        // A document can carry no flow, so nulls are skipped; a flow already
                        // stored for this language is not requested again.
                        if ((flowId != null) && (flowStore.fetch(flowId.toString(), lang) == null))
                            this.dispatcher.post(new GetAction(flowSynchroniser, flowId, lang));
                    }
                    // Called once for the whole batch, even when the set is empty.
                    personRepository.fetchJIDs(userIds);
                }
            }
        }
        catch (DocumentSerde.SerdeParseException | JSONException e)
        {
            // Decoding failures hide the exception detail and report a generic message on the same
            // channel.
            this.dispatcher.post(new CTPError(notifyChannel, "Internal error.", 500, this.dispatcher));
            return new NopAction();
        }
        return new FetchSIAction(this.dispatcher, notifyChannel, docStore, serde, personRepository,
                attachmentStore, flowSynchroniser, flowStore, lang);
    }

    /**
     * Returns true only when the remote document was written to the store; callers rely on this to
     * decide whether to fetch its flow and users.
     */
    boolean updateDocument(Document newDoc)
    {
        try
        {
            UUID localUuid = newDoc.getUUID();
            long revision = newDoc.getRevision();
            // Documents with the default UUID or revision 0 are treated as invalid and ignored.
            if (Constants.DEFAULT_UUID.equals(localUuid) || revision == 0)
                return false;

            // A deletion removes the document and its attachments but returns false, so no flow or
            // user lookup follows.
            if (newDoc.isDeleted())
            {
                docStore.delete(newDoc);
                attachmentStore.deleteForDocument(localUuid);
                return false;
            }

            Document oldDoc = this.docStore.fetch(localUuid);
            // Overwrites only when there is no local copy, or the local copy allows fetch updates
            // and the remote revision is strictly newer: local 4 with remote 4 is skipped, remote
            // 5 is stored.
            if ((oldDoc == null) || (oldDoc.canUpdateFromFetch() && revision > oldDoc.getRevision()))
            {
                this.docStore.store(newDoc);
                // Values whose keys start with "core.attachment." are passed to the attachment
                // store and marked ReadyForDownload.
                this.attachmentStore.updateForDocument(newDoc.getUUID(), newDoc.getValueMap("core.attachment."),
                        Attachment.Status.ReadyForDownload);
                return true;
            }
        }
        catch (ClassCastException | IllegalArgumentException | NullPointerException e)
        {
            // ignore
        }
        // Reached when a document is skipped or when one of the caught exceptions occurs, so one
        // bad document does not abort the rest of the batch.
        return false;
    }
}
