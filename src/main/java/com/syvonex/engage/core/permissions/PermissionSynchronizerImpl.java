/*
 * Sends permission fetch requests over CTP and registers how their replies are handled. The first
 * three-argument getInstance builds the single instance, and its constructor registers a
 * FetchV3SIAction for the fetch endpoint and notify channel so replies reach the store. fetchV3
 * serializes the user id and module list to JSON, encodes a request packet and hands it to the
 * request processor. Any exception on that path is posted as a CTPError with code 500 on the
 * notify channel.
 */
package com.syvonex.engage.core.permissions;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Dispatcher;
import com.google.gson.Gson;

import java.util.List;

public class PermissionSynchronizerImpl implements PermissionsSynchronizer {

    private static PermissionSynchronizerImpl instance;
    private final CTPRequestProcessor ctpRequestProcessor;
    private final Dispatcher dispatcher;

    public static final String PERMISSIONS_NOTIFY_CHANNEL = "com.syvonex.engage.PERMISSIONS_NOTIFY_CHANNEL";

    public static final String PERMISSIONS_FETCH_ENDPOINT_V3 = "permissions.vendor.example/fetch/v3";

    private PermissionSynchronizerImpl(CTPRequestProcessor ctpRequestProcessor, Dispatcher dispatcher,PermissionStore permissionStore) {
        this.ctpRequestProcessor = ctpRequestProcessor;
        this.dispatcher = dispatcher;
        // Registration happens exactly once, because the private constructor is only reached
        // through the synchronized getInstance when no instance exists yet.
        ctpRequestProcessor.register(PERMISSIONS_FETCH_ENDPOINT_V3, PERMISSIONS_NOTIFY_CHANNEL, new FetchV3SIAction(dispatcher,permissionStore));
    }

    public static synchronized PermissionSynchronizerImpl getInstance(CTPRequestProcessor ctpRequestProcessor, Dispatcher dispatcher,PermissionStore permissionStore) {
        if (instance == null) {
            instance = new PermissionSynchronizerImpl(ctpRequestProcessor, dispatcher, permissionStore);
        }
        return instance;
    }

    public static synchronized PermissionSynchronizerImpl getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PermissionSynchronizerImpl must be initialized before using getInstance()");
        }
        return instance;
    }

    @Override
    public void fetchV3(String jid, List<Integer> modules) {
        try {
            CTPPacket ctpPacket = CTPPacket.encodeRequest(PERMISSIONS_FETCH_ENDPOINT_V3,
                    new Gson().toJson(new PermissionPayload(jid, modules), PermissionPayload.class));
            ctpRequestProcessor.processRequest(ctpPacket);
        } catch (Exception e) {
            dispatcher.post(new CTPError(PERMISSIONS_NOTIFY_CHANNEL, "Error fetching permission data, " + e.getLocalizedMessage(), 500, dispatcher));
        }
    }

    /**
     * The field names become the JSON keys, so the body reads {"user":...,"modules":[...]} and
     * renaming a field changes what is sent.
     */
    private static class PermissionPayload {
        String user;
        List<Integer> modules;

        PermissionPayload(String jid, List<Integer> modules) {
            this.user = jid;
            this.modules = modules;
        }
    }
}
