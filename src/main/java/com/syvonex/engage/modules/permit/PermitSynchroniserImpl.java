/*
 * Sends permit fetch and capture requests over CTP and routes their replies to shared document
 * handlers. Building the single instance registers a FetchSIAction on the fetch endpoint and a
 * CaptureSIAction on the capture endpoint. Both actions report on PERMIT_NOTIFY_CHANNEL and share
 * one JSON serde and one document store. fetch and capture then only encode a packet and hand it
 * to the request processor; the registered actions handle what comes back. A failure while
 * encoding or sending is posted as a CTPError on the same channel instead of being thrown.
 */
package com.syvonex.engage.modules.permit;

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
import com.syvonex.engage.modules.document.FetchSIAction;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Dispatcher;

import java.util.Set;

/**
 * Permits (module "ptw") are documents synchronised like incidents, through the shared document
 * fetch and capture handlers, on their own endpoints and channel.
 */
public class PermitSynchroniserImpl implements DocumentSynchroniser
{
    /**
     * Channel on which the registered actions and the error paths below report permit outcomes.
     */
    public static final String PERMIT_NOTIFY_CHANNEL = "com.syvonex.engage.PERMIT_NOTIFY_CHANNEL";
    private static final String FETCH_ENDPOINT = "permit.sync.example/fetch/v2";
    private static final String CAPTURE_ENDPOINT = "permit.sync.example/capture/v2";
    private final Dispatcher dispatcher;
    private final DocumentStore docStore;
    /**
     * Field initialisers run before the constructor body, so this serde already exists when it is
     * passed to both actions, and the same instance also encodes the outgoing requests.
     */
    private final DocumentSerde serde = new DocumentSerdeJson();
    private final CTPRequestProcessor ctpRequestProcessor;

    /**
     * Read and set only inside the synchronized getInstance.
     */
    private static PermitSynchroniserImpl instance = null;

    private PermitSynchroniserImpl(CTPRequestProcessor processor, Dispatcher dispatcher, DocumentStore docStore,
                                   PersonRepository personStore, AttachmentStore attachmentStore,
                                   AttachmentSynchroniser attachmentSynchroniser, FormSynchroniser flowSynchroniser,
                                   IFlowStore flowStore, String lang)
    {
        this.ctpRequestProcessor = processor;
        this.dispatcher = dispatcher;
        this.docStore = docStore;
        // Both handlers are registered in the constructor, so they are in place before any request
        // can be sent through this instance.
        processor.register(FETCH_ENDPOINT, PERMIT_NOTIFY_CHANNEL,
                new FetchSIAction(dispatcher, PERMIT_NOTIFY_CHANNEL, docStore, serde, personStore,
                        attachmentStore, flowSynchroniser, flowStore, lang));
        processor.register(CAPTURE_ENDPOINT, PERMIT_NOTIFY_CHANNEL,
                new CaptureSIAction(dispatcher, PERMIT_NOTIFY_CHANNEL, docStore, attachmentStore,
                        attachmentSynchroniser, serde));
    }

    /**
     * Only the first call's arguments take effect; later calls return the existing instance.
     */
    public synchronized static PermitSynchroniserImpl getInstance(CTPRequestProcessor processor, Dispatcher dispatcher,
                                                                  DocumentStore docStore, PersonRepository personStore,
                                                                  AttachmentStore attachmentStore,
                                                                  AttachmentSynchroniser attachmentSynchroniser,
                                                                  FormSynchroniser flowSynchroniser, IFlowStore flowStore,
                                                                  String lang)
    {
        // Creating the instance also registers the endpoints, so that registration happens only
        // once for the class.
        if (instance == null)
            instance = new PermitSynchroniserImpl(processor, dispatcher, docStore, personStore, attachmentStore,
                    attachmentSynchroniser, flowSynchroniser, flowStore, lang);
        return instance;
    }

    @Override
    public void fetch(Set<String> docTypes, String filter)
    {
        try
        {
            // The filter and the locally stored documents of the requested types go into the fetch
            // request together.
            CTPPacket packet = serde.encodeFetchRequest(FETCH_ENDPOINT, filter, docStore.fetch(docTypes));
            ctpRequestProcessor.processRequest(packet);
        }
        catch (Exception e)
        {
            // Any exception, including one from the store or the serde, is reported as code 500.
            // Dispatcher.Result.fromValue reads 500 as Failed because 500 has no constant of its
            // own.
            dispatcher.post(new CTPError(PERMIT_NOTIFY_CHANNEL, e.getLocalizedMessage(), 500, dispatcher));
        }
    }

    @Override
    public void capture(Document document)
    {
        try
        {
            CTPPacket packet = serde.encodeCaptureRequest(CAPTURE_ENDPOINT, document);
            // docID is a transient field of CTPPacket, so it travels with the packet object but is
            // left out of any Gson serialisation of it.
            packet.setDocID(document.getUUID().toString());
            ctpRequestProcessor.processRequest(packet);
        }
        catch (Exception e)
        {
            // Failures are reported the same way as in fetch.
            dispatcher.post(new CTPError(PERMIT_NOTIFY_CHANNEL, e.getLocalizedMessage(), 500, dispatcher));
        }
    }
}
