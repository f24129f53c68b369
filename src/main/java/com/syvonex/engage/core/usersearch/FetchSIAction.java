/*
 * Turns a person/v2 reply into the next action: an error reply or any exception posts a CTPError
 * to the channel, while a good reply stores the person and returns a fresh action whose perform
 * notifies that channel.
 */
package com.syvonex.engage.core.usersearch;

import android.content.Context;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;
import com.google.gson.Gson;

/**
 * Handles person/v2 replies: the payload is one Person, stored in the repository before the
 * channel is notified.
 */
public class FetchSIAction implements ServerInitiatedAction {

    private Dispatcher dispatcher;
    private String notifyChannel;
    private PersonRepositoryImpl repository;

    FetchSIAction(Dispatcher dispatcher, String notifyChannel, PersonRepositoryImpl repository) {
        this.dispatcher = dispatcher;
        this.notifyChannel = notifyChannel;
        this.repository = repository;
    }

    @Override
    public Action perform(Context context) {
        dispatcher.notify(notifyChannel);
        return new NopAction();
    }

    @Override
    public Action fromCTP(CTPPacket data) {
        try {
            if (data.isError()) {
                // The server's error text is passed on with the HasErrors code.
                dispatcher.post(new CTPError(notifyChannel, data.decodeErrorMessage(), Dispatcher.Result.HasErrors.toValue(), dispatcher));
                return new NopAction();
            }

            // The payload is read as the Person class of this package, not the one in the person
            // package.
            repository.insert(new Gson().fromJson(data.getPayload(), Person.class));

            return new FetchSIAction(dispatcher, notifyChannel, repository);
        } catch (Exception e) {
            // Catches failures from decoding, parsing or the insert alike, sending an empty
            // message and the ServiceResponseInvalid code.
            dispatcher.post(new CTPError(notifyChannel, "", Dispatcher.Result.ServiceResponseInvalid.toValue(), dispatcher));
            return new NopAction();
        }
    }
}
