/*
 * Builds and sends metadata fetch requests through the CTP request processor, from a single shared
 * instance. Creating that instance registers a NotifyChanges handler with the processor under the
 * same service name the requests are encoded with, passing it the dispatcher and metadata store.
 * fetch encodes the requested module IDs, language and revision as JSON and hands the packet to
 * the processor. Non-automatic fetches past revision 0 also carry the store's last metadata
 * fingerprint. Any failure is posted to the dispatcher as a CTPError on the NotifyChanges channel
 * instead of being thrown.
 */
package com.syvonex.engage.core.metadata;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Dispatcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataSynchroniserImpl implements MetadataSynchroniser  {

    private static final String JO_FINGERPRINT      = "fingerprint";
    private static final String JO_MODULES          = "modules";
    protected static final String JO_ID             = "id";
    private static final String JO_REVISION         = "revision";
    private static final String JO_LANG             = "lang";
    public static final String SERVICE_METADATA_FETCH = "metadata.effective.ie/getmetadata";

    private MetadataStore metadataStore;
    private Dispatcher dispatcher;
    private CTPRequestProcessor ctpRequestProcessor;
    /**
     * Written only inside the mutex block; volatile so a thread taking the unlocked fast path in
     * getInstance sees a fully built instance.
     */
    private static volatile MetadataSynchroniserImpl instance =null;
    private static Object mutex= new Object();



    private MetadataSynchroniserImpl(CTPRequestProcessor ctpRequestProcessor,Dispatcher dispatcher, MetadataStore metadataStore) {

        this.ctpRequestProcessor = ctpRequestProcessor;
        this.metadataStore = metadataStore;
        this.dispatcher = dispatcher;
        // Runs only once, because getInstance builds at most one instance.
        ctpRequestProcessor.register(SERVICE_METADATA_FETCH, new NotifyChanges(dispatcher,metadataStore));

    }


    /**
     * Double-checked locking: only the first call that builds the instance uses its arguments;
     * later calls return the existing instance and ignore theirs.
     */
    public static MetadataSynchroniserImpl getInstance(CTPRequestProcessor ctpRequestProcessor, Dispatcher dispatcher, MetadataStore metadataStore) {
        MetadataSynchroniserImpl result = instance;

        if (result == null) {
            synchronized (mutex) {
                result = instance;
                if (result == null) {
                    instance = result = new MetadataSynchroniserImpl(ctpRequestProcessor, dispatcher,metadataStore);
                }
            }
        }
        return result;
    }

    @Override
    public void fetch(MetadataFetch.FetchInfo fetchInfo ) {
        try {
            CTPPacket packet = encodeFetchRequest(fetchInfo);
            ctpRequestProcessor.processRequest(packet);
        }
        catch(Exception e) {
            // Catches encoding and sending failures alike and reports them with code 500 rather
            // than throwing to the caller.
            dispatcher.post(new CTPError(
                    NotifyChanges.CHANNEL, "Error fetching metadata, " + e.getLocalizedMessage(), 500, dispatcher));
        }
    }



    private CTPPacket encodeFetchRequest(MetadataFetch.FetchInfo fetchInfo) throws JSONException {

        JSONObject request = new JSONObject();

        JSONArray modules = new JSONArray();
        for (int moduleID : fetchInfo.getModules())
        {
            JSONObject module = new JSONObject();
            module.put(JO_ID, moduleID);
            module.put(JO_REVISION, fetchInfo.getRevision());
            modules.put(module);
        }

        request.put(JO_MODULES, modules);
        request.put(JO_LANG, fetchInfo.getLang());
        request.put(JO_REVISION, fetchInfo.getRevision());
        // Example: a manual fetch at revision 5 sends the fingerprint; an auto-sync fetch, or any
        // fetch at revision 0, does not.
        if (!fetchInfo.isAutoSync() && fetchInfo.getRevision() > 0) {
            request.put(JO_FINGERPRINT, metadataStore.GetLastMetaFP());
        }

        return CTPPacket.encodeRequest(SERVICE_METADATA_FETCH, request.toString());
    }

}
