/*
 * Handles server responses to search requests. fromCTP decodes the Gson payload, stores the
 * matches in the repository, and returns a fresh instance whose perform then notifies listeners on
 * the channel. If the packet is an error, the server's message is posted as a CTPError with
 * HasErrors. Any exception while decoding or inserting instead posts a CTPError with an empty
 * message and ServiceResponseInvalid. Both failure paths return a no-op, so no notification
 * follows.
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

import java.util.List;

public class SearchSIAction implements ServerInitiatedAction {

    private Dispatcher dispatcher;
    private String notifyChannel;
    private PersonRepositoryImpl repository;

    SearchSIAction(Dispatcher dispatcher,String notifyChannel,PersonRepositoryImpl repository) {
        this.dispatcher = dispatcher;
        this.notifyChannel = notifyChannel;
        this.repository = repository;
    }

    @Override
    public Action perform(Context context) {
        dispatcher.notify(notifyChannel);
        return new NopAction(); // Perform nothing.
    }

    @Override
    public Action fromCTP(CTPPacket data) {
        try {
            if(data.isError()) {
                dispatcher.post(new CTPError(notifyChannel,data.decodeErrorMessage(), Dispatcher.Result.HasErrors.toValue(),dispatcher));
                return new NopAction();
            }

            SearchResult results = new Gson().fromJson(data.getPayload(),SearchResult.class);

            repository.insert(results.Matches);

            // Notification is deferred to this new action's perform, so it runs only after the
            // insert above has succeeded.
            return new SearchSIAction(dispatcher,notifyChannel,repository);
        } catch(Exception e) {
            dispatcher.post(new CTPError(notifyChannel,"", Dispatcher.Result.ServiceResponseInvalid.toValue(),dispatcher));
            return new NopAction();
        }
    }

    /**
     * Gson fills Matches from the JSON key of the same name, so the field's case must match the
     * payload.
     */
    public class SearchResult {
        public List<Person> Matches;
    }

}
