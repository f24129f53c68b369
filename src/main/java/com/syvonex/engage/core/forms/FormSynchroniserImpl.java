/*
 * Sends forms requests through the CTP request processor and sets up the handlers for their
 * replies. Creating the single instance registers a FetchSIAction for the fetch endpoint and a
 * GetSIAction for the get endpoint; both report on FORMS_NOTIFY_CHANNEL and store into the store
 * given at that moment. fetch asks for the current forms of the given modules and lists the
 * locally active ones, while fetchOne asks for one flow by id. Both turn any exception into a
 * CTPError posted to the dispatcher.
 */
package com.syvonex.engage.core.forms;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.core.forms.elements.Flow;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Dispatcher;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSynchroniserImpl implements FormSynchroniser {

    //Outgoing Endpoints
    private final String FORMS_FETCH_ENDPOINT = "forms.sync.example/fetch";
    private static final String FORMS_GET_V2_ENDPOINT = "forms.sync.example/get/v2";

    //Incoming Notify Channel
    public static final String FORMS_NOTIFY_CHANNEL = "com.syvonex.engage.FORMS_SYNC_SERVICE";

    private Dispatcher dispatcher;
    private CTPRequestProcessor ctpRequestProcessor;

    private static FormSynchroniserImpl instance;

    synchronized public static FormSynchroniserImpl getInstance(
            CTPRequestProcessor processor,
            Dispatcher dispatcher,
            IFlowStore store) {
        // Arguments matter only on the first call; later calls return the existing instance and
        // ignore them, so the endpoint registrations happen once.
        if (instance == null)
            instance = new FormSynchroniserImpl(processor, dispatcher, store);

        return instance;
    }

    synchronized public static FormSynchroniserImpl getInstance() {
        if (instance == null) {
            // Thrown until the three-argument form has created the instance.
            throw new IllegalStateException("FormSynchroniserImpl must be fully initialized before using getInstance()");
        }

        return instance;
    }

    private FormSynchroniserImpl(CTPRequestProcessor ctpRequestProcessor,
                                 Dispatcher dispatcher, IFlowStore store) {
        this.ctpRequestProcessor = ctpRequestProcessor;
        this.dispatcher = dispatcher;

        FetchSIAction fetchSIAction = new FetchSIAction(dispatcher, FORMS_NOTIFY_CHANNEL, store);
        this.ctpRequestProcessor.register(FORMS_FETCH_ENDPOINT, FORMS_NOTIFY_CHANNEL, fetchSIAction);

        GetSIAction getSIAction = new GetSIAction(dispatcher, FORMS_NOTIFY_CHANNEL, store);
        this.ctpRequestProcessor.register(FORMS_GET_V2_ENDPOINT, FORMS_NOTIFY_CHANNEL, getSIAction);
    }



    /*
        {
            "local": ["<form id>:0", ... ],
            "modules": [<module names>],
            "lang": <string: language code>,
            "current": true
        }
    */
    @Override
    public void fetch( IFlowStore store, List<String> modules, String lang ) {

        try {
            // The store passed here supplies the local list, but replies are stored through the
            // store given at construction, which may be a different one.
            List<Flow> localForms = store.fetchActive();
            CTPPacket packet = encodeFetchRequest(localForms, modules, lang);
            ctpRequestProcessor.processRequest(packet);

        } catch(Exception e) {
            // Catching every Exception means failures from the store, the JSON encoding or the
            // processor all reach the channel as a 500 error rather than reaching the caller.
            CTPError error = new CTPError(FORMS_NOTIFY_CHANNEL,
                    "Error fetching current forms, " + e.getLocalizedMessage(),
                    500,
                    dispatcher
            );
            dispatcher.post(error);
        }

    }

    /*
        {   "id": <string: form uuid>
            "lang": <string: language code>
        }
    */
    @Override
    public void fetchOne ( UUID flowID, String lang ) {
        try {
            JsonObject obj = new JsonObject();
            // A null flowID throws NullPointerException here, and the catch below turns it into a
            // CTPError.
            obj.addProperty("id", flowID.toString());
            obj.addProperty("lang", lang);
            CTPPacket packet = CTPPacket.encodeRequest(FORMS_GET_V2_ENDPOINT, obj.toString());
            ctpRequestProcessor.processRequest(packet);
        } catch (Exception ex) {
            CTPError error = new CTPError(FORMS_NOTIFY_CHANNEL,
                    "Error getting non-current forms " + ex.getLocalizedMessage(),
                    500,
                    dispatcher
            );
            dispatcher.post(error);
        }
    }

    private CTPPacket encodeFetchRequest(List<Flow> forms, List<String> modules, String lang) throws JSONException {
        JSONObject obj = new JSONObject();

        JSONArray jArray = new JSONArray();
        for (Flow form: forms) {
            // Two active local forms with ids A and B give "local": ["A:0", "B:0"], sent alongside
            // the modules, lang and "current": true.
            jArray.put(form.id + ":0");
        }
        obj.put("local", jArray);
        obj.put("modules", new JSONArray(modules));
        obj.put("lang", lang);
        obj.put("current", true);

        return CTPPacket.encodeRequest(FORMS_FETCH_ENDPOINT, obj.toString());
    }
}
