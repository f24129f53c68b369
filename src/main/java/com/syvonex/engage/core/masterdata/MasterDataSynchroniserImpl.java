/*
 * Process-wide master-data subscriber that sends the wanted collection ids and language as JSON to
 * the subscribe endpoint through the CTP request processor. Creating the single instance registers
 * a SubscribeSIAction for that endpoint and notify channel, together with the given lookup store.
 * Send failures are posted as CTPError on the same channel.
 */
package com.syvonex.engage.core.masterdata;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Dispatcher;
import com.google.gson.Gson;

import java.util.Set;

public class MasterDataSynchroniserImpl implements MasterDataSynchroniser {

    public static final String NOTIFY_CHANNEL = "com.syvonex.engage.LOOKUP_NOTIFY_CHANNEL";
    private static MasterDataSynchroniserImpl instance = null;

    private static final String SUBSCRIBE_ENDPOINT = "metadata.engage.example/subscribe";

    private CTPRequestProcessor requestProcessor;
    private Dispatcher dispatcher;

    private MasterDataSynchroniserImpl(CTPRequestProcessor requestProcessor, Dispatcher dispatcher, LookupStore lookupStore){

        this.requestProcessor = requestProcessor;
        this.dispatcher = dispatcher;

        // Runs once, in the constructor, so repeated getInstance calls do not register the handler
        // again.
        requestProcessor.register(SUBSCRIBE_ENDPOINT, NOTIFY_CHANNEL, new SubscribeSIAction(dispatcher, NOTIFY_CHANNEL, lookupStore));
    }

    /**
     * Synchronised lazy creation; the arguments are ignored after the first call.
     */
    public static synchronized MasterDataSynchroniserImpl getInstance(CTPRequestProcessor requestProcessor,
                                                                      Dispatcher dispatcher,
                                                                      LookupStore lookupStore) {
        if(instance == null){
            instance = new MasterDataSynchroniserImpl(requestProcessor,dispatcher, lookupStore);
        }
        return instance;
    }

    /**
     * Throws IllegalStateException until the three-argument overload has created the instance.
     */
    public static synchronized MasterDataSynchroniserImpl getInstance() {
        if(instance == null){
            throw new IllegalStateException("MasterDataSynchroniserImpl must be initialized before using getInstance()");
        }
        return instance;
    }

    @Override
    public void subscribe(Set<String> collectionIds, String lang) {
        try {
            // Gson uses the payload's field names as JSON keys, so ids a and b in "en" are sent as
            // {"md_set":["a","b"],"lang":"en"}; Gson leaves out a null lang by default.
            CTPPacket ctpPacket = CTPPacket.encodeRequest(SUBSCRIBE_ENDPOINT, new Gson().toJson(new SubscribePayload(collectionIds, lang), SubscribePayload.class));
            requestProcessor.processRequest(ctpPacket);
        } catch (Exception e) {
            String msg = "Error subscribing to master data, " + e.getLocalizedMessage();
            dispatcher.post(new CTPError(NOTIFY_CHANNEL, msg, 500, dispatcher));
        }
    }

    /**
     * Only ever serialised; renaming its fields changes the JSON keys sent to the server.
     */
    private class SubscribePayload {
        Set<String> md_set;
        String lang;
        SubscribePayload(Set<String> md_set, String lang){
            this.md_set = md_set;
            this.lang = lang;
        }
    }
}
