/*
 * Handles the server's reply to a permissions fetch. fromCTP decodes the payload as a map of
 * string keys to permission lists, flattens it, and replaces the whole stored set through
 * PermissionStore.updateAll. On an error packet or a decode failure it posts a CTPError with code
 * 500 instead. On success it returns a fresh instance whose perform only notifies the channel, so
 * the notice comes after the store is updated.
 */
package com.syvonex.engage.core.permissions;

import android.content.Context;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

public class FetchV3SIAction implements ServerInitiatedAction {
    private final Dispatcher dispatcher;
    private final PermissionStore permissionStore;
    /**
     * This is the same channel the synchronizer uses for its own request errors, so both kinds of
     * failure and the success notice share one channel.
     */
    public static final String CHANNEL = PermissionSynchronizerImpl.PERMISSIONS_NOTIFY_CHANNEL;

    public FetchV3SIAction(Dispatcher dispatcher, PermissionStore permissionStore) {
        this.dispatcher = dispatcher;

        this.permissionStore = permissionStore;
    }

    @Override
    public Action perform(Context context) {
        dispatcher.notify(CHANNEL);
        return new NopAction();
    }

    @Override
    public Action fromCTP(CTPPacket ctpPacket) {
        // The anonymous TypeToken subclass keeps the full generic type, so Gson knows to build
        // Permission objects inside each list.
        Type type = new TypeToken<Map<String, ArrayList<Permission>>>() {
        }.getType();
        try {
            // An error packet is reported before its payload is read, so it never touches the
            // stored permissions.
            if (ctpPacket.isError()) {
                String errorMessage = ctpPacket.decodeErrorMessage();
                dispatcher.post(new CTPError(CHANNEL, errorMessage, 500, dispatcher));
                return new NopAction();
            }
            // For a null or empty payload Gson returns null, and the loop's NullPointerException
            // then lands in the catch below, as does a null list value.
            Map<String, ArrayList<Permission>> permissionMap = new Gson().fromJson(ctpPacket.getPayload(), type);
            // Flatten the per-key lists into one list that replaces the stored permissions
            ArrayList<Permission> permissions = new ArrayList<>();
            for (Map.Entry<String, ArrayList<Permission>> entry : permissionMap.entrySet()) {
                permissions.addAll(entry.getValue());
            }

            // An empty map clears the table.
            permissionStore.updateAll(permissions);

            return new FetchV3SIAction(dispatcher, permissionStore);
        } catch (JSONException | JsonParseException | NullPointerException e) {
            dispatcher.post(new CTPError(CHANNEL, "Error decoding the JSON response", 500, dispatcher));
            return new NopAction();
        }
    }
}
