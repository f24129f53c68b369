/*
 * Turns server replies to person fetch requests into deferred actions that update local person
 * data. An instance with a null person is registered as the reply handler in
 * PersonSynchroniserImpl. Its fromCTP parses each packet and returns a new NotifyChanges carrying
 * the decoded Person, or a NotifyMyChanges when the packet's destination is the self-fetch
 * service. perform then stores the person and notifies listeners on CHANNEL. Error packets, a
 * missing id and malformed JSON each post a CTPError on CHANNEL and return a NopAction instead.
 */
package com.syvonex.engage.core.person;

import android.content.Context;
import android.util.Log;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.core.user.UserDetailsStore;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyChanges implements ServerInitiatedAction {

	private static final String JO_ID = "id";
	private static final String JO_EMAIL = "e-mail";
	private static final String JO_NAME = "name";
	private static final String JO_JOBTITLE = "job";
	/**
	 * PersonSynchroniserImpl reuses this channel for its request errors, and NotifyMyChanges
	 * declares the same value.
	 */
	public static final String CHANNEL = "com.syvonex.engage.person_service";


    private Dispatcher dispatcher;
    private PersonStore personStore;
    private UserDetailsStore userDetailsStore;
	/**
	 * Null on the registered handler instance; set only on the instances fromCTP returns, which
	 * are the ones whose perform stores it.
	 */
	private Person person;



    public NotifyChanges(Dispatcher dispatcher, PersonStore pUserStore,
                      UserDetailsStore pApiUserStore, Person pPerson) {

        this.dispatcher = dispatcher;
        this.personStore = pUserStore;
        this.userDetailsStore = pApiUserStore;
	    this.person = pPerson;

    }

    @Override
    public Action perform(Context context) {
	    // The person is stored before the notification, so listeners woken on CHANNEL can already
	    // read it from the store.
	    personStore.addUser(person);
        dispatcher.notify(CHANNEL);
        return new NopAction();
    }

    @Override
    public Action fromCTP(CTPPacket pkt) {
        Log.d("Person data received", Integer.toString(pkt.getPayload().length()));
        try {
            if (pkt.isError()) {
                String errMsg = pkt.decodeErrorMessage();
                // Remember the person ID from the destination as unknown
                UUID failedId  = decodeUUIDFromDestination(pkt.getTo());
	            // A destination with no trailing UUID yields null, and then nothing is recorded.
	            // The self path is one such case: at 33 characters it is shorter than 38.
	            if( failedId != null)
		            personStore.AddUnknownUser(failedId);
                // The status is always 500, whatever message the server sent.
                dispatcher.post(new CTPError(CHANNEL, errMsg, 500, dispatcher));
                return new NopAction();
            }

            // Any parse or type error in the payload goes to the JSONException handler below,
            // which posts a generic error.
            JSONObject o = new JSONObject(pkt.getPayload());

	        // isNull is true both for an absent key and for a JSON null, so either case is
	        // rejected before any Person is built.
	        if (o.isNull(JO_ID)) {
		        dispatcher.post(new CTPError(CHANNEL, "missing Person ID", 500, dispatcher));
		        return new NopAction();
	        }
	        UUID id = UUID.fromString(o.getString(JO_ID));

	        // Each optional field stays null when it is absent or null, so a Person can carry
	        // partial data.
	        String email = null;
	        if (!o.isNull(JO_EMAIL))
		        email = (o.getString(JO_EMAIL));

	        String name = null;
	        if (!o.isNull(JO_NAME))
		        name = (o.getString(JO_NAME));

	        String jobTitle = null;
	        if (!o.isNull(JO_JOBTITLE))
		        jobTitle = (o.getString(JO_JOBTITLE));

	        // The payload has no values for the last two Person fields, so empty strings are
	        // passed for them.
	        Person person = new Person(id, email, name, jobTitle, "", "");

            // compareTo returning 0 means the strings are equal. Replies to the self path also
            // update the user's own details. Replies to any other destination, such as per-id
            // fetches, only update the person store.
            if (pkt.getTo().compareTo(PersonSynchroniserImpl.SERVICE_PERSON_FETCH_SELF) == 0) {
                // These update my userDetailsStore
                return new NotifyMyChanges(dispatcher, personStore, userDetailsStore, person);
            } else {
                return new NotifyChanges(dispatcher, personStore, userDetailsStore, person);
            }

        } catch (JSONException e) {
            Log.e("Person data decoding", "exception : " + e.getMessage());
            dispatcher.post(new CTPError(CHANNEL, "Internal error.", 500, dispatcher));
            return new NopAction();
        }

    }

	/**
	 * Takes the 36-character UUID that follows the last slash. For example, SERVICE_PERSON_FETCH
	 * (29 characters) plus a UUID is 65 long, and its last slash is at index 28. Since 65 - 28 =
	 * 37, it is accepted.
	 */
	private UUID decodeUUIDFromDestination(String to) {
		if(to == null || to.length() < 38)
			return null;

		int i = to.lastIndexOf('/');
		// i < 1 requires at least one character before the slash, and a difference of 37 requires
		// exactly 36 characters after it.
		if(i < 1 || to.length() - i != 37)
			return null;

		try {
			return UUID.fromString(to.substring(i+1));
		} catch (Exception e) {
			// A string of the right shape that still fails to parse is logged and treated as
			// having no id.
			e.printStackTrace();
            return null;
		}
    }

}
