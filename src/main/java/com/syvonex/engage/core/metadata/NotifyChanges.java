/*
 * Handles metadata fetch responses by storing the metadata they carry and then signalling
 * listeners. fromCTP treats an error packet reading up to date as nothing to do. Other errors and
 * JSON failures are posted as CTPError on CHANNEL. Otherwise it parses tag values and modules from
 * the payload into the shared Metadata and stores each one. On success it returns a fresh
 * NotifyChanges whose perform notifies CHANNEL; every other path returns a NopAction.
 */
package com.syvonex.engage.core.metadata;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyChanges implements ServerInitiatedAction {

    public static final String CHANNEL = "com.syvonex.engage.METADATA_SYNC_SERVICE";

    protected static final String JO_REVISION   = "revision";
    protected static final String JO_ID         = "id";
    protected static final String JO_MODULES    = "modules";


    private Dispatcher dispatcher;
    private MetadataStore metadataStore;

    public NotifyChanges(Dispatcher dispatcher, MetadataStore metadataStore) {
        this.dispatcher = dispatcher;
        this.metadataStore = metadataStore;
    }

    /**
     * Takes the SHA-256 of the text's bytes in the platform default charset and Base64-encodes it
     * without line breaks; returns an empty string if the digest algorithm is unavailable.
     */
    public static String fingerprint(String text) {
        String hash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(text.getBytes());
            byte[] data = digest.digest();
            hash =  Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }


    @Override
    public Action perform(Context context) {
        // Signals subscribers of CHANNEL that metadata was stored.
        dispatcher.notify(CHANNEL);
        return new NopAction();
    }

    @Override
    public Action fromCTP(CTPPacket packet) {
        Log.d("Metadata received",Integer.toString(packet.getPayload().length()));
        Metadata metadata = DataProvider.GetMetadata();
        try {
            if (packet.isError()) {
                String message = packet.decodeErrorMessage()
                        ;
                // Case-insensitive match: a server reply of up to date is not an error and changes
                // nothing.
                if (message.compareToIgnoreCase("up to date") == 0)
                    return new NopAction();

                dispatcher.post(new CTPError(CHANNEL ,message,
                        500, dispatcher));
                return new NopAction();

            }

            JSONObject metaData = new JSONObject(packet.getPayload());

            TagValueList tagValueList = new TagValueList();
            // Tag values are read from the top-level payload and kept only if lang and revision
            // are both present.
            if (tagValueList.parseJSONO(metaData)) {
                metadata.SetTagValues(tagValueList);
                metadata.StoreTagValues();
            }

            if (metaData.has(JO_MODULES) && !metaData.isNull(JO_MODULES)) {

                JSONArray arrModules = metaData.getJSONArray(JO_MODULES);

                // set metadata fingerprint before any changes
                String toFingerPrint = arrModules.toString();
                // Computed from the array text as received, before any module is parsed or stored,
                // so it reflects what the server sent even if some modules are rejected.
                metadata.SetLastMetaFP(fingerprint(toFingerPrint));

                for (int i = 0; i < arrModules.length(); i++) {
                    Module module = new Module();
                    // Modules missing id, revision or folders are skipped; the others are set and
                    // stored one by one under their ID.
                    if (module.parseJSONO(arrModules.getJSONObject(i))) {
                        metadata.SetModule(module);
                        metadata.StoreModule(module.getID());
                    }
                }
            }

        } catch (JSONException e) {
            Log.e("Metadata decoding","exception : " + e.getMessage());
            dispatcher.post(new CTPError(CHANNEL, "Internal error.",
                    500, dispatcher));

            return new NopAction();
        }

        return new NotifyChanges(dispatcher, metadataStore);
    }
}
