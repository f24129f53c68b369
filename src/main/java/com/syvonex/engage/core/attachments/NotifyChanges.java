/*
 * A server-initiated action that, when performed, publishes the attachment uuid on the attachment
 * sync channel through the dispatcher under the att_uuid key. It produces no further work,
 * returning a NopAction.
 */
package com.syvonex.engage.core.attachments;

import android.content.Context;

import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;

import java.util.HashMap;
import java.util.Map;

public class NotifyChanges implements ServerInitiatedAction {

    public static final String ATTACHMENT_UUID = "att_uuid";
    public static final String CHANNEL = "com.syvonex.engage.ATTACHMENT_SYNC_SERVICE";

    private Dispatcher dispatcher;
    private String uuid;

    public NotifyChanges(Dispatcher dispatcher, String uuid) {
        this.dispatcher = dispatcher;
        this.uuid = uuid;
    }

    @Override
    public Action perform(Context ctx) {

        Map<String, String> params = new HashMap<>();
        // The uuid is sent even if null; listeners read it under ATTACHMENT_UUID.
        params.put(NotifyChanges.ATTACHMENT_UUID, this.uuid);
        dispatcher.notify(NotifyChanges.CHANNEL, params);

        return new NopAction();
    }

    @Override
    public Action fromCTP(CTPPacket packet) {
        // Returns null, so this class builds no action from a packet.
        return null;
    }
}
