/*
 * Sends sign-in and kiosk key requests as HTTP POSTs and turns the replies into stored credentials
 * or channel errors. login and checkPin both go through send. send opens the connection, writes
 * the JSON body, requires status 200, reads the body and decodes it with Gson into the reply
 * class. Each failed step posts one CTPError with its own code and makes send return null, so the
 * callers just stop. A decoded reply with success false is posted as REFUSED; otherwise the grant
 * is stored in the CredStore before the channel is notified with no error.
 */
package com.syvonex.engage.platform;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.user.CredStore;
import com.syvonex.engage.core.user.LoginResponse;
import com.syvonex.engage.utils.NetworkHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON sign-in or kiosk key request to the endpoint, stores what the reply grants and
 * reports the outcome on the channel as error_code (0 = OK, 500 = refused, else a
 * Dispatcher.Result value or the HTTP status).
 */
public class HTTPLoginProcessor {

    /**
     * These two timeouts bound how long opening the connection and each read may block, 20 seconds
     * each.
     */
    private static final int CONNECTION_TIMEOUT_MS = 20000;
    private static final int READ_TIMEOUT_MS = 20000;
    /**
     * 500 has no Dispatcher.Result constant, so listeners that decode it with fromValue get
     * Failed.
     */
    private static final int REFUSED = 500;

    private final Dispatcher dispatcher;
    private final CredStore credStore;
    private final String endpoint;
    private final String channel;
    private final NetworkHelper networkHelper;

    /** Reply of the kiosk key check. */
    static class PinLayout {
        /**
         * Gson fills these fields by name; a field missing from the reply stays false or 0.
         */
        boolean success;
        int identifier;
        boolean requireAll;
        boolean suspended;
    }

    public HTTPLoginProcessor(Dispatcher dispatcher, CredStore credStore, String endpoint, String channel, NetworkHelper networkHelper) {
        this.dispatcher = dispatcher;
        this.credStore = credStore;
        this.endpoint = endpoint;
        this.channel = channel;
        this.networkHelper = networkHelper;
    }

    public void login(String request) {
        LoginResponse reply = send(request, LoginResponse.class);
        if (reply == null) {
            return;
        }
        if (!reply.success) {
            dispatcher.post(new CTPError(channel, "Sign-in refused", REFUSED, dispatcher));
            return;
        }
        // Credentials are stored before the notification, so listeners on the channel can already
        // read them.
        credStore.storeCreds(reply.JID, reply.token, reply.timeout);
        dispatcher.notify(channel);
    }

    public void checkPin(String request) {
        PinLayout reply = send(request, PinLayout.class);
        if (reply == null) {
            return;
        }
        if (!reply.success) {
            dispatcher.post(new CTPError(channel, "Key refused", REFUSED, dispatcher));
            return;
        }
        credStore.storeLIGProfile(reply.identifier, reply.requireAll, reply.suspended);
        dispatcher.notify(channel);
    }

    /**
     * Returns the decoded 200 reply, or null once a failure has been posted to the channel.
     */
    private <T> T send(String request, Class<T> replyType) {
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            os.write(request.getBytes(StandardCharsets.UTF_8));
            os.close();
        } catch (IOException e) {
            // With a network available, the fault lies in the connection itself and is reported as
            // code 5; with no network it is reported as needing internet, code 3.
            fail(networkHelper.isInternetAvailable() ? Dispatcher.Result.NetworkOpenConnectionFailed.toValue()
                    : Dispatcher.Result.RequiresInternetConnection.toValue(), e.getLocalizedMessage());
            return null;
        }
        String body;
        try {
            // Any status other than 200 is passed on as the error code: 401 maps to
            // HttpUnauthorized, while 404 reads as Failed.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                fail(status, conn.getResponseMessage());
                return null;
            }
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined again with newlines and the result is trimmed, so a body of
                    // only whitespace counts as empty.
                    builder.append(line).append("\n");
                }
            }
            body = builder.toString().trim();
        } catch (IOException e) {
            fail(Dispatcher.Result.NetworkReadResponseFailed.toValue(), e.getLocalizedMessage());
            return null;
        } finally {
            // Runs on both the success path and the failure path once the connection is open,
            // releasing it after the body is read.
            conn.disconnect();
        }
        if (body.isEmpty()) {
            fail(Dispatcher.Result.ServiceResponseEmpty.toValue(), "");
            return null;
        }
        try {
            // A body of "null" decodes to null, and malformed JSON throws JsonParseException; both
            // are reported as ServiceResponseInvalid, code 8.
            T reply = new Gson().fromJson(body, replyType);
            if (reply != null) {
                return reply;
            }
        } catch (JsonParseException ignored) {
        }
        fail(Dispatcher.Result.ServiceResponseInvalid.toValue(), "");
        return null;
    }

    private void fail(int errorCode, String message) {
        dispatcher.post(new CTPError(channel, message, errorCode, dispatcher));
    }
}
