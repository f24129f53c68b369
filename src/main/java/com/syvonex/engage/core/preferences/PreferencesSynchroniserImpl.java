/*
 * Sends preference get and set requests over CTP. getInstance lazily creates one instance, whose
 * constructor registers NotifyChanges handlers for both service destinations. get sends an empty
 * JSON body. set reads the preferred folder and fetch folders from the store at call time and
 * sends them. Any exception from encoding or sending is posted as a CTPError on
 * NotifyChanges.CHANNEL instead of reaching the caller.
 */
package com.syvonex.engage.core.preferences;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Dispatcher;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesSynchroniserImpl implements PreferencesSynchroniser {

    private Dispatcher dispatcher;
    private CTPRequestProcessor ctpRequestProcessor;
    private PreferencesStore preferencesStore;

    // For singleton
    private static volatile PreferencesSynchroniserImpl instance = null;
    /**
     * Guards creation and clearing of instance.
     */
    private static Object mutex = new Object();

    private static final String JO_PREFERRED_FOLDER = "preferred_folder";
    private static final String JO_FETCH_FOLDERS = "fetch_folders";

    /**
     * NotifyChanges.fromCTP compares reply destinations with SERVICE_PREFERENCES_SET to tell set
     * replies from get replies.
     */
    public static final String SERVICE_PREFERENCES_GET = "preferences.effective.ie/getprefs";
    public static final String SERVICE_PREFERENCES_SET = "preferences.effective.ie/setprefs";

    private PreferencesSynchroniserImpl(CTPRequestProcessor pCTPRequestProcessor,
                                   Dispatcher pDispatcher, final PreferencesStore pPreferencesStore) {

        ctpRequestProcessor = pCTPRequestProcessor;
        preferencesStore = pPreferencesStore;
        dispatcher = pDispatcher;


        // Each handler holds null values. The objects that carry data are the ones created by
        // fromCTP.
        ctpRequestProcessor.register(SERVICE_PREFERENCES_GET, new NotifyChanges(pDispatcher, pPreferencesStore,
                null, null, null) );

        // The set service gets its own registration with the same class, and the reply's
        // destination decides what fromCTP returns.
        ctpRequestProcessor.register(SERVICE_PREFERENCES_SET, new NotifyChanges(pDispatcher, pPreferencesStore,
                null, null, null) );

    }

    /**
     * The arguments matter only on the call that creates the instance. The volatile read and the
     * recheck under mutex ensure that concurrent first calls create only one instance.
     */
    public static PreferencesSynchroniserImpl getInstance(
            CTPRequestProcessor pCTPRequestProcessor, Dispatcher pDispatcher,
            PreferencesStore pPreferencesStore) {

        PreferencesSynchroniserImpl result = instance;
        // Fast case
        if (null == result) {
            // Slow case.
            synchronized (mutex) {
                // Double lock.
                result = instance;
                if (null == result) {
                    result = new PreferencesSynchroniserImpl(
                            pCTPRequestProcessor, pDispatcher, pPreferencesStore);
                    instance = result;
                }
            }
        }

        return result;
    }

    /**
     * After this, the next getInstance builds a new instance, which registers both handlers again.
     * Nothing here removes the earlier registrations.
     */
    protected static void destroy() {
        if (null != instance) {
            synchronized (mutex) {
                instance = null;
            }
        }
    }

    @Override
    public void get() {
        try {
            ctpRequestProcessor.processRequest(encodeGetRequest());
        } catch (Exception e){
            // Failures are posted with status 500 and the exception's localized message.
            dispatcher.post(new CTPError(NotifyChanges.CHANNEL, "Error fetching preferences data, " + e.getLocalizedMessage(), 500, dispatcher));
        }
    }

    @Override
    public void set() {
        try
        {
            // Only the preferred folder and fetch folders are sent, and features are not included.
            // The values are read from the store when set runs, not when the action was created.
            ctpRequestProcessor.processRequest(encodeSetRequest(preferencesStore.getPreferredFolder(), preferencesStore.getFetchFolders()));
        }
        catch(Exception e)
        {
            // A JSONException thrown while building the body also ends up here.
            dispatcher.post(new CTPError(NotifyChanges.CHANNEL, "Error setting preferences data, " + e.getLocalizedMessage(), 500, dispatcher));
        }
    }

    private CTPPacket encodeGetRequest() {
        return CTPPacket.encodeRequest(SERVICE_PREFERENCES_GET, "{}");
    }

    private CTPPacket encodeSetRequest(UUID prefFolder, List<UUID> fetchFolders) throws JSONException {
        JSONObject o = new JSONObject();

        // A null preferred folder leaves the key out instead of sending a JSON null.
        if(prefFolder != null)
            o.put(JO_PREFERRED_FOLDER, prefFolder.toString());

        // A null or empty list also leaves its key out, so with neither value stored the body is
        // {}.
        if(fetchFolders != null && fetchFolders.size() > 0)
            o.put(JO_FETCH_FOLDERS, new JSONArray(fetchFolders));

        return CTPPacket.encodeRequest(SERVICE_PREFERENCES_SET, o.toString());
    }
}
