/*
 * Handles the server's reply to a forms fetch: fromCTP decodes a JSON array of flows, turns each
 * flow's base64 content into XML, inflates and stores it, and groups the valid UUID lookup ids of
 * each flow by the flow's language. After the loop, one master-data subscription is posted for
 * each language that has at least one id. Success returns a fresh instance whose perform only
 * notifies the channel, so the same class acts first as parser and then as notifier.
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

public class FetchSIAction implements ServerInitiatedAction {

    private Dispatcher dispatcher;
    private String notifyChannel;
    private IFlowStore flowStore;

    FetchSIAction(Dispatcher dispatcher, String notifyChannel, IFlowStore flowStore) {
        this.dispatcher = dispatcher;
        this.notifyChannel = notifyChannel;
        this.flowStore = flowStore;
    }

    @Override
    public Action fromCTP(CTPPacket packet) {
        try {
            Map <String, Set<String>> langMap = new HashMap();
            Gson gson = new Gson();
            // Gson returns null for a null payload, and the loop below then throws
            // NullPointerException, which the outer catch reports.
            Flow[] flows = gson.fromJson(packet.getPayload(), Flow[].class);

            for (Flow f : flows) {
                // Each flow gets its own try, so a bad flow is dropped without losing the others;
                // Base64.decode throws IllegalArgumentException on bad input, which lands in this
                // catch.
                try {
                    // The content field arrives as a base64 encoded string
                    // Decode
                    byte [] bytes = f.content.getBytes(StandardCharsets.UTF_8);
                    byte [] decoded = Base64.decode(bytes, Base64.DEFAULT);
                    String xml = new String(decoded);
                    // Inflate the flow from the decoded xml
                    f.inflateFromWire(xml);
                    // Storing comes before lookup collection, so if collecting a flow's lookups
                    // throws, the flow stays stored but adds no ids.
                    flowStore.store(f);
                    buildRequiredCollections(f, langMap);
                }
                catch (XmlPullParserException | IOException | NullPointerException | IllegalArgumentException e) {
                    // A flow that cannot be parsed is skipped and not saved
                }
            }

            // Runs only after the loop, so ids from all flows are merged first; two flows in the
            // same language naming the same id yield one subscription that contains it once.
            fetchLookups(langMap);

        } catch (JsonSyntaxException | NullPointerException jsonException) {
            // A malformed or empty reply, or an error reply, is reported on the channel.
            dispatcher.post(new CTPError(notifyChannel, "Error decoding the forms response", 500, dispatcher));
            // No notifier follows a failure; the posted error takes its place on the channel.
            return new NopAction();
        }

        // Follow-up action notifies the channel
        return new FetchSIAction(dispatcher, notifyChannel, flowStore);
    }

    @Override
    public Action perform(Context androidContext) {
        dispatcher.notify(notifyChannel);
        return new NopAction();
    }

    /**
     * Creates the language's set even when no id qualifies, and fetchLookups skips empty sets. A
     * null language is a valid HashMap key and forms its own group.
     */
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
     * Null and malformed strings such as "abc" return false, so they never reach a subscription.
     */
    private boolean isValidUUID(String str) {
        try {
            UUID.fromString(str);
            return true;
        } catch (NullPointerException | IllegalArgumentException ex) {
            return false;
        }
    }
}
