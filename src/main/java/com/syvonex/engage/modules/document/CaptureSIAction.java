/*
 * Handles the server's reply to a document capture. fromCTP decodes the packet. On error it
 * updates the local sync status where it can and posts a CTPError. On success it stores or deletes
 * the document and marks waiting attachments ready, then returns a fresh CaptureSIAction. That
 * action's perform notifies the channel and posts an attachment sync. Error and parse-failure
 * paths return a NopAction instead, so the notify and the attachment sync run only after a reply
 * that was not an error and parsed.
 */
package com.syvonex.engage.modules.document;

import android.content.Context;

import com.syvonex.engage.core.attachments.AttachmentSync;
import com.syvonex.engage.core.attachments.AttachmentSynchroniser;
import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.model.AttachmentStore;
import com.syvonex.engage.model.Constants;
import com.syvonex.engage.model.Document;
import com.syvonex.engage.model.DocumentStore;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * Action to decode the result of a Capture request to the server.
 *
 * Parse the document result, and save it to the database.
 *
 * Set the receiver state to completed.
 *
 * Post the notifyChannel for completion.
 *
 */
public class CaptureSIAction implements ServerInitiatedAction {

    private Dispatcher dispatcher;
    private String notifyChannel;
    private DocumentStore docStore;
    private DocumentSerde serde;
    private AttachmentStore attachmentStore;
    private AttachmentSynchroniser attachmentSynchroniser;

    public CaptureSIAction(Dispatcher dispatcher, String notifyChannel, DocumentStore docStore,
                           AttachmentStore attachmentStore, AttachmentSynchroniser attachmentSynchroniser,DocumentSerde serde) {
        this.dispatcher = dispatcher;
        this.notifyChannel = notifyChannel;
        this.docStore = docStore;
        this.attachmentStore = attachmentStore;
        this.attachmentSynchroniser = attachmentSynchroniser;
        this.serde = serde;
    }

    @Override
    public Action perform(Context context) {
        dispatcher.notify(notifyChannel);

        // Start Attachment sync
        dispatcher.post(new AttachmentSync(attachmentSynchroniser, dispatcher, attachmentStore));

        return new NopAction();
    }

    @Override
    public Action fromCTP(CTPPacket contents) {
        try {
            if (contents.isError()) {
                // An error with no document id cannot be tied to a local document, so only a
                // generic CTPError with code 500 is posted.
                if (contents.getDocID() == null) {
                    dispatcher.post(new CTPError(notifyChannel, contents.decodeErrorMessage(), 500, dispatcher));
                    return new NopAction();
                } else { // update doc syncStatus and post error

                    // A malformed id makes UUID.fromString throw IllegalArgumentException, which
                    // the catch below does not cover, so it propagates out of fromCTP.
                    Document doc = docStore.fetch(UUID.fromString(contents.getDocID()));
                    if (doc == null)
                        return new NopAction();

                    // getErrCode maps the message prefix to a sync error code. A message matching
                    // neither prefix gives 0, and the document then goes back to pending instead
                    // of error.
                    int errCode = getErrCode(contents.decodeErrorMessage());
                    if (errCode != 0)
                        doc.setSyncError(errCode);
                    else
                        doc.setSyncPending();
                    docStore.updateSyncStatus(doc);
                    // Unlike the id-less case, this error carries the value of
                    // Dispatcher.Result.HasErrors as its code.
                    dispatcher.post(new CTPError(notifyChannel, contents.decodeErrorMessage(), Dispatcher.Result.HasErrors.toValue(), dispatcher));
                    return new NopAction();
                }
            }

            Document doc = serde.deserialize(contents.getPayload());

            // A document with the default UUID or revision 0 is neither stored nor deleted, but
            // the completion action is still returned.
            if (Constants.DEFAULT_UUID.equals(doc.getUUID()) || doc.getRevision() == 0) {
                return new CaptureSIAction(dispatcher, notifyChannel, docStore, attachmentStore, attachmentSynchroniser,serde);
            }

            // A deleted document is removed together with its attachments, and the method returns
            // early, skipping the attachment status pass below.
            if (doc.isDeleted()) {
                // successfully deleted
                docStore.delete(doc);
                attachmentStore.deleteForDocument(doc.getUUID());
                return new CaptureSIAction(dispatcher, notifyChannel, docStore, attachmentStore, attachmentSynchroniser,serde);
            } else {
                doc.setSyncCompleted();
                docStore.store(doc);
            }
            // Mark related uploads awaiting the document as ready for upload
            List<Attachment> attachments = attachmentStore.fetchForDocument(doc.getUUID());
            // Null entries are skipped. Only AwaitingUpload attachments move to ReadyForUpload,
            // and the change is made both on the object and in the store, keyed by the UUID
            // string.
            for (Attachment attachment : attachments) {
                if (attachment != null && attachment.getStatus() == Attachment.Status.AwaitingUpload) {
                    attachment.setStatus(Attachment.Status.ReadyForUpload);
                    attachmentStore.setStatus(attachment.getUUID().toString(), Attachment.Status.ReadyForUpload);
                }
            }


        } catch (JSONException | DocumentSerde.SerdeParseException e) {
            // Parse failures report a generic message with code 500 and skip the completion
            // action.
            dispatcher.post(new CTPError(notifyChannel, "Internal error.", 500, dispatcher));
            return new NopAction();
        }
        return new CaptureSIAction(dispatcher, notifyChannel, docStore, attachmentStore, attachmentSynchroniser,serde);
    }

    /**
     * The prefix checks are case-sensitive: "Access denied..." gives 2, "incompatible
     * revisions..." gives 3, and anything else gives 0.
     */
    private int getErrCode(String msg)  {

        if (msg.startsWith("Access denied")) {
            return 2;
        } else if(msg.startsWith("incompatible revisions")) {
            return 3;
        }
        return 0;
    }
}
