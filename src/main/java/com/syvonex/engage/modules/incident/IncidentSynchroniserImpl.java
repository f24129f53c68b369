/*
 * Sends incident fetch and capture requests over CTP, serialised by a JSON document serde. The
 * single instance is created by the full getInstance overload, whose constructor registers an
 * incident FetchSIAction and a CaptureSIAction under the two endpoints and
 * INCIDENT_NOTIFY_CHANNEL, both sharing one serde. The no-argument getInstance throws until that
 * has happened. fetch reads local documents of the requested types and sends them with the filter;
 * capture sends one document. Any exception while building or sending is posted as a CTPError on
 * the notify channel.
 */
package com.syvonex.engage.modules.incident;

import com.syvonex.engage.core.attachments.AttachmentSynchroniser;
import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.core.forms.FormSynchroniser;
import com.syvonex.engage.core.forms.IFlowStore;
import com.syvonex.engage.core.usersearch.PersonRepository;
import com.syvonex.engage.model.AttachmentStore;
import com.syvonex.engage.model.Document;
import com.syvonex.engage.model.DocumentStore;
import com.syvonex.engage.modules.document.CaptureSIAction;
import com.syvonex.engage.modules.document.DocumentSerde;
import com.syvonex.engage.modules.document.DocumentSerdeJson;
import com.syvonex.engage.modules.document.DocumentSynchroniser;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Dispatcher;

import java.util.List;
import java.util.Set;

public class IncidentSynchroniserImpl implements DocumentSynchroniser
{
    public static final String INCIDENT_NOTIFY_CHANNEL = "com.syvonex.engage.INCIDENT_SYNC_SERVICE";
    /**
     * The same endpoint strings are used to register the reply handlers and to encode outgoing
     * packets, so they must stay matched.
     */
    private static final String FETCH_ENDPOINT = "incident.sync.example/fetch/v2";
    private static final String CAPTURE_ENDPOINT = "incident.sync.example/capture/v2";
    private final Dispatcher dispatcher;
    private final DocumentStore docStore;
    /**
     * One serde instance is shared by this class and both registered actions, so requests and
     * replies use the same JSON format.
     */
    private final DocumentSerde serde;

    private final CTPRequestProcessor ctpRequestProcessor;

    /**
     * Guarded by the class lock, since both getInstance overloads are static synchronized.
     */
    private static IncidentSynchroniserImpl instance = null;

    private IncidentSynchroniserImpl
    (CTPRequestProcessor processor,
     Dispatcher dispatcher,
     DocumentStore docStore,
     PersonRepository personStore,
     AttachmentStore attachmentStore,
     AttachmentSynchroniser attachmentSynchroniser,
     FormSynchroniser flowSynchroniser,
     IFlowStore flowStore,
     String lang)
    {
        this.ctpRequestProcessor = processor;
        this.dispatcher = dispatcher;
        this.docStore = docStore;
        this.serde = new DocumentSerdeJson();

        // lang is passed only to the fetch action, which uses it to check and request flows.
        this.ctpRequestProcessor.register(FETCH_ENDPOINT,
                INCIDENT_NOTIFY_CHANNEL,
                new FetchSIAction(dispatcher, INCIDENT_NOTIFY_CHANNEL, docStore, serde, personStore,
                        attachmentStore, flowSynchroniser, flowStore, lang));
        this.ctpRequestProcessor.register(CAPTURE_ENDPOINT,
                INCIDENT_NOTIFY_CHANNEL,
                new CaptureSIAction(dispatcher, INCIDENT_NOTIFY_CHANNEL, docStore, attachmentStore,
                        attachmentSynchroniser, serde));
    }

    /**
     * Only the first call uses its arguments; later calls return the existing instance unchanged.
     */
    public synchronized static IncidentSynchroniserImpl getInstance(CTPRequestProcessor processor,
     Dispatcher dispatcher,
     DocumentStore docStore,
     PersonRepository personStore,
     AttachmentStore attachmentStore,
     AttachmentSynchroniser attachmentSynchroniser,
     FormSynchroniser flowSynchroniser,
     IFlowStore flowStore,
     String lang)
    {
        if (instance == null)
            instance = new IncidentSynchroniserImpl(processor, dispatcher, docStore,
                    personStore, attachmentStore, attachmentSynchroniser, flowSynchroniser, flowStore, lang);
        return instance;
    }

    /**
     * Throws IllegalStateException until the full overload has run once, so that must happen
     * during startup before other code uses this one.
     */
    public synchronized static IncidentSynchroniserImpl getInstance()
    {
        if (instance == null)
            throw new IllegalStateException("IncidentSynchroniserImpl " +
                    "must be fully initialized before using getInstance()");
        return instance;
    }

    /**
     * Fetch any new documents from the server in relation to the locally stored
     * documents of the given types.
     *
     * @param docTypes types of documents to fetch
     * @param filter filter passed to the server
     */
    @Override
    public void fetch(Set<String> docTypes, String filter)
    {
        try
        {
            // Only local documents of the requested types are sent, so the server compares against
            // that subset.
            List<Document> localDocuments = docStore.fetch(docTypes);
            CTPPacket packet = serde.encodeFetchRequest(FETCH_ENDPOINT, filter, localDocuments);
            ctpRequestProcessor.processRequest(packet);
        }
        catch (Exception e)
        {
            // The exception's localized message is forwarded as the error text, with code 500.
            dispatcher.post(new CTPError(INCIDENT_NOTIFY_CHANNEL, e.getLocalizedMessage(), 500, dispatcher));
        }
    }

    /**
     * Send a capture request to the server to capture the document details.
     *
     * @param document the Document to capture
     */
    @Override
    public void capture(Document document)
    {
        try
        {
            CTPPacket packet = serde.encodeCaptureRequest(CAPTURE_ENDPOINT, document);
            // The packet's document ID is the document's UUID, set after the serde has encoded it.
            packet.setDocID(document.getUUID().toString());
            ctpRequestProcessor.processRequest(packet);
        }
        catch (Exception e)
        {
            // Capture errors use the same channel and code as fetch errors.
            dispatcher.post(new CTPError(INCIDENT_NOTIFY_CHANNEL, e.getLocalizedMessage(), 500,dispatcher));
        }
    }
}
