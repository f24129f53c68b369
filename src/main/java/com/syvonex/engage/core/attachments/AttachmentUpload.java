/*
 * Action that, when performed, asks the synchroniser to upload its one attachment and returns a
 * NopAction so nothing further is chained.
 */
package com.syvonex.engage.core.attachments;

import android.content.Context;

import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

public class AttachmentUpload implements Action {

    private Attachment attachment;
    private
    AttachmentSynchroniser attachmentSynchroniser;

    public AttachmentUpload(Attachment attachment, AttachmentSynchroniser attachmentSynchroniser) {
        this.attachment = attachment;
        this.attachmentSynchroniser = attachmentSynchroniser;
    }

    /**
     * The synchroniser does the scheduling; this only hands it the context and the attachment.
     */
    public Action perform(Context context) {
        attachmentSynchroniser.upload(context, attachment);
        return new NopAction();
    }
}
