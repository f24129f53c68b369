/*
 * Turns person searches and JID or UUID fetches into CTP request packets and hands them to a
 * CTPRequestProcessor. It is a singleton whose constructor registers response handlers for the
 * search endpoint and the v2 person endpoint, both on one notify channel. Those handlers,
 * SearchSIAction and FetchSIAction, are given the repository, so replies flow back into the local
 * store and not through any return value here. JID fetches use the v2 person path, while UUID
 * fetches use the v1 path.
 */
package com.syvonex.engage.core.usersearch;

import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Dispatcher;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PersonSynchroniserImpl implements PersonSynchroniser {

    private static final String NOTIFY_CHANNEL = "com.syvonex.engage.user_search";
    public static final String METADATA_PERSON_ENDPOINT_V1 = "metadata.effective.ie/person";
    public static final String METADATA_PERSON_ENDPOINT_V2 = "metadata.effective.ie/person/v2";
    private static final String SEARCH_ENDPOINT = "users.effective.ie/search";

    private static PersonSynchroniserImpl instance;
    private final CTPRequestProcessor requestProcessor;

    /**
     * Registration happens once, since getInstance builds only one instance.
     */
    private PersonSynchroniserImpl(CTPRequestProcessor requestProcessor, Dispatcher sidDispatcher, PersonRepositoryImpl repository) {
        this.requestProcessor = requestProcessor;
        this.requestProcessor.register(SEARCH_ENDPOINT, NOTIFY_CHANNEL,new SearchSIAction(sidDispatcher,NOTIFY_CHANNEL,repository));
        this.requestProcessor.register(METADATA_PERSON_ENDPOINT_V2, NOTIFY_CHANNEL,new FetchSIAction(sidDispatcher,NOTIFY_CHANNEL,repository));
    }

    /**
     * After the first call the arguments are ignored, so a different processor or repository
     * passed later has no effect.
     */
    public static synchronized PersonSynchroniserImpl getInstance(CTPRequestProcessor requestProcessor, Dispatcher sidDispatcher, PersonRepositoryImpl repository) {

        if (null == instance) {
            instance = new PersonSynchroniserImpl(requestProcessor,sidDispatcher,repository);
        }

        return instance;
    }

    @Override
    public void search(SearchFilter filter) {

        JsonObject payload = new JsonObject();
        // Each non-empty term gets a trailing "*"; for example, the name "ann" is sent as "ann*".
        // Empty terms are sent as "". A null term throws NullPointerException on isEmpty.
        payload.addProperty("Name", filter.name.isEmpty()?"":filter.name+"*");
        payload.addProperty("Department", filter.department.isEmpty()?"":filter.department+"*");
        payload.addProperty("Site", filter.site.isEmpty()?"":filter.site+"*");

        CTPPacket request = CTPPacket.encodeRequest(SEARCH_ENDPOINT,payload.toString());

        requestProcessor.processRequest(request);

    }

    @Override public void fetchByJID(Set<String> handles) {
        List<CTPPacket> pkts = new ArrayList<>();

        Iterator<String> iter = handles.iterator();
        while(iter.hasNext()) {
            String jid = iter.next();
            // Builds one packet per JID, addressed as the v2 endpoint plus "/" plus the JID, with
            // an empty JSON object as payload. An empty set still passes an empty list to the
            // processor.
            pkts.add(CTPPacket.encodeRequest(METADATA_PERSON_ENDPOINT_V2 + "/"+jid,"{}"));
        }

        requestProcessor.processRequestList(pkts);
    }

    @Override public void fetchByUUID(Set<String> uuids) {

        List<CTPPacket> pkts = new ArrayList<>();

        Iterator<String> iter = uuids.iterator();
        while(iter.hasNext()) {
            String uuid = iter.next();
            // Same shape as fetchByJID, but on the v1 endpoint.
            pkts.add(CTPPacket.encodeRequest(METADATA_PERSON_ENDPOINT_V1 + "/"+uuid,"{}"));
        }

        requestProcessor.processRequestList(pkts);

    }

}
