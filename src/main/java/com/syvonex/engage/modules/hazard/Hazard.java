/*
 * Holds one hazard report as a locally stored record together with its sync-queue state. status
 * tracks the hazard's lifecycle (new, active, closed, deleted). q_action records which change
 * still has to reach the server, and q_status records how far that submission has got. insert,
 * update, close and delete raise revision, set q_action and mark the queue pending before writing
 * through a HazardStore or HazardDAO. setSyncWaiting, setSyncError and setSyncCompleted then move
 * q_status on as submission proceeds, and the name getters resolve stored ids through DataProvider
 * metadata.
 */
package com.syvonex.engage.modules.hazard;

import android.text.TextUtils;

import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.model.Constants;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.Event;
import com.syvonex.engage.model.EventDAO;
import com.syvonex.engage.model.EventStore;
import com.syvonex.engage.model.EventType;
import com.syvonex.engage.model.ExpirationTime;
import com.syvonex.engage.platform.HazardDAO;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Hazard {
    private UUID uuid;
    private long revision;
    private int status;
    private String reference;
    private UUID moduleId;
    private UUID categoryId;
    private List<String> classificationId;
    private UUID reportingGroupId;
    private String description;
    private UUID folder;
    private UUID reportedByUserId;
    private Date reportedDateTime;
    private Double latitude;
    private Double longitude;
    private String location_label;
    private List<Attachment> attachments;
    private List<Event> events;

    /**
     * Error code stored by setSyncError, such as SYNC_ERR_UNAUTHORIZED; it only changes while a
     * submission is pending or waiting for a response.
     */
    private int sync_error = 0;

    /**
     * Codes passed to setSyncError and read back through getSyncError.
     */
    public static final int SYNC_ERR_UNAUTHORIZED       = 2;
    public static final int SYNC_ERR_VERSION_CONFLICT   = 3;

    //* NEW - Hazard has been created locally and is yet to be sent to the API server.
    //* ACTIVE - Hazard was either created locally and was successfully sent to the API server or it was fetched from the API server.
    //* CLOSED - Hazard has been closed at either the API server or locally.
    //* DELETED - Hazard has been deleted at either the API server or locally.

    public static final int STATUS_NEW      = 0;
    public static final int STATUS_ACTIVE   = 1;
    public static final int STATUS_CLOSED   = 2;
    public static final int STATUS_DELETED  = 3;

    /**
     * Which server operation the queued change stands for; Q_ACTION_NONE means nothing is queued,
     * and setSyncCompleted maps the action to the final status.
     */
    private static final int Q_ACTION_NONE    = 0;
    private static final int Q_ACTION_INSERT  = 1;
    private static final int Q_ACTION_UPDATE  = 2;
    private static final int Q_ACTION_CLOSE   = 3;
    private static final int Q_ACTION_DELETE  = 4;

    private int q_action;

    /**
     * The queue moves from NONE to PENDING (insert, update, close, delete, setSyncPending), then
     * to WAITING_FOR_RESPONSE (setSyncWaiting), then back to NONE on completion or to
     * ERROR_OCCURRED on failure.
     */
    private static final int Q_STATUS_NONE                = 0;
    private static final int Q_STATUS_PENDING             = 1;
    private static final int Q_STATUS_WAITING_FOR_RESPONSE= 2;
    private static final int Q_STATUS_ERROR_OCCURRED      = 3;

    private int q_status;

    /**
     * Deadline for a waiting submission; it is transient, so Gson leaves it out of toString and
     * therefore out of equals.
     */
    private transient ExpirationTime sync_waiting_timeout;

    /**
     * A fresh hazard gets a random id and revision 0, which isChanged treats as never saved; it
     * compares such a hazard against another default instance.
     */
    public Hazard() {
        this.uuid = UUID.randomUUID();
        this.revision = 0;
        this.status = STATUS_NEW;
        this.reference = "Pending";
        this.moduleId = Constants.DEFAULT_UUID;
        this.classificationId = new ArrayList();
        this.categoryId = Constants.DEFAULT_UUID;
        this.reportingGroupId = Constants.DEFAULT_UUID;
        this.description = "";
        this.folder = Constants.DEFAULT_UUID;
        this.reportedByUserId = Constants.DEFAULT_UUID;
        // Provisional only, because insert overwrites it with the time of the first save.
        this.reportedDateTime = Calendar.getInstance().getTime();
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.location_label = "";
        this.q_action = Q_ACTION_NONE;
        this.q_status = Q_STATUS_NONE;
        this.attachments = new ArrayList();
        this.events = new ArrayList();
        this.sync_waiting_timeout = ExpirationTime.fromCurrentTime();
    }

    /**
     * The copy is shallow: the lists, the Date and the ExpirationTime are shared with h, so adding
     * an attachment through either object changes both.
     */
    public Hazard(Hazard h) {
        this.uuid = h.uuid;
        this.revision = h.revision;
        this.status = h.status;
        this.reference = h.reference;
        this.moduleId = h.moduleId;
        this.classificationId = h.classificationId;
        this.categoryId = h.categoryId;
        this.reportingGroupId = h.reportingGroupId;
        this.description = h.description;
        this.folder = h.folder;
        this.reportedByUserId = h.reportedByUserId;
        this.reportedDateTime = h.reportedDateTime;
        this.latitude = h.latitude;
        this.longitude = h.longitude;
        this.location_label = h.location_label;
        this.attachments = h.attachments;
        this.events = h.events;
        this.q_action = h.q_action;
        this.q_status = h.q_status;
        this.sync_waiting_timeout = h.getExpirationTime();
        this.sync_error = h.sync_error;
    }

    /**
     * Rebuilds a stored hazard from its column values; UUID.fromString throws
     * IllegalArgumentException on any malformed id string, and the long timeout is wrapped back
     * into an ExpirationTime.
     */
    public Hazard (String uuid, long revision, String moduleId, String categoryId, List<String> classificationId,
                   String reportingGroupId, String description, int status, String reportedByUserId,
                   Date reportedDateTime, Double latitude, Double longitude, String locationLabel,
                   int queueAction, int queueStatus, String reference, List<Attachment> attachments,
                   List<Event> events, String folderId, long sync_waiting_timeout, int sync_error) {
        this.uuid = UUID.fromString(uuid);
        this.revision = revision;
        this.status = status;
        this.reference = reference;
        this.moduleId = UUID.fromString(moduleId);
        this.classificationId = classificationId;
        this.categoryId = UUID.fromString(categoryId);
        this.reportingGroupId = UUID.fromString(reportingGroupId);
        this.description = description;
        this.folder = UUID.fromString(folderId);
        this.reportedByUserId = UUID.fromString(reportedByUserId);
        this.reportedDateTime = reportedDateTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.location_label = locationLabel;
        this.attachments = attachments;
        this.events = events;
        this.q_action = queueAction;
        this.q_status = queueStatus;
        this.sync_waiting_timeout = new ExpirationTime(sync_waiting_timeout);
        this.sync_error = sync_error;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public UUID getModuleId() {
        return this.moduleId;
    }

    public void setModuleId(UUID moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleName() {
        return DataProvider.GetMetadata().GetTagValue(this.moduleId);
    }

    public UUID getCategoryId() {
        return this.categoryId;
    }

    public void setCategoryId(UUID categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return DataProvider.GetMetadata().GetTagValue(this.categoryId);
    }

    public List<String> getClassificationId() { return classificationId; }

    public void setClassificationId(List<String> classificationId) {
        this.classificationId = classificationId;
    }

    /**
     * Looks up each classification id and joins the names with ", "; an id that fails to parse or
     * resolve is printed and skipped, so ["<valid id>", "bad"] yields one name, and an empty list
     * yields "".
     */
    public String getClassificationName() {
        List<String> classifications = new ArrayList<>();

        for (String item : classificationId) {
            try {
                classifications.add(DataProvider.GetMetadata().GetTagValue(UUID.fromString(item)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return TextUtils.join(", ", classifications);
    }

    public UUID getReportingGroupId() {
        return this.reportingGroupId;
    }

    public void setReportingGroupId(UUID reportingGroupId) {
        this.reportingGroupId = reportingGroupId;
    }

    public String getReportingGroupName() {
        return DataProvider.GetMetadata().GetTagValue(this.reportingGroupId);
    }

    public String getTagName(UUID id) {
        return DataProvider.GetMetadata().GetTagValue(id);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UUID getFolder() {
        return this.folder;
    }

    public void setFolder(UUID folder) {
        this.folder = folder;
    }

    public String getFolderName() {
        return DataProvider.GetMetadata().GetFolderName(1, this.folder);
    }

    public UUID getReportedByUserId() {
        return reportedByUserId;
    }

    public void setReportedByUserId(UUID reportedByUserId) {
        this.reportedByUserId = reportedByUserId;
    }

    public Date getReportedDate() {
        return reportedDateTime;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getLocationLabel() {
        return this.location_label;
    }

    public void setLocationLabel(String label) {
        this.location_label = label;
    }

    public ExpirationTime getExpirationTime() {
        return this.sync_waiting_timeout;
    }

    public int getQueueAction() {
        return this.q_action;
    }

    public int getQueueStatus() {
        return this.q_status;
    }

    public int getStatus() {
        return status;
    }

    public List<Attachment> getImageAttachments() {
        return this.attachments;
    }

    public void setImageAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * Linear search by attachment id; returns null when no attachment matches.
     */
    public Attachment getAttachment(UUID attachmentId) {
        for (Attachment a : attachments)
            if (a.getUUID().equals(attachmentId))
                return a;

        return null;
    }

    public List<Event> getEvents() {
        return this.events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    /**
     * Applies a created event: the hazard becomes ACTIVE unless it is already CLOSED, so a close
     * merged earlier is not undone; reporter and time are taken from the event before it is
     * recorded in the given store.
     */
    public void mergeCreatedEvent(EventStore eventStore, UUID user, Date dateTimeStamp) {
        if (this.status != Hazard.STATUS_CLOSED) {
            this.status = Hazard.STATUS_ACTIVE;
        }

        this.reportedByUserId = user;
        this.reportedDateTime = dateTimeStamp;

        Event.mergeEvent(eventStore, EventType.created, this.uuid, user, dateTimeStamp);
    }

    /**
     * Always marks the hazard CLOSED and records the event through the EventDAO singleton rather
     * than a caller-supplied store.
     */
    public void mergeClosedEvent(UUID user, Date dateTimeStamp) {
        this.status = Hazard.STATUS_CLOSED;

        Event.mergeEvent(EventDAO.getInstance(), EventType.closed, this.uuid, user, dateTimeStamp);
    }
    /**
     * Compares by size and membership only, so order is ignored, and because duplicates are not
     * counted [a, a, b] and [a, b, b] compare equal.
     */
    private boolean arrayListsEqual (List<String> arrayList1, List<String> arrayList2){
        if(arrayList1.size() != arrayList2.size())
            return false;

        for(int i = 0; i<arrayList1.size(); i++){
            if(!arrayList2.contains(arrayList1.get(i)))
                return false;
        }
        return true;
    }
    /**
     * A revision of 0 means the hazard was never inserted, so it is compared against a fresh
     * default hazard and any field the user has filled in counts as a change; otherwise the stored
     * copy is fetched. Returns false when no stored copy exists. Only module, category,
     * classifications, reporting group, description, location label and coordinates are compared;
     * folder, attachments and status are not.
     */
    public boolean isChanged() {
        Hazard dbCopy;

        if(this.revision == 0)
            dbCopy = new Hazard();
        else
            dbCopy = HazardDAO.getInstance().fetchOne(this.uuid);

        if (dbCopy == null) {
            return false;
        } else {
            if (!this.moduleId.equals(dbCopy.moduleId) ||
                    !this.categoryId.equals(dbCopy.categoryId) ||
                    !arrayListsEqual(this.classificationId, dbCopy.classificationId) ||
                    !this.reportingGroupId.equals(dbCopy.reportingGroupId) ||
                    !this.description.equals(dbCopy.description) ||
                    !this.location_label.equals(dbCopy.location_label) ||
                    !this.latitude.equals(dbCopy.latitude) ||
                    !this.longitude.equals(dbCopy.longitude)) {
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * True unless the store reports -1.
     */
    public boolean updateSyncStatus(HazardStore store) {

        return store.updateSyncStatus(this) != -1;
    }

    /**
     * Counts a hazard as closed as soon as a close is queued, before the server has confirmed it.
     */
    public boolean isClosed() {
        return status == Hazard.STATUS_CLOSED || q_action == Q_ACTION_CLOSE;
    }

    public boolean isDeleted() {
        return status == Hazard.STATUS_DELETED || q_action == Q_ACTION_DELETE;
    }

    public boolean inSyncInsert() {
        return q_action == Q_ACTION_INSERT;
    }

    public boolean inSyncUpdate() {
        return q_action == Q_ACTION_UPDATE;
    }

    public boolean inSyncClose() {
        return q_action == Q_ACTION_CLOSE;
    }

    public boolean inSyncDelete() {
        return q_action == Q_ACTION_DELETE;
    }

    public boolean inSyncPending() {
        return q_status == Q_STATUS_PENDING;
    }

    public boolean isQStatusNone() {
        return q_status == Q_STATUS_NONE;
    }

    public boolean inSyncWaitingForResponse() {
        return q_status == Q_STATUS_WAITING_FOR_RESPONSE;
    }

    public boolean inSyncError() {
        return q_status == Q_STATUS_ERROR_OCCURRED;
    }

    /**
     * Only moves out of PENDING, so a repeated call does not restart the timeout that
     * hasSyncWaitingTimeoutExpired checks.
     */
    public void setSyncWaiting() {
        if (q_status == Q_STATUS_PENDING) {
            q_status = Q_STATUS_WAITING_FOR_RESPONSE;
            sync_waiting_timeout = ExpirationTime.fromCurrentTime();
        }
    }

    public void setSyncPending() {
        q_status = Q_STATUS_PENDING;
    }

    /**
     * Ignored unless a submission is pending or waiting, so an idle hazard keeps its previous
     * sync_error.
     */
    public void setSyncError(int sync_error) {
        if (q_status == Q_STATUS_PENDING || q_status == Q_STATUS_WAITING_FOR_RESPONSE) {
            q_status = Q_STATUS_ERROR_OCCURRED;
            this.sync_error = sync_error;
        }
    }

    public int getSyncError(){
        return this.sync_error;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Turns the queued action into the final status and clears the queue; only a delete touches
     * the store (removing the record), so for other actions the caller must persist the cleared
     * state.
     */
    public void setSyncCompleted(HazardStore store) {
        switch (q_action) {
            case Q_ACTION_INSERT:
            case Q_ACTION_UPDATE:
                status = STATUS_ACTIVE;
                break;
            case Q_ACTION_CLOSE:
                status = STATUS_CLOSED;
                break;
            case Q_ACTION_DELETE:
                status = STATUS_DELETED;
                store.delete(this);
                break;
        }

        q_status = Q_STATUS_NONE;
        q_action = Q_ACTION_NONE;
    }

    /**
     * Lets HazardSync requeue a submission whose response never arrived before the deadline.
     */
    public boolean hasSyncWaitingTimeoutExpired() {
        return inSyncWaitingForResponse() &&
                sync_waiting_timeout != null &&
                sync_waiting_timeout.hasExpired();
    }

    public boolean needsSubmision() {
        return inSyncPending();
    }

    /**
     * Only a NEW hazard is saved; for any other status nothing is written and false is returned.
     * revision becomes 1, the hazard is queued as an insert, and its report time is reset to now.
     * The created event is added only if the store write did not return -1, and status stays NEW
     * until setSyncCompleted.
     */
    public boolean insert(HazardStore store) {
        boolean saved = false;
        if (status == Hazard.STATUS_NEW) {
            revision = 1;
            q_action = Q_ACTION_INSERT;
            q_status = Q_STATUS_PENDING;
            reportedDateTime = Calendar.getInstance().getTime();
            saved = store.replace(this, true) != -1;
            if (saved)
                Event.addCreatedEvent(this.uuid, this.reportedByUserId, this.reportedDateTime);
        }

        return saved;
    }

    /**
     * The revision is raised and an update queued only when the hazard is ACTIVE and idle, but the
     * fields are written in every case; a NEW hazard still awaiting its insert is saved without a
     * new queue entry. Success here means replace returned exactly 1, not merely something other
     * than -1.
     */
    public boolean update() {
        if (status == Hazard.STATUS_ACTIVE && q_status == Q_STATUS_NONE) {

            revision++;
            q_action = Q_ACTION_UPDATE;
            q_status = Q_STATUS_PENDING;
        }

        return HazardDAO.getInstance().replace(this, false) == 1;
    }

    /**
     * Refused while any sync is in progress or the hazard is not ACTIVE; the closed event is
     * stamped with the current time and added only after a successful write.
     */
    public boolean close(UUID byUserId) {
        boolean closed = false;
        if (status == Hazard.STATUS_ACTIVE && q_status == Q_STATUS_NONE) {

            revision++;
            q_action = Q_ACTION_CLOSE;
            q_status = Q_STATUS_PENDING;
            closed = HazardDAO.getInstance().replace(this, false) != -1;
            if (closed)
                Event.addClosedEvent(this.uuid, byUserId, Calendar.getInstance().getTime());
        }

        return closed;
    }

    /**
     * Allowed for ACTIVE or CLOSED hazards with an idle queue; the record stays stored until
     * setSyncCompleted removes it after the server confirms.
     */
    public boolean delete() {
        boolean deleted = false;
        if ( (status == Hazard.STATUS_ACTIVE || status == Hazard.STATUS_CLOSED) &&
                q_status == Q_STATUS_NONE) {
            revision++;
            q_action = Q_ACTION_DELETE;
            q_status = Q_STATUS_PENDING;
            deleted = HazardDAO.getInstance().replace(this, false) != -1;
        }

        return deleted;
    }

    /**
     * Removes the record through the DAO directly, with no revision change and no queued server
     * delete.
     */
    public void deleteLocal() {
        HazardDAO.getInstance().delete(this);
    }

    /**
     * Writes the hazard as it stands, without touching revision or queue state.
     */
    public void saveMerged(HazardStore store, boolean newHazard) {
        store.replace(this, newHazard);
    }

    /**
     * Two hazards are equal only if their full Gson JSON matches, including revision and queue
     * state, but not the transient timeout.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Hazard) {
            return obj.toString().equals(this.toString());
        }

        return false;
    }

    public String toString() {
        Gson gsonParser = new Gson();
        return gsonParser.toJson(this);
    }
}
