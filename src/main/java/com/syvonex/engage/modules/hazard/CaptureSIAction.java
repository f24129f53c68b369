/*
 * Handles the server's reply to a hazard capture. An error naming a document records a sync error
 * or a pending state on that hazard and posts a CTPError with the HasErrors result, while an error
 * with no document posts code 500. A success reply carrying id, revision and reference sets the
 * reference on the matching local hazard, marks its sync completed and moves its waiting image
 * attachments to ReadyForUpload. perform notifies the channel and posts an AttachmentSync.
 */
package com.syvonex.engage.modules.hazard;

import android.content.Context;
import android.util.Log;

import com.syvonex.engage.core.attachments.AttachmentSync;
import com.syvonex.engage.core.attachments.AttachmentSynchroniser;
import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.core.metadata.TagProvider;
import com.syvonex.engage.core.person.PersonStore;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.model.AttachmentStore;
import com.syvonex.engage.model.EventStore;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureSIAction implements ServerInitiatedAction {

    /**
     * Keys read from the success payload.
     */
    private static final String JO_REFERENCE = "reference";
    private static final String JO_ID = "id";
    private static final String JO_REVISION = "revision";

    private Dispatcher dispatcher;
    private HazardStore hazardStore;
    private String notifyChannel;
    private TagProvider tagProvider;
    private PersonStore personStore;
    private EventStore eventStore;

    private AttachmentStore attachmentStore;
    private AttachmentSynchroniser attachmentSynchroniser;

    public CaptureSIAction(Dispatcher dispatcher
            , String notifyChannelName
            , HazardStore store
            , TagProvider tagProvider
            , PersonStore personStore
            , EventStore eventStore
            , AttachmentStore attachmentStore
            , AttachmentSynchroniser attachmentSynchroniser ) {
        this.dispatcher = dispatcher;
        this.hazardStore = store;
        this.notifyChannel = notifyChannelName;
        this.tagProvider = tagProvider;
        this.personStore = personStore;
        this.eventStore = eventStore;
        this.attachmentStore = attachmentStore;
        this.attachmentSynchroniser = attachmentSynchroniser;
    }

    @Override
    public Action perform(Context context) {
        dispatcher.notify(notifyChannel);
        dispatcher.post(new AttachmentSync(this.attachmentSynchroniser, this.dispatcher, this.attachmentStore));
        return new NopAction();
    }

    @Override
    public Action fromCTP(CTPPacket response) {
        try {
            if (response.isError()) {
                if (response.getDocID() != null) {
                    Hazard hazard = hazardStore.fetchOne(UUID.fromString(response.getDocID()));
                    // An unknown hazard ID is only logged, and no CTPError is posted for it.
                    if (hazard == null) {
                        Log.e("HazardDecoder", "decodeCaptureResponse : UUID not recognised: " + response.getDocID());
                        return new NopAction();
                    }

                    // getErrCode maps known message prefixes to error codes, and any other message
                    // yields 0, which sets the hazard back to pending. Example: "Access denied for
                    // user" gives SYNC_ERR_UNAUTHORIZED, while "timeout" gives 0.
                    int syncErr = getErrCode(response.decodeErrorMessage());
                    if (syncErr != 0) {
                        hazard.setSyncError(syncErr);
                    } else {
                        hazard.setSyncPending();
                    }

                    // The status change is stored before the error is posted.
                    hazard.updateSyncStatus(hazardStore);
                    dispatcher.post(new CTPError(notifyChannel
                            , response.decodeErrorMessage()
                            , Dispatcher.Result.HasErrors.toValue()
                            , dispatcher));

                } else {
                    // Without a document ID there is no local hazard to update, so only the error
                    // is reported.
                    dispatcher.post(new CTPError(notifyChannel
                            , response.decodeErrorMessage()
                            , 500
                            , dispatcher));
                }
                return new NopAction();
            }

            JSONObject jo = new JSONObject(response.getPayload());
            // All three keys must be present and non-null; otherwise nothing changes and a new
            // instance is returned.
            if (jo.isNull(JO_ID) || jo.isNull(JO_REVISION) || jo.isNull(JO_REFERENCE)) {
                return new CaptureSIAction(dispatcher, notifyChannel, hazardStore, tagProvider, personStore, eventStore, attachmentStore, attachmentSynchroniser);
            }
            String idString = jo.getString(JO_ID);
            Hazard newHazard = hazardStore.fetchOne(UUID.fromString(idString));
            String reference = jo.getString(JO_REFERENCE);

            // A hazard unknown locally, or an empty reference, leaves everything unchanged.
            if (newHazard != null && (reference != null && !reference.isEmpty())) {
                newHazard.setReference(reference);
                newHazard.setSyncCompleted(hazardStore);
                newHazard.updateSyncStatus(hazardStore);
                
                for (Attachment attachment : newHazard.getImageAttachments()) {
                    // Only attachments still AwaitingUpload are moved on, and both the in-memory
                    // object and the stored status are updated so they agree.
                    if (attachment != null && attachment.getStatus() == Attachment.Status.AwaitingUpload) {
                        attachment.setStatus(Attachment.Status.ReadyForUpload);
                        attachmentStore.setStatus(attachment.getUUID().toString(), Attachment.Status.ReadyForUpload);
                    }
                }
            }

        } catch (JSONException e) {
            Log.e("HazardDecoder", "decodeCaptureResponse : exception : " + e.getMessage());
            return new NopAction();
        }

        return new CaptureSIAction(dispatcher, notifyChannel, hazardStore, tagProvider, personStore, eventStore, attachmentStore, attachmentSynchroniser);
    }

    /**
     * Matches by case-sensitive prefix, so a code is returned only for messages that begin with
     * these exact phrases.
     */
    private int getErrCode(String message) {
        if (message.startsWith("Access denied")) {
            return Hazard.SYNC_ERR_UNAUTHORIZED;
        } else if (message.startsWith("incompatible revisions")) {
            return Hazard.SYNC_ERR_VERSION_CONFLICT;
        }
        return 0;
    }
}
