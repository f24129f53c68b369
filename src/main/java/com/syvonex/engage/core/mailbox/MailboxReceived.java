/*
 * Handles server-initiated mailbox replies. fromCTP inspects an incoming packet and does one of
 * three things: it swallows an "up to date" error, posts any other error to the mailbox channel,
 * or returns a fresh instance. That instance's perform notifies subscribers on CHANNEL, so the
 * notification happens only when the returned action is performed.
 */
package com.syvonex.engage.core.mailbox;

import android.content.Context;
import android.util.Log;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;

import org.json.JSONException;

public class MailboxReceived implements ServerInitiatedAction {

    /**
     * Channel used both for change notifications and for posted CTPError values, so listeners see
     * success and failure in one place.
     */
    public static final String CHANNEL = "com.syvonex.engage.MAILBOX_SERVICE";

    private final Dispatcher dispatcher;

    public MailboxReceived(Dispatcher dispatcher){
        this.dispatcher = dispatcher;
    }

    @Override
    public Action perform(Context context) {
        dispatcher.notify(CHANNEL);
        return new NopAction();
    }

    @Override
    public Action fromCTP(CTPPacket request) {

        Log.d("Mailbox data received", Integer.toString(request.getPayload().length()));

        try {

            if(request.isError()) {

                String errorMessage = request.decodeErrorMessage();
                // An "up to date" error, in any letter case, means nothing changed, so no
                // notification and no error is raised.
                if (errorMessage.compareToIgnoreCase("up to date") == 0)
                    return new NopAction();

                dispatcher.post(new CTPError(CHANNEL, errorMessage, 500, dispatcher));
                return new NopAction();

            }

        } catch (JSONException e) {

            // A decoding failure is reported as a generic internal error and the exception text is
            // only logged.
            Log.e("Metadata decoding", "exception : " + e.getMessage());
            dispatcher.post(new CTPError(CHANNEL, "Internal error.", 500, dispatcher));
            return new NopAction();

        }

        // A non-error packet produces a new instance whose perform notifies CHANNEL; the payload
        // itself is used here only for its logged length.
        return new MailboxReceived(this.dispatcher);

    }
}
