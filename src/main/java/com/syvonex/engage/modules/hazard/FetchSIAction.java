/*
 * Applies the server's reply to a hazard fetch, a JSON array of hazard objects, to local storage.
 * An error reply posts a CTPError with code 500. Each element with an id is either deleted
 * locally, when it is flagged deleted and known, or merged by mergeToHazard into the stored hazard
 * or a new one, which is saved when the incoming revision is newer; its reporter is then
 * registered with the person store. If any merged hazard carries a tag the TagProvider does not
 * know, RequestSyncAll is notified once after the loop. perform notifies the channel and posts an
 * AttachmentSync.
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
import com.syvonex.engage.model.Constants;
import com.syvonex.engage.model.EventStore;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;
import com.syvonex.engage.utils.DateTimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSIAction implements ServerInitiatedAction {
    
    private Dispatcher dispatcher;
    private HazardStore hazardStore;
    private String notifyChannel;
    private TagProvider tagProvider;
    private PersonStore personStore;
    private EventStore eventStore;
    private AttachmentStore attachmentStore;
    private AttachmentSynchroniser attachmentSynchroniser;

    protected static final String JO_ID = "id";
    private static final String JO_REFERENCE = "reference";
    protected static final String JO_REVISION = "revision";
    private static final String JO_CLASSIFICATION = "classification";
    private static final String JO_CATEGORY = "category";
    private static final String JO_FOLDER = "folder";
    private static final String JO_DESCRIPTION = "description";
    private static final String JO_LOCATION = "location";
    private static final String JO_LABEL = "label";
    private static final String JO_LONGITUDE = "longitude";
    private static final String JO_LATITUDE = "latitude";
    private static final String JO_REPORTINGPATH = "reportingpath";
    private static final String JO_MODULE = "module";
    private static final String JO_TAGS = "tags";
    private static final String JO_TYPE = "type";
    private static final String JO_EVENTS = "events";
    private static final String JO_CREATED = "created";
    private static final String JO_DATETIME = "datetime";
    private static final String JO_USER = "user";
    private static final String JO_CLOSED = "closed";
    private static final String JO_ATTACHMENTS = "attachments";
    private static final String JO_DELETED = "deleted";
    private static final String JO_MIME = "mime";

    public FetchSIAction(Dispatcher dispatcher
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
                dispatcher.post(new CTPError(notifyChannel
                        , response.decodeErrorMessage()
                        , 500
                        , dispatcher));
                return new NopAction();
            }

            JSONArray jsonArray = new JSONArray(response.getPayload());
            int payloadLength = jsonArray.length();
            // An empty array changes nothing and still returns a new instance for the next reply.
            if (payloadLength == 0) {
                return new FetchSIAction(dispatcher, notifyChannel, hazardStore, tagProvider, personStore, eventStore, attachmentStore, attachmentSynchroniser);
            }

            boolean refreshUI = false;
            for (int i = 0; i < payloadLength; i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                // An absent or null deleted flag counts as not deleted.
                boolean isDeletedHazard = !jo.isNull(JO_DELETED) && jo.getBoolean(JO_DELETED);
                String idString = ((jo.isNull(JO_ID)) ? null : jo.getString(JO_ID));
                // Entries with a missing, null or empty id are skipped.
                if (idString == null || idString.isEmpty()) {
                    continue;
                }

                Hazard hazard = hazardStore.fetchOne(UUID.fromString(idString));
                // A deleted entry for a hazard that is not stored locally is ignored.
                if (isDeletedHazard && (hazard != null)) {
                    hazard.deleteLocal();
                } else if (!isDeletedHazard) {
                    if (hazard == null) {
                        // A hazard unknown locally starts as a new Hazard and is filled in by the
                        // merge.
                        hazard = new Hazard();
                    }

                    // Merge runs for every hazard in the packet; refreshUI stays true once any of
                    // them references an unknown tag.
                    if (mergeToHazard(hazard, jo) || refreshUI) {
                        refreshUI = true;
                    }
                    // The reporter is registered even when the merge skipped the entry, for
                    // example because its revision is not newer.
                    personStore.AddUnknownUser(hazard.getReportedByUserId());
                }
            }

            // One notification per packet, however many hazards had unknown tags.
            if (refreshUI) {
                dispatcher.notify("RequestSyncAll");
            }
        } catch (JSONException e) {
            Log.e("Hazard decoding", "exception : " + e.getMessage());
            dispatcher.post(new CTPError(notifyChannel
                    , "Internal error."
                    , 500
                    , dispatcher));
            return new NopAction();
        }
        return new FetchSIAction(dispatcher, notifyChannel, hazardStore, tagProvider, personStore, eventStore, attachmentStore, attachmentSynchroniser);
    }

    // returns true when the hazard references tags that are not known locally
    boolean mergeToHazard(Hazard hazard, JSONObject jo) throws JSONException  {

        // isHazardIDChanged is passed to saveMerged, and isMetadataMoved, set by the tag loop,
        // becomes the result.
        boolean isHazardIDChanged = false;
        boolean isMetadataMoved = false;

        try {
            // A missing revision counts as 1. Example: a stored hazard at revision 4 merges an
            // entry at revision 5 but skips one at revision 4 or one with no revision.
            long revision = jo.optLong(JO_REVISION, 1);

            if (jo.isNull(JO_ID)) {
                return false;
            }

            if (revision <= hazard.getRevision()) {
                return false;
            }

            // ignore remote versions if there are local actions pending
            if (!hazard.isQStatusNone()) {
                return false;
            }


            UUID newId = UUID.fromString(jo.getString(JO_ID));
            isHazardIDChanged = !hazard.getUUID().equals(newId);

            // The id and revision are set on the object before the other fields are read. If a
            // later field fails to parse, the method returns from the catch below without calling
            // saveMerged, so these changes are not saved.
            hazard.setUUID(newId);
            hazard.setRevision(revision);

            if (!jo.isNull(JO_REFERENCE)) {
                hazard.setReference(jo.getString(JO_REFERENCE));
            }

            if (!jo.isNull(JO_DESCRIPTION)) {
                hazard.setDescription(jo.getString(JO_DESCRIPTION));
            }

            // An empty folder string leaves the current folder in place.
            if (!jo.isNull(JO_FOLDER) && jo.getString(JO_FOLDER).length() > 0) {
                hazard.setFolder(UUID.fromString(jo.getString(JO_FOLDER)));
            }

            // Each location field is set only when present, so missing fields keep their current
            // values.
            if (!jo.isNull(JO_LOCATION)) {
                JSONObject jsonLocation = jo.getJSONObject(JO_LOCATION);
                if (!jsonLocation.isNull(JO_LABEL)) {
                    hazard.setLocationLabel(jsonLocation.getString(JO_LABEL));
                }
                if (!jsonLocation.isNull(JO_LONGITUDE)) {
                    hazard.setLongitude(jsonLocation.getDouble(JO_LONGITUDE));
                }
                if (!jsonLocation.isNull(JO_LATITUDE)) {
                    hazard.setLatitude(jsonLocation.getDouble(JO_LATITUDE));
                }
            }

            // When tags are present, module, category and reporting group are first reset to
            // DEFAULT_UUID and the classifications are replaced, so a type missing from the tags
            // ends at the default. When tags are absent, all four keep their values.
            if (!jo.isNull(JO_TAGS)) {
                JSONArray tags = jo.getJSONArray(JO_TAGS);                               
                hazard.setModuleId(Constants.DEFAULT_UUID);
                hazard.setCategoryId(Constants.DEFAULT_UUID);
                hazard.setReportingGroupId(Constants.DEFAULT_UUID);
                ArrayList<String> classIds = new ArrayList<String>();

                for(int i = 0; i<tags.length();i++)
                {
                    JSONObject tag = tags.getJSONObject(i);
                    String type = tag.getString(JO_TYPE);
                    UUID tagID = UUID.fromString(tag.getString(JO_ID));

                    // Once one unknown tag is found, the flag stays true and the TagProvider is
                    // not asked about the remaining tags.
                    if (!isMetadataMoved) {
                        isMetadataMoved = !tagProvider.IsKnownTag(tagID); // persisted tags, ignore others
                    }

                    if (isMetadataMoved) {
                        isMetadataMoved = true;
                    }
                    // Types are compared in lower case, so "Category" matches "category"; any
                    // other type takes part only in the unknown-tag check.
                    if (type.toLowerCase().equals(JO_MODULE)) {
                        hazard.setModuleId(tagID);
                    }
                    else if (type.toLowerCase().equals(JO_CLASSIFICATION)) {
                        classIds.add(tag.getString(JO_ID));
                    }
                    else if (type.toLowerCase().equals(JO_CATEGORY)) {
                        hazard.setCategoryId(tagID);
                    }
                    else if (type.toLowerCase().equals(JO_REPORTINGPATH)) {
                        hazard.setReportingGroupId(tagID);
                    }
                }
                // Set even when no classification tag was found, which leaves an empty list.
                hazard.setClassificationId(classIds);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            return isMetadataMoved;
        }
        try {
            // has and isNull differ here: a key holding null replaces the attachments with an
            // empty list, while an absent key leaves them unchanged.
            if (jo.has(JO_ATTACHMENTS)) {
                List<Attachment> newAttachments = new ArrayList<Attachment>();
                if (!jo.isNull(JO_ATTACHMENTS)) {
                    JSONArray attachments = jo.getJSONArray(JO_ATTACHMENTS);
                    for (int i = 0; i < attachments.length(); i++) {
                        JSONObject attachment = attachments.getJSONObject(i);
                        UUID attachmentId = UUID.fromString(attachment.getString(JO_ID));
                        String mime = attachment.getString(JO_MIME);

                        // Attachments already on the hazard are reused with their current status,
                        // and only new IDs are created as ReadyForDownload.
                        Attachment newAttachment = hazard.getAttachment(attachmentId);
                        if (newAttachment == null) {
                            // hazard.getUUID() already returns the incoming id, since setUUID ran
                            // above.
                            newAttachment = new Attachment(attachmentId, hazard.getUUID(), mime, 0, Attachment.Status.ReadyForDownload);
                        }
                        newAttachments.add(newAttachment);
                    }
                }
                hazard.setImageAttachments(newAttachments);
            }

            // Only created and closed events are merged, matched in lower case. Every event's
            // datetime and user are parsed before its type is checked, so they must parse even for
            // types that are then ignored.
            if (!jo.isNull(JO_EVENTS)) {
                JSONArray eventsMeta = jo.getJSONArray(JO_EVENTS);
                for (int i = 0; i < eventsMeta.length(); i++) {
                    JSONObject event = eventsMeta.getJSONObject(i);
                    String eventType = event.getString(JO_TYPE);

                    Date when = DateTimeHelper.getDateFromUtcFormat(event.getString(JO_DATETIME));
                    UUID who = UUID.fromString(event.getString(JO_USER));

    		        if (eventType.toLowerCase().equals(JO_CREATED)) {
                        // Only the created merge is given the event store.
                        hazard.mergeCreatedEvent(eventStore, who, when);
                    } else if (eventType.toLowerCase().equals(JO_CLOSED)) {
                        hazard.mergeClosedEvent(who, when);
                    }
                }
            }

            // Saving happens only after tags, attachments and events are all applied, and it is
            // told whether the id changed.
            hazard.saveMerged(hazardStore, isHazardIDChanged);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return isMetadataMoved;
    }
}
