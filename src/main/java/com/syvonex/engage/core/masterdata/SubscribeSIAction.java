/*
 * Applies a master-data subscribe response pushed by the server. fromCTP turns an error packet, or
 * any failure while decoding or storing, into a CTPError posted on the notify channel and returns
 * a NopAction. Otherwise it decodes the JSON payload into named collections, converts each
 * collection's entries into LookupEntity rows and inserts them into the store one collection at a
 * time. It then returns a new SubscribeSIAction whose perform notifies the channel, so listeners
 * hear about the data only after it has been stored.
 */
package com.syvonex.engage.core.masterdata;

import android.content.Context;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SubscribeSIAction implements ServerInitiatedAction {
    private final Dispatcher dispatcher;
    private final String notifyChannel;
    private final LookupStore store;

    SubscribeSIAction(Dispatcher dispatcher, String notifyChannel, LookupStore store) {
        this.dispatcher = dispatcher;
        this.notifyChannel = notifyChannel;
        this.store = store;
    }

    @Override
    public Action perform(Context context) {
        dispatcher.notify(notifyChannel);
        return new NopAction();
    }

    @Override
    public Action fromCTP(CTPPacket packet) {
        try {
            if (packet.isError()) {
                dispatcher.post(new CTPError(notifyChannel, packet.decodeErrorMessage(), 500, dispatcher));
                return new NopAction();
            }

            Gson gson = new Gson();
            // Generic types are erased at runtime, so Gson needs this token to know the map values
            // must be built as Collection objects rather than generic maps.
            Type collectionType = new TypeToken<Map<String, Collection>>() {}.getType();
            Map<String, Collection> collections = gson.fromJson(packet.getPayload(), collectionType);

            for (Map.Entry<String, Collection> collectionEntry : collections.entrySet()) {
                List<LookupEntity> entities = new ArrayList<>();
                Collection collection = collectionEntry.getValue();
                for (Map.Entry<String, String> entry : collection.entries.entrySet()) {
                    // A collection may omit hints entirely; substituting an empty map makes every
                    // lookup return null, which getHintText turns into "".
                    Map<String, String> hints = collection.hints;
                    if (hints == null) hints = new HashMap<>();
                    LookupEntity entity = new LookupEntity(
                            collectionEntry.getKey(),
                            collection.lang,
                            collection.c_type,
                            normalizeID(entry.getKey()),
                            entry.getValue(),
                            getHintText(hints.get(entry.getKey()))
                    );
                    entities.add(entity);
                }
                // Inserts happen per collection, so if a later collection fails, the earlier ones
                // stay stored even though an error is reported.
                store.insertAll(entities);
            }
        } catch (Exception ex) {
            // Any exception lands here, including a null map when the payload decodes to nothing,
            // and it is reported with the same message and code 500.
            dispatcher.post(new CTPError(notifyChannel, "Failed to parse response from subscribe to master data", 500, dispatcher));
            return new NopAction();
        }

        return new SubscribeSIAction(dispatcher, notifyChannel, store);
    }

    private String getHintText(String hint) {
        if (hint == null || hint.isEmpty()) {
            return "";
        }
        return hint;
    }

    /**
     * Inserts hyphens into a bare hex ID, for example "0123456789abcdef0123456789abcdef" becomes
     * "01234567-89ab-cdef-0123-456789abcdef". An ID that is already hyphenated, or has fewer than
     * 21 hex digits in a row, does not match and is returned unchanged.
     */
    private String normalizeID(final String id) {
        final String uuid_pattern = "([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]+)";
        final String uuid_replace = "$1-$2-$3-$4-$5";

        return id.replaceFirst(uuid_pattern, uuid_replace);
    }

    /**
     * Gson fills these fields by their exact names, so c_type must match the JSON key as spelled.
     */
    private class Collection {
        String lang;
        String c_type;
        Map<String, String> entries;
        Map<String, String> hints;
    }
}
