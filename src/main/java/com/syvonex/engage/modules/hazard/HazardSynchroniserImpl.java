/*
 * Builds and sends hazard synchronisation requests over CTP, and wires up the handlers that
 * process the server's replies. One shared instance is created lazily by getInstance, whose
 * constructor registers a fetch action and a capture action with the request processor under the
 * same endpoint strings used to encode the outgoing packets. fetch sends the UUID and revision of
 * each local hazard plus a filter. capture serialises a whole hazard into JSON (location, tags,
 * image attachments and events) keyed by the JO_ constants declared below. Encoding or sending
 * failures are not thrown to callers; they are posted on the dispatcher as a CTPError on
 * NOTIFY_CHANNEL.
 */
package com.syvonex.engage.modules.hazard;

import android.util.Log;

import com.syvonex.engage.core.attachments.AttachmentSynchroniser;
import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.core.person.PersonStore;
import com.syvonex.engage.model.Attachment;
import com.syvonex.engage.model.AttachmentStore;
import com.syvonex.engage.model.Constants;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.Event;
import com.syvonex.engage.model.EventStore;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.utils.DateTimeHelper;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hazard-specific  implementation of a synchronisation client.
 * @see Hazard
 */
public class HazardSynchroniserImpl implements HazardSynchroniser
{
    /**
     * Channel passed to both registered actions and used for every error this class posts, so
     * listeners for hazard sync results watch this one name.
     */
    public final static String NOTIFY_CHANNEL = "com.syvonex.engage.HAZARD_SYNC_SERVICE";
    /**
     * Used both when registering the reply handler and when encoding the request, so the two
     * endpoint uses must stay identical or replies will not reach the handler.
     */
    public final static String FETCH_ENDPOINT = "hazard.sync.example/fetch";
    public final static String CAPTURE_ENDPOINT = "hazard.sync.example/capture";

    /**
     * Set once in the constructor; every request built here goes out through this processor.
     */
    private CTPRequestProcessor ctpRequestProcessor;
    private Dispatcher dispatcher;

    /**
     * Must stay volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object rather than a partly initialised one.
     */
    private static volatile HazardSynchroniserImpl instance = null;
    private static Object mutex = new Object();

    private HazardSynchroniserImpl(CTPRequestProcessor processor, Dispatcher dispatcher,
                                   HazardStore hazardStore, EventStore eventStore,
                                   PersonStore personStore, AttachmentStore attachmentStore,
                                   AttachmentSynchroniser attachmentSynchroniser)
    {
        // Store the CTP processor to execute the CTP/SI responses.
        ctpRequestProcessor = processor;
        // Kept so that fetch and capture can post CTPError objects when a request cannot be built
        // or sent.
        this.dispatcher = dispatcher;

        // Register ourselves to receive messages relevant to hazard syncing.
        ctpRequestProcessor.register(FETCH_ENDPOINT,
                new FetchSIAction(dispatcher, NOTIFY_CHANNEL, hazardStore,
                        DataProvider.GetMetadata(), personStore, eventStore, attachmentStore,
                        attachmentSynchroniser));

        // Both registrations receive their own action object but share the same stores and notify
        // channel.
        ctpRequestProcessor.register(CAPTURE_ENDPOINT,
                new CaptureSIAction(dispatcher, NOTIFY_CHANNEL, hazardStore,
                        DataProvider.GetMetadata(), personStore, eventStore, attachmentStore,
                        attachmentSynchroniser));
    }

    /**
     * Only the first successful call uses its arguments; later calls return the existing instance
     * and ignore whatever processor or stores they pass, until destroy clears it.
     */
    public static HazardSynchroniserImpl getInstance(CTPRequestProcessor processor,
                                                     Dispatcher dispatcher,
                                                     HazardStore hazardStore, EventStore eventStore,
                                                     PersonStore personStore,
                                                     AttachmentStore attachmentStore,
                                                     AttachmentSynchroniser attachmentSync)
    {
        // Reading the volatile field once into a local keeps the common path to a single volatile
        // read once the instance exists.
        HazardSynchroniserImpl result = instance;
        if (result == null)
        {
            synchronized (mutex)
            {
                result = instance;
                // Checked again under the lock because another thread may have created the
                // instance between the first check and acquiring the mutex; building twice would
                // register the endpoints twice.
                if (result == null)
                {
                    instance = result = new HazardSynchroniserImpl(processor, dispatcher,
                            hazardStore, eventStore, personStore, attachmentStore, attachmentSync);
                }
            }
        }
        return result;
    }

    /**
     * Fetch any new Hazards from the server in relation to the hazards defined by the passed list of local Hazards.
     * @param fetch Fetch info providing the filter for the request
     * @param localHazards List of locally stored hazards
     */
    public void fetch(FetchAction.FetchInfo fetch, List<Hazard> localHazards)
    {
        try
        {
            CTPPacket packet = encodeFetchRequest(fetch.getFilter(), localHazards);
            // Encoding happens before this call, so a JSONException from a malformed hazard stops
            // the request before anything is sent.
            ctpRequestProcessor.processRequest(packet);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("ENGAGE", "Fetching hazards err " + e.getLocalizedMessage());
            // Any exception, including a runtime one from the store data, ends up here and reaches
            // listeners as a CTPError on NOTIFY_CHANNEL with code 500.
            dispatcher.post(new CTPError(NOTIFY_CHANNEL, e.getLocalizedMessage(), 500, dispatcher));
        }
    }

    /**
     * Sends a request to the server to capture the hazard details
     * @param hazard Hazard to capture on server
     */
    public void capture(Hazard hazard)
    {
        try
        {
            CTPPacket packet = encodeCaptureRequest(hazard);
            // The document ID is set after encoding and equals the same UUID written into the
            // payload's id field.
            packet.setDocID(hazard.getUUID().toString());
            ctpRequestProcessor.processRequest(packet);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("ENGAGE", "Capturing hazard" + hazard.getUUID() + e.getLocalizedMessage());
            // Capture failures are reported on the same channel and with the same code as fetch
            // failures, so listeners cannot tell them apart by channel alone.
            dispatcher.post(new CTPError(NOTIFY_CHANNEL, e.getLocalizedMessage(), 500, dispatcher));
        }
    }

    // ES Hazard service namespace
    private final static String ES_SERVICE_HAZARD_SCHEMA_V1 = "https://trac.sync.example/schemas/hazard#v1";

    // Nested JSONOBjects constants
    private static final String JO_ID = "id";
    private static final String JO_MIME = "mime";
    private static final String JO_SIZE = "size";

    /**
     * After this the next getInstance call builds a fresh instance, which registers its actions
     * again with whatever processor that call supplies.
     */
    protected static void destroy()
    {
        if (instance != null)
        {
            synchronized ( mutex )
            {
                instance = null;
            }
        }
    }

    /**
     * Sends the server the version each local hazard is at, so the reply can be compared against
     * it.
     */
    private CTPPacket encodeFetchRequest(String filter, List<Hazard> localHazards) throws JSONException
    {
        JSONObject payload = new JSONObject();

        JSONArray localIds = new JSONArray();

        for (Hazard hazard : localHazards)
        {
            // Each entry is the UUID and revision joined by a colon; a hazard with UUID u at
            // revision 3 contributes the string "u:3".
            localIds.put(hazard.getUUID() + ":" + hazard.getRevision());
        }

        payload.put(JO_LOCAL, localIds);
        payload.put(JO_FILTER, filter);
        // An empty localHazards list still produces a request with an empty local array and the
        // filter.
        return CTPPacket.encodeRequest(FETCH_ENDPOINT, payload.toString());
    }

    private CTPPacket encodeCaptureRequest(Hazard hazard) throws JSONException
    {
        JSONObject payload = new JSONObject();
        payload.put(JO_ID, hazard.getUUID().toString());
        payload.put(JO_REVISION, hazard.getRevision());
        payload.put(JO_NAMESPACE, ES_SERVICE_HAZARD_SCHEMA_V1);
        payload.put(JO_DELETED, hazard.isDeleted());
        payload.put(JO_DESCRIPTION, hazard.getDescription());
        // Calls toString on the folder directly, so a hazard without a folder throws here and the
        // capture is reported as an error instead of being sent.
        payload.put(JO_FOLDER, hazard.getFolder().toString());

        encodeLocation(payload, hazard.getLatitude(), hazard.getLongitude(), hazard.getLocationLabel());

        // Tags
        JSONArray tags = new JSONArray();
        encodeTag(tags, JO_MODULE, hazard.getModuleId());
        encodeTag(tags, JO_CATEGORY, hazard.getCategoryId());
        // Classification can hold several IDs, so it is expanded into one tag object per ID rather
        // than a single tag.
        encodeMultiTag(tags, JO_CLASSIFICATION, hazard.getClassificationId());
        encodeTag(tags, JO_REPORTINGPATH, hazard.getReportingGroupId());
        payload.put(JO_TAGS, tags);

        // Attachments and events are added only when present; their keys are absent from the
        // payload otherwise.
        encodeAttachments(payload, hazard.getImageAttachments());
        encodeEvents(payload, hazard.getEvents());
        return CTPPacket.encodeRequest(CAPTURE_ENDPOINT, payload.toString());
    }

    /**
     * Appends an object holding the ID and tag type, unless the value equals
     * Constants.DEFAULT_UUID, which marks an unset tag and adds nothing.
     */
    protected static void encodeTag(JSONArray ja_parent, String type, UUID value) throws JSONException
    {
        if (!Constants.DEFAULT_UUID.equals(value))
        {
            JSONObject tagElement = new JSONObject();
            tagElement.put(JO_ID, value.toString());
            tagElement.put(JO_TYPE, type);
            ja_parent.put(tagElement);
        }
    }

    /**
     * Unlike encodeTag, the strings are copied as given with no check against a default value; an
     * empty list adds nothing.
     */
    protected static void encodeMultiTag(JSONArray ja_parent, String type, List<String> value) throws JSONException
    {
        if(value.size() > 0) {
            for(String uuid_str: value) {
                JSONObject tagElement = new JSONObject();
                tagElement.put(JO_ID, uuid_str);
                tagElement.put(JO_TYPE, type);
                ja_parent.put(tagElement);
            }
        }
    }

    /**
     * The location object is always written, carrying whatever label and coordinates the hazard
     * holds.
     */
    protected static void encodeLocation(JSONObject jo_parent, Double latitude, Double longitude, String label) throws JSONException
    {
        JSONObject locationElement = new JSONObject();
        locationElement.put(JO_LABEL, label);
        locationElement.put(JO_LATITUDE, latitude);
        locationElement.put(JO_LONGITUDE, longitude);
        jo_parent.put(JO_LOCATION, locationElement);
    }

    /**
     * Each attachment becomes an object with its UUID, MIME type and file size; a null or empty
     * list leaves the key out entirely.
     */
    private static void encodeAttachments(JSONObject jo_parent, List<Attachment> list) throws JSONException
    {
        if ( list != null && list.size() > 0)
        {
            JSONArray attachments = new JSONArray();

            for (Attachment attachment : list)
            {
                JSONObject jo = new JSONObject();
                jo.put(JO_ID, attachment.getUUID().toString());
                jo.put(JO_MIME, attachment.getMimeType());
                jo.put(JO_SIZE, attachment.getFileSize());
                attachments.put(jo);
            }
            jo_parent.put(JO_ATTACHMENTS, attachments);
        }
    }

    /**
     * Each event is written with its UUID, type, executing user and execution time, the time
     * formatted as UTC by DateTimeHelper; a null or empty list leaves the key out.
     */
    private static void encodeEvents(JSONObject jo_parent, List<Event> list) throws JSONException
    {
        if ( list != null && list.size() > 0)
        {
            JSONArray events = new JSONArray();

            for (Event event : list)
            {
                JSONObject jo = new JSONObject();
                jo.put(JO_ID, event.getUUID().toString());
                jo.put(JO_TYPE, event.getType().toString());
                jo.put(JO_USER, event.getExecutedBy().toString());
                jo.put(JO_DATETIME, DateTimeHelper.getUtcFormatFromDate(event.getExecutedOn()));
                events.put(jo);
            }
            jo_parent.put(JO_EVENTS, events);
        }
    }

    private static final String JO_FOLDER = "folder";
    private static final String JO_MODULE = "module";
    private static final String JO_CATEGORY = "category";
    private static final String JO_CLASSIFICATION = "classification";
    private static final String JO_REPORTINGPATH = "reportingpath";

    private static final String JO_REVISION = "revision";
    private static final String JO_FILTER = "filter";
    private static final String JO_LOCAL = "local";
    private static final String JO_NAMESPACE = "namespace";
    private static final String JO_DELETED = "deleted";
    private static final String JO_TAGS = "tags";
    private static final String JO_EVENTS = "events";
    private static final String JO_TYPE = "type";
    private static final String JO_DESCRIPTION = "description";
    private static final String JO_ATTACHMENTS = "attachments";

    private static final String JO_USER = "user";
    private static final String JO_DATETIME = "datetime";

    private static final String JO_LOCATION = "location";
    private static final String JO_LABEL = "label";
    private static final String JO_LATITUDE = "latitude";
    private static final String JO_LONGITUDE = "longitude";

}
