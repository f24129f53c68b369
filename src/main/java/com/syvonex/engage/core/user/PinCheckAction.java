/*
 * Wraps a PIN in a one-key JSON object, e.g. {"pin":"1234"}, at construction; perform passes its
 * string form to the processor's checkPin and returns a NopAction.
 */
package com.syvonex.engage.core.user;

import android.content.Context;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.HTTPLoginProcessor;
import com.syvonex.engage.platform.NopAction;
import com.google.gson.JsonObject;

/**
 * Checks a kiosk key; the processor stores the profile the key grants.
 */
public class PinCheckAction implements Action {
    private final HTTPLoginProcessor processor;
    private final JsonObject request = new JsonObject();

    public PinCheckAction(HTTPLoginProcessor processor, String pin) {
        this.processor = processor;
        request.addProperty("pin", pin);
    }

    @Override
    public Action perform(Context context) {
        processor.checkPin(request.toString());
        return new NopAction();
    }
}
