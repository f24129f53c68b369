/*
 * Handles the server's reply to a single-flow request. fromCTP reads one JSON object, builds a
 * Flow from either its base64 content or its ty_content, inflates and stores it, and then posts
 * master-data subscriptions for the valid UUID lookups the flow names. Any failure along the way
 * posts a CTPError and ends with a no-op. Success returns a new instance whose perform notifies
 * the channel.
 */
package com.syvonex.engage.core.forms;

import android.content.Context;
import android.util.Base64;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.core.forms.elements.Flow;
import com.syvonex.engage.core.masterdata.MasterDataSynchroniserImpl;
import com.syvonex.engage.core.masterdata.SubscribeAction;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

public class GetSIAction implements ServerInitiatedAction {
    private Dispatcher dispatcher;
    private String notifyChannel;
    private IFlowStore flowStore;

    GetSIAction(Dispatcher dispatcher, String notifyChannel, IFlowStore flowStore) {
        this.dispatcher = dispatcher;
        this.notifyChannel = notifyChannel;
        this.flowStore = flowStore;
    }

    @Override
    public Action fromCTP(CTPPacket packet) {
        try {
            Map <String, Set<String>> langMap = new HashMap();
            Gson gson = new Gson();
            // Gson returns null for a null payload, so the field access below throws
            // NullPointerException, which the catch reports.
            InnerFlow wireFlow = gson.fromJson(packet.getPayload(), InnerFlow.class);
            Flow flow;

            // content is base64 encoded, ty_content is used as is
            if (wireFlow.content != null) {
                byte[] bytes = wireFlow.content.getBytes(StandardCharsets.UTF_8);
                byte[] decoded = Base64.decode(bytes, Base64.DEFAULT);
                String xml = new String(decoded);
                flow = new Flow(wireFlow.id, xml, wireFlow.current);
            } else {
                flow = new Flow(wireFlow.id, wireFlow.ty_content, wireFlow.current);
            }

            // inflateFromWire receives the flow's own content field, as set by the constructor.
            flow.inflateFromWire(flow.content);
            // Unlike the bulk fetch, a failure here drops the whole reply, and a flow is stored
            // only after it has inflated without error.
            flowStore.store(flow);
            buildRequiredCollections(flow, langMap);

            // Only one flow is involved, so at most one subscription is posted, and none when the
            // flow names no valid UUID.
            fetchLookups(langMap);

        } catch (JsonSyntaxException | XmlPullParserException | IOException | NullPointerException | IllegalArgumentException e) {
            // A malformed flow, or an error reply, is reported on the channel.
            dispatcher.post(new CTPError(notifyChannel, "Error decoding the flow response", 500, dispatcher));
            return new NopAction();
        }

        // Follow-up action notifies the channel
        return new GetSIAction(dispatcher, notifyChannel, flowStore);
    }

    @Override
    public Action perform(Context androidContext) {
        dispatcher.notify(notifyChannel);
        return new NopAction();
    }

    private void buildRequiredCollections( Flow flow, Map<String, Set<String>> langMap ) {
        Set<String> langSet = langMap.get(flow.language);
        if (langSet == null) {
            langSet = new HashSet<String>();
            langMap.put(flow.language, langSet);
        }
        for (String coll: flow.getLookups()) {
            if(isValidUUID(coll))
                langSet.add(coll);
        }
    }

    private void fetchLookups(Map<String, Set<String>> langMap) {
        // Group by language
        for (Map.Entry<String, Set<String>> entry: langMap.entrySet() ) {
            String lang = entry.getKey();
            Set<String> ids = entry.getValue();
            if (ids.size() > 0) {
                SubscribeAction subscribeAction = new SubscribeAction(MasterDataSynchroniserImpl.getInstance(),
                        ids,
                        lang);
                dispatcher.post(subscribeAction);
            }
        }
    }

    /**
     * Returns false for null as well as for malformed strings, since UUID.fromString throws
     * NullPointerException or IllegalArgumentException for them.
     */
    private boolean isValidUUID(String str) {
        try {
            UUID.fromString(str);
            return true;
        } catch (NullPointerException | IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Wire shape of the reply, filled by Gson from the keys id, content, ty_content and current;
     * an absent current stays false.
     */
    public class InnerFlow {
        public String id;
        public String content;
        public String ty_content;
        public boolean current;
    }
}
