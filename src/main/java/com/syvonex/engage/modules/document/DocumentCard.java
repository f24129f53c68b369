/*
 * Builds the list-card view of one document. The id, the lowercased status and the queue status
 * are copied at construction, and subclasses fill display fields through the protected setters
 * into a string map. Search, ordering and the getters read that map. Attachments are loaded from
 * AttachmentDAO during construction and cached; refreshMedia changes status on the cached objects
 * and does not reload them.
 */
package com.syvonex.engage.modules.document;

import com.syvonex.engage.R;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.model.AttachmentDAO;
import com.syvonex.engage.model.Document;
import com.syvonex.engage.model.QueueStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DocumentCard {

    private final UUID id;
    /**
     * Keys are the fixed names used by the setters below. A getter returns null when its setter
     * was never called.
     */
    private final Map<String, String> values = new HashMap<String, String>();

    private List<Attachment> attachments = null;

    protected String status;
    protected QueueStatus queueStatus;

    public DocumentCard(Document doc) {
        this.id = doc.getUUID();
        // Lowercased once here, so getStatus always returns the lowercase form.
        this.status = doc.getStatus().toLowerCase();
        this.queueStatus = doc.getQueueStatus();
        // Fills the attachment cache now, so every later read reuses this list instead of querying
        // again.
        fetchAttachments();
    }

    public String getID() {
        return id.toString();
    }

    public String getStatus() {
        return status;
    }

    public int getStatusImage() {
        return R.drawable.ic_inc_live;
    }

    protected void setReference(String t) {
        values.put("reference",t);
    }
    public String getReference() {
        return values.get("reference");
    }

    protected void setDate(String t) {
        values.put("date",t);
    }
    public String getDate() {
        return values.get("date");
    }

    protected void setSubtitle(String t) {
        values.put("subtitle",t);
    }
    public String getSubtitle() {
        return values.get("subtitle");
    }

    protected void setBody(String t) {
        values.put("body",t);
    }
    public String getBody() {
        return values.get("body");
    }

    protected void setPerson(String t) {
        values.put("person",t);
    }
    public String getPerson() {
        return values.get("person");
    }

    protected void setPrimaryTag(String t) {
        values.put("primarytag",t);
    }
    public String getPrimaryTag() {
        return values.get("primarytag");
    }

    protected void setSecondaryTag(String t) {
        values.put("secondarytag",t);
    }
    public String getSecondaryTag() {
        return values.get("secondarytag");
    }

    /**
     * Passing true orders by date and false by reference; either value is null if its setter was
     * never called.
     */
    public String getOrderedBy(boolean sortOrderDate) {
        return (sortOrderDate) ? getDate() : getReference();
    }


    /**
     * Case-insensitive substring match over every stored display value. For example, the search
     * "Pump" matches a body of "replace pump seal".
     */
    public boolean matchText(String search) {
        search = search.toLowerCase();
        for (String s : values.values()) {
            if (s.toLowerCase().contains(search)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first attachment with the given id changes: UploadPending becomes UploadDone,
     * DownloadPending becomes DownloadDone, and any other state is left as it is.
     */
    public void refreshMedia(UUID attID) {
        for(Attachment attachment : fetchAttachments()) {
            if(attachment.getUUID().equals(attID)) {
                if(attachment.getStatus() == Attachment.Status.UploadPending) {
                    attachment.setStatus(Attachment.Status.UploadDone);
                } else if(attachment.getStatus() == Attachment.Status.DownloadPending) {
                    attachment.setStatus(Attachment.Status.DownloadDone);
                }
                break;
            }
        }
    }

    /**
     * @return The priority image attachment or null if not exists
     */
    public Attachment getImage() {

        // Starting at 0 means an attachment whose isViewable is 0 or less never qualifies, and a
        // tie keeps the earlier attachment. For example, scores 1, 3, 3 pick the second.
        int priority = 0;
        Attachment imageAttachment = null;
        for(Attachment attachment : fetchAttachments()) {
            if (attachment.isViewable() > priority)  {
                priority = attachment.isViewable();
                imageAttachment = attachment;
            }
        }

        return imageAttachment;
    }

    public int getAttachmentNumber() {
        return fetchAttachments().size();
    }

    public boolean isUploadPending() {
        for(Attachment attachment : fetchAttachments()) {
            // Only upload attachments count, and any status other than UploadDone keeps the card
            // pending.
            if(attachment.isUpload() && attachment.getStatus() != Attachment.Status.UploadDone) {
                return true;
            }
        }
        return false;
    }

    protected String getStringValue(Document doc, String key) {

        Object value = doc.getCardValue(key);

        // A missing or non-string card value becomes "", so callers of this method never get null.
        return (value instanceof String) ? (String)value :  "";

    }


    /**
     * Synchronized so that concurrent first calls create and fill the list only once.
     */
    private synchronized List<Attachment> fetchAttachments() {
        if(attachments == null) {
                attachments = new ArrayList<>();
                AttachmentDAO.getInstance().fetchAssociated(this.id, attachments);
        }
        return attachments;
    }
}
