/*
 * Reports a failure by sending its status code and message to the dispatcher on its channel, then
 * yields a NopAction so nothing follows it. The getters let callers inspect the channel and code
 * without performing the action.
 */
package com.syvonex.engage.core.ctp;

import android.content.Context;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;

/**
 * Failure action -- it has a message and a status code.
 */

public class CTPError implements Action {

    private String  message;
    private int     statusCode;
    private Dispatcher dispatcher;
    private String channel;

    public CTPError(String channel, String message, int statusCode, Dispatcher dispatcher) {
        this.message = message;
        this.statusCode = statusCode;
        this.dispatcher = dispatcher;
        this.channel = channel;
    }

    @Override
    public Action perform(Context ctx) {
        dispatcher.notify(this.channel, this.statusCode, this.message);
        return new NopAction();
    }

    public String getChannel() {
        return channel;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
