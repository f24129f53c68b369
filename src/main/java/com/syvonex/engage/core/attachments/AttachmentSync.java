/*
 * Queues transfer work for stored attachments, first walking the store's download list and then
 * its upload list. Each attachment that needs a transfer is marked pending and gets one
 * AttachmentDownload or AttachmentUpload action posted on the dispatcher. Those actions pass the
 * attachment to the synchroniser, which schedules the actual jobs.
 */
package com.syvonex.engage.core.attachments;

import android.content.Context;

import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.model.AttachmentStore;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;

import java.util.List;
import java.util.ListIterator;

public class AttachmentSync implements Action {
    private AttachmentSynchroniser attachmentSynchroniser;
    private Dispatcher dispatcher;
    private AttachmentStore attachmentStore;

    public AttachmentSync(AttachmentSynchroniser attachmentSynchroniser, Dispatcher dispatcher, AttachmentStore attachmentStore) {
        this.attachmentSynchroniser = attachmentSynchroniser;
        this.dispatcher = dispatcher;
        this.attachmentStore = attachmentStore;
    }

    @Override
    public Action perform(Context context) {
        downloadAttachments();
        uploadAttachmentsToS3Proxy();

        return new NopAction();
    }

    private void downloadAttachments() {
        // The list is walked from its last element back to its first, so downloads are posted in
        // the reverse of the store's order. A null or empty list posts nothing.
        List<Attachment> attachments = attachmentStore.fetchForDownload();
        if (attachments != null && attachments.size() != 0) {
            ListIterator<Attachment> li = attachments.listIterator(attachments.size());
            while(li.hasPrevious()) {
                Attachment attachment = li.previous();
                if (attachment.downloadRequired()) {
                    // The status is set to DownloadPending before posting, so the record shows
                    // pending even before the posted action runs.
                    attachmentStore.setStatus(attachment.getUUID().toString(), Attachment.Status.DownloadPending);
                    dispatcher.post(new AttachmentDownload(attachment, attachmentSynchroniser));
                }
            }
        }
    }

    private void uploadAttachmentsToS3Proxy() {
        List<Attachment> attachments = attachmentStore.fetchForUpload();
        if (attachments != null && attachments.size() != 0) {
            for (Attachment attachment : attachments) {
                if (attachment.uploadRequired(false)) {
                    // Only an attachment whose status is UploadFailed has its retry count raised,
                    // for example from 2 to 3, before it is marked UploadPending again.
                    if (attachment.getStatus() == Attachment.Status.UploadFailed) {
                        attachmentStore.setRetries(attachment.getUUID().toString(), attachment.getRetries() + 1);
                    }
                    attachmentStore.setStatus(attachment.getUUID().toString(), Attachment.Status.UploadPending);
                    dispatcher.post(new AttachmentUpload(attachment, attachmentSynchroniser));
                }
            }
        }
    }
}
