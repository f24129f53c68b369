package com.syvonex.engage.view.widget.attachments;

import java.io.InputStream;

/**
 * AttachmentWidgetFragment's callbacks for attachment operations. Callers can use this to implement
 * the logic for handling attachments. See AttachmentLegacyWidget or AttachmentListWidget for
 * examples.
 */
public interface AttachmentContainer {

    /**
     * Add a new attachment. AttachmentWidgetFragment has added the attachment on the UI but the
     * host is now responsible for storing it.
     * @param stream A stream for the attachment contents.
     * @param contentType The attachment's mime type.
     * @param displayName An optional filename.
     */
    void addAttachment(InputStream stream, String contentType, String displayName);

    /**
     * Removed an attachment. AttachmentWidgetFragment has removed the attachment on the UI but the
     * host is now responsible for storing it.
     * @param id index of the remove attachment.
     *  */
    void removeAttachment(int id);

    /**
     * AttachmentWidgetFragment encountered an Exception backing an attachment.
     * @param id index of the error attachment.
     */
    void errorOnAttachment(int id);
}
