/*
 * Sends CTP packets to one configured HTTP endpoint as JSON arrays of alternating headers and
 * payloads, and turns the reply back into packets that go to registered handlers. processRequest
 * and processRequestList build the array, and writeRequest posts it on the calling thread with the
 * current token. A GetResponse task on the TaskRunner then reads the reply, decodes it and
 * dispatches one Action per packet that has a matching handler. Failures at each step are posted
 * to the Dispatcher as a CTPError on a channel derived from the destination endpoint. A static
 * DocMap carries document ids from an outgoing request to the reply packet with the same
 * transaction id.
 */
package com.syvonex.engage.platform.ctp;

import android.util.Log;

import com.syvonex.engage.core.TaskRunner;
import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.core.mailbox.MailboxSynchroniserImpl;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.utils.NetworkHelper;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;

public class CTPSyncService implements CTPRequestProcessor {

    private final Dispatcher dispatcher;
    /**
     * Keys sort in reverse lexicographic order, so a key that extends another (say "a/b" and "a")
     * comes first. The prefix search in getHandlerFromAPIEndpoint therefore meets the longer match
     * before the shorter one.
     */
    private final Map<String, ServerInitiatedAction> handlers = Collections.synchronizedMap(new TreeMap<>(Collections.reverseOrder()));
    /**
     * Maps an endpoint to the notification channel given in the three-argument register;
     * getChannel consults it only after its built-in prefixes.
     */
    private final Map<String, String> channels = Collections.synchronizedMap(new HashMap<>());
    private final TaskRunner taskRunner;
    private final String endpoint;
    private final CredProvider credProvider;
    private final NetworkHelper networkHelper;

    private static final int ES_SERVICE_CONNECTION_TIMEOUT_MS = 20000;
    private static final int ES_SERVICE_READ_TIMEOUT_MS = 20000;

    private static CTPSyncService instance;
    private static DocMap docMap;

    private CTPSyncService(Dispatcher dispatcher, String ctpEndpoint, CredProvider credProvider, NetworkHelper networkHelper) {

        this.dispatcher = dispatcher;
        this.taskRunner = new TaskRunner();
        this.endpoint = ctpEndpoint;
        this.credProvider = credProvider;
        this.networkHelper = networkHelper;
        docMap = new DocMap();
    }

    /**
     * Only the first call's arguments build the instance; later calls return it and ignore their
     * own arguments. Synchronizing on the class stops two concurrent first calls from each
     * constructing one.
     */
    synchronized public static CTPSyncService getInstance(Dispatcher dispatcher, String ctpEndpoint, CredProvider credProvider, NetworkHelper networkHelper) {

        if (instance == null) {
            instance = new CTPSyncService(dispatcher, ctpEndpoint, credProvider, networkHelper);
        }
        return instance;
    }

    /**
     * Prepares the request but does not send it: the body goes out in postIt, and GetResponse
     * reads the status later. Both timeouts are 20 seconds, and the token travels in the
     * X-CTPToken header.
     */
    private HttpURLConnection openConnection(String urlAddress, String token) throws IOException {
        URL url = new URL(urlAddress);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(ES_SERVICE_READ_TIMEOUT_MS);
        conn.setConnectTimeout(ES_SERVICE_CONNECTION_TIMEOUT_MS);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("X-CTPToken", token);
        return conn;
    }

    /**
     * Writing and flushing sends the body, and try-with-resources closes the writer and with it
     * the connection's output stream.
     */
    private void postIt(HttpURLConnection conn, String httpData) throws IOException {
        try (OutputStream os = conn.getOutputStream();
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
            writer.write(httpData);

            writer.flush();
        }
    }

    /**
     * Expects a JSON array of alternating header and payload values, so an array of five elements
     * gives two packets and the fifth is skipped because the loop needs a full pair. Any exception
     * stops decoding and returns the packets built so far, possibly none.
     */
    protected List<CTPPacket> decodeHttpResponse(String httpResult) {
        List<CTPPacket> messages = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(httpResult);
            String header;
            String payload;

            for (int i = 0; i + 1 < arr.length(); i = i + 2) {
                header = arr.get(i).toString();
                payload = arr.get(i + 1).toString();
                CTPPacket ctpPacket = new CTPPacket();
                ctpPacket.fromJson(header, payload);
                // Takes back the document id that processRequest stored under this transaction id.
                // Removal means each id is attached to at most one reply, and the id is null when
                // none was stored.
                ctpPacket.setDocID(docMap.removeDocEntry(ctpPacket.getTransId()));
                messages.add(ctpPacket);

                // A mailbox fetch reply carries its own header/payload array as its payload. Its
                // inner packets are appended after the outer one, each with its document id looked
                // up the same way.
                if (ctpPacket.getTo().equals(MailboxSynchroniserImpl.SERVICE_MAILBOX_FETCH)) {
                    JSONArray nestedArray = new JSONArray(ctpPacket.getPayload());
                    int nestedIndex = 0;
                    while (nestedIndex + 1 < nestedArray.length()) {
                        header = nestedArray.get(nestedIndex).toString();
                        payload = nestedArray.get(nestedIndex + 1).toString();
                        CTPPacket cp = new CTPPacket();
                        cp.fromJson(header, payload);
                        cp.setDocID(docMap.removeDocEntry(cp.getTransId()));
                        messages.add(cp);
                        nestedIndex += 2;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ENGAGE", "Error decoding response: " + e.getLocalizedMessage());
        }
        return messages;
    }

    // CTPRequestProcessor
    @Override
    public void register(String api_endpoint, ServerInitiatedAction handler) {
        // A second registration for the same endpoint is logged and ignored, so the first handler
        // stays.
        if (handlers.get(api_endpoint) != null) {
            Log.e("ENGAGE", "API Endpoint registered twice " + api_endpoint);
            return;
        }
        handlers.put(api_endpoint, handler);
    }

    @Override
    public void register(String api_endpoint, String channel, ServerInitiatedAction handler) {
        // A duplicate handler only logs here, so a new channel can still be stored afterwards; a
        // duplicate channel is logged and the first one is kept.
        register(api_endpoint, handler);
        if (channels.get(api_endpoint) != null) {
            Log.e("ENGAGE", "API Notify Channel registered twice " + api_endpoint);
            return;
        }
        channels.put(api_endpoint, channel);
    }

    @Override
    public void processRequest(CTPPacket ctpPacket) {
        // Saving the id under the transaction id lets decodeHttpResponse attach it to the matching
        // reply packet; packets without an id leave the map untouched.
        if (ctpPacket.getDocID() != null) {
            docMap.storeDocEntry(ctpPacket.getTransId(), ctpPacket.getDocID());
        }

        Gson gson = new Gson();
        // The payload is inserted as raw JSON text rather than re-serialized, so it must already
        // be valid JSON; the result is the two-element array [header,payload].
        String jsonMessage = "[" + gson.toJson(ctpPacket.getHeader()) + "," + ctpPacket.getPayload() + "]";

        writeRequest(getChannel(ctpPacket.getTo()), jsonMessage);
    }

    @Override
    public void processRequestList(List<CTPPacket> reqList) {
        Iterator<CTPPacket> iter = reqList.iterator();
        // An empty list gives null here, so it returns like a null first element.
        CTPPacket ctpPacket = iter.hasNext() ? iter.next() : null;
        if (ctpPacket == null) {
            return;
        }

        Gson gson = new Gson();
        // Builds one flat array of all the pairs: packets A and B give "[hA,pA,hB,pB]". Unlike
        // processRequest, this path stores no document ids.
        String jsonMessage = "[" + gson.toJson(ctpPacket.getHeader()) + "," + ctpPacket.getPayload();

        while (iter.hasNext()) {
            ctpPacket = iter.next();
            String messagePart = "," + gson.toJson(ctpPacket.getHeader()) + "," + ctpPacket.getPayload();
            jsonMessage = jsonMessage.concat(messagePart);
        }

        jsonMessage = jsonMessage.concat("]");

        // After the loop ctpPacket holds the last packet, so the last packet's destination picks
        // the channel for the whole batch.
        writeRequest(getChannel(ctpPacket.getTo()), jsonMessage);
    }

    /**
     * A missing or empty token fails at once with HttpUnauthorized, and no connection is opened.
     * The body is sent on the calling thread; only reading the response runs on the TaskRunner.
     */
    private void writeRequest(String channel, String jsonMessage) {
        String token = credProvider.getToken();
        if (token == null || token.length() == 0) {
            dispatcher.post(new CTPError(channel, "", Dispatcher.Result.HttpUnauthorized.toValue(), dispatcher));
            return;
        }
        try {
            HttpURLConnection conn = openConnection(endpoint, token);
            postIt(conn, jsonMessage);
            taskRunner.executeAsync(new GetResponse(conn, credProvider, dispatcher, channel), null);
        } catch (Exception ex) {
            // A failure while opening or sending is reported as RequiresInternetConnection when
            // the network helper sees no connectivity. Otherwise it is reported as
            // NetworkOpenConnectionFailed with the exception's message.
            if (!networkHelper.isInternetAvailable()) {
                dispatcher.post(new CTPError(channel, "", Dispatcher.Result.RequiresInternetConnection.toValue(), dispatcher));
            }
            else {
                dispatcher.post(new CTPError(channel, ex.getLocalizedMessage(), Dispatcher.Result.NetworkOpenConnectionFailed.toValue(), dispatcher));
            }
        }
    }

    /**
     * The built-in prefixes are checked first, in order, so they win over any registered channel.
     * A registered entry needs a case-insensitive exact match, and any endpoint matched by neither
     * falls back to the hazard sync channel.
     */
    private String getChannel(String api_endpoint) {

        if (api_endpoint.startsWith("hazard.effective.ie/fetch")) {
            return "com.syvonex.engage.HAZARD_SYNC_SERVICE";
        }
        else if (api_endpoint.startsWith("hazard.effective.ie/capture")) {
            return "com.syvonex.engage.HAZARD_SYNC_SERVICE";
        }
        else if (api_endpoint.startsWith("metadata.effective.ie/getmetadata")) {
            return "com.syvonex.engage.METADATA_SYNC_SERVICE";
        }
        else if (api_endpoint.startsWith(MailboxSynchroniserImpl.SERVICE_MAILBOX_FETCH)) {
            return "com.syvonex.engage.MAILBOX_SERVICE";
        }
        else if (api_endpoint.startsWith("metadata.effective.ie/person/")) {
            return "com.syvonex.engage.person_service";
        }
        else if (api_endpoint.startsWith("preferences.effective.ie/getprefs")) {
            return "com.syvonex.engage.PREFERENCES_SERVICE";
        }
        else if (api_endpoint.startsWith("preferences.effective.ie/setprefs")) {
            return "com.syvonex.engage.PREFERENCES_SERVICE";
        }

        //check for registered channels; a synchronized map is iterated under its own lock
        synchronized (channels) {
            for (Map.Entry<String, String> e : channels.entrySet()) {
                if (api_endpoint.equalsIgnoreCase(e.getKey())) {
                    return e.getValue();
                }
            }
        }

        // default channel
        return "com.syvonex.engage.HAZARD_SYNC_SERVICE";
    }

    /**
     * Returns the handler whose key equals the endpoint ignoring case. Failing that, it returns
     * the first key in reverse order that the endpoint starts with, compared case-sensitively, and
     * otherwise null. With keys "x/y" and "x", the endpoint "x/y/z" gets the "x/y" handler.
     */
    private ServerInitiatedAction getHandlerFromAPIEndpoint(String api_endpoint) {
        // A synchronized map is iterated under its own lock, so register cannot change it midway.
        synchronized (handlers) {
            //first find the exact handler
            for (Map.Entry<String, ServerInitiatedAction> e : handlers.entrySet()) {
                if (api_endpoint.equalsIgnoreCase(e.getKey())) {
                    return e.getValue();
                }
            }
            for (Map.Entry<String, ServerInitiatedAction> e : handlers.entrySet()) {
                //now the starts with (ordered longest first) modules
                if (api_endpoint.equalsIgnoreCase(e.getKey())) {
                    return e.getValue();
                }
                if (api_endpoint.startsWith(e.getKey())) {
                    return e.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Packets with no matching handler are skipped silently; each other packet becomes one Action,
     * posted in reply order.
     */
    private void dispatch(List<CTPPacket> messages) {
        for (CTPPacket ctpPacket : messages) {
            ServerInitiatedAction handler = getHandlerFromAPIEndpoint(ctpPacket.getTo());

            if (handler == null) {
                continue;
            }
            Action action = handler.fromCTP(ctpPacket);
            dispatcher.post(action);
        }
    }

    /**
     * Runs on the TaskRunner after writeRequest has sent the body, and reading the status code
     * waits for the server within the read timeout. Each non-success outcome posts a CTPError on
     * the request's channel.
     */
    private class GetResponse implements Callable<Void> {

        private final HttpURLConnection conn;
        private final Dispatcher dispatcher;
        CredProvider credProvider;
        private final String channel;

        private GetResponse(HttpURLConnection conn, CredProvider credProvider, Dispatcher dispatcher, String channel) {
            this.conn = conn;
            this.credProvider = credProvider;
            this.dispatcher = dispatcher;
            this.channel = channel;
        }

        @Override
        public Void call() {

            try {
                int response = conn.getResponseCode();

                //check for unauthorised
                if (response == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A 401 passes null to the credential provider to clear the stored token, then
                    // reports HttpUnauthorized.
                    credProvider.updateToken(null);
                    dispatcher.post(new CTPError(channel, conn.getResponseMessage(), Dispatcher.Result.HttpUnauthorized.toValue(), dispatcher));
                    return null;
                }

                if (response != HttpURLConnection.HTTP_OK) {
                    // Any other non-200 status is posted with the raw HTTP status code as the
                    // error value, for example 500.
                    dispatcher.post(new CTPError(channel, conn.getResponseMessage(), response, dispatcher));
                    return null;
                }
                else {

                    // check for session token on a valid request
                    String sessionToken = conn.getHeaderField("x-token");
                    // A non-empty x-token header on a successful reply replaces the stored token,
                    // so later requests send the refreshed one.
                    if (sessionToken != null && !sessionToken.isEmpty()) {
                        credProvider.updateToken(sessionToken);
                    }

                    InputStream is = conn.getInputStream();
                    if (is == null) {
                        dispatcher.post(new CTPError(channel, "", Dispatcher.Result.NetworkReadResponseFailed.toValue(), dispatcher));
                        return null;
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder builder = new StringBuilder();
                    String line;

                    // Lines are rejoined with "\n" before JSON parsing, and the reader uses the
                    // platform default charset.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                    reader.close();

                    // get messages from http result
                    String httpResponse = builder.toString();
                    is.close();
                    // Decoding and dispatch run on this worker thread, so each handler's fromCTP
                    // is called off the thread that made the request.
                    List<CTPPacket> messages = decodeHttpResponse(httpResponse);
                    dispatch(messages);
                }
            }
            catch (IOException ex) {
                // An IOException while reading the status or the body becomes
                // NetworkReadResponseFailed; decode errors never reach here because
                // decodeHttpResponse catches them.
                dispatcher.post(new CTPError(channel, ex.getLocalizedMessage(), Dispatcher.Result.NetworkReadResponseFailed.toValue(), dispatcher));
            }
            return null;
        }
    }
}
