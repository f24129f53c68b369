/*
 * Decodes preference replies from the server and applies them to PreferencesStore. The registered
 * instances hold only null values and serve as handlers. Their fromCTP turns an error packet into
 * a CTPError, a reply to the set service into NotifySetDone, and any other payload into a new
 * NotifyChanges. That new instance carries the preferred folder, fetch folders and features.
 * perform writes each non-null value into the store, then notifies CHANNEL.
 */
package com.syvonex.engage.core.preferences;

import android.content.Context;
import android.util.Log;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyChanges implements ServerInitiatedAction {


    private static final String JO_PREFERRED_FOLDER = "preferred_folder";
    private static final String JO_FETCH_FOLDERS = "fetch_folders";
    private static final String JO_FEATURES = "features";
    /**
     * PreferencesSynchroniserImpl reuses this channel for its request errors, and NotifySetDone
     * declares the same value.
     */
    public static final String CHANNEL = "com.syvonex.engage.PREFERENCES_SERVICE";

    private Dispatcher dispatcher;
    private PreferencesStore preferencesStore;
    /**
     * A null field leaves the matching stored value unchanged. From a parsed reply only the
     * preferred folder can be null, because the lists are always passed even when empty.
     */
    private UUID preferedFolder;
    private List<UUID> fetchFolders;
    private List<String> features;


    public NotifyChanges(Dispatcher pDispatcher, PreferencesStore pPreferencesStore,
                         UUID pPreferedFolder, List<UUID> pFetchFolders,
                         List<String> pFeatures){
        dispatcher = pDispatcher;
        preferencesStore = pPreferencesStore;
        preferedFolder = pPreferedFolder;
        fetchFolders = pFetchFolders;
        features = pFeatures;
    }

    @Override
    public Action perform(Context context) {
        // All store writes finish before the single notification, so listeners see every update
        // together.
        if(preferedFolder != null)
            preferencesStore.setPreferredFolder(preferedFolder);

        if(fetchFolders != null)
            preferencesStore.setFetchFolders(fetchFolders);

        if(features != null)
            preferencesStore.setFeatures(features);

        dispatcher.notify(CHANNEL);
        return new NopAction();
    }

    @Override
    public Action fromCTP(CTPPacket pkt) {
        Log.d("Preferences received", Integer.toString(pkt.getPayload().length()));
        try {
            // Error replies post a CTPError with status 500, whatever the server's message was.
            if (pkt.isError()) {
                String errorMessage = pkt.decodeErrorMessage();
                dispatcher.post(new CTPError(CHANNEL, errorMessage, 500, dispatcher));
                return new NopAction();
            }

            // Handle the special setpref response
            if (pkt.getTo().equals(PreferencesSynchroniserImpl.SERVICE_PREFERENCES_SET)) {
                // The get and set services share one handler class, so the destination is what
                // separates them. Set replies are not parsed.
                return new NotifySetDone(dispatcher, preferencesStore);
            }

            JSONObject o = new JSONObject(pkt.getPayload());

            UUID prefFold = null;
            List<UUID> fetchFolders = new ArrayList<UUID>();
            List<String> features = new ArrayList<String>();

            // A preferred folder is accepted only if it has 36 characters, the length of a UUID
            // string. Any other length leaves prefFold null instead of raising an error.
            if(!o.isNull(JO_PREFERRED_FOLDER)) {
                String tmp = o.getString(JO_PREFERRED_FOLDER);
                if(tmp != null && tmp.length() == 36)
                    prefFold = UUID.fromString(tmp);
            }

            // Fetch folders are read whether or not a preferred folder is present.
            if(!o.isNull(JO_FETCH_FOLDERS)) {
                // If the value is not an array, getJSONArray throws JSONException, and the whole
                // reply is dropped through the handler below.
                JSONArray fetchArray = o.getJSONArray(JO_FETCH_FOLDERS);
                for(int i =0; i < fetchArray.length() ; i++)
                {
                    String tmp = fetchArray.getString(i);
                    // Entries that are not 36 characters long are skipped, and the rest keep their
                    // array order. For example, [A, ""] yields [A].
                    if(tmp != null && tmp.length() == 36)
                        fetchFolders.add(UUID.fromString(tmp));
                }
            }

            if(!o.isNull(JO_FEATURES)) {
                JSONArray fetchArray = o.getJSONArray(JO_FEATURES);
                for(int i = 0; i < fetchArray.length(); i++) {
                    String tmp = fetchArray.getString(i);
                    // Empty feature names are skipped, and duplicates are kept as received.
                    if(tmp != null && tmp.length() > 0)
                        features.add(tmp);
                }
            }

            // For a payload with none of the three keys, this still returns an action that sets
            // both lists to empty.
            return new NotifyChanges(dispatcher, preferencesStore, prefFold, fetchFolders, features);

        } catch (JSONException e) {
            Log.e("preferences decoding", "exception : " + e.getMessage());
            // A JSON failure is reported as a generic internal error, and only the log keeps the
            // parser's message.
            dispatcher.post(new CTPError(CHANNEL, "Internal error.", 500, dispatcher));
            return new NopAction();
        }
    }
}
