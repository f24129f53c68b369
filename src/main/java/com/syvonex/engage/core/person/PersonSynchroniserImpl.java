/*
 * Sends person fetch requests over CTP and registers the handler that decodes the replies.
 * getInstance lazily creates a single instance. Its constructor registers a NotifyChanges with a
 * null person under SERVICE_PERSON_FETCH. fetch encodes one packet per id and passes the whole
 * list to the request processor in one call. Any failure while encoding or sending is posted as a
 * CTPError on NotifyChanges.CHANNEL.
 */
package com.syvonex.engage.core.person;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.core.user.UserDetailsStore;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Dispatcher;

import java.util.ArrayList;
import java.util.List;

public class PersonSynchroniserImpl implements PersonSynchroniser {

	private Dispatcher dispatcher;
	private CTPRequestProcessor ctpRequestProcessor;

	// For singleton
	private static volatile PersonSynchroniserImpl instance = null;
	/**
	 * Guards creation and clearing of instance.
	 */
	private static Object mutex = new Object();


	public static final String SERVICE_PERSON_FETCH = "metadata.effective.ie/person/";
	/**
	 * This equals SERVICE_PERSON_FETCH followed by "self", which is the destination fetch builds
	 * for the id "self". NotifyChanges compares reply destinations with it.
	 */
	public static final String SERVICE_PERSON_FETCH_SELF= "metadata.effective.ie/person/self";

	/**
	 * Registering here ties the reply handler to the single instance, so it is registered once for
	 * each instance that is created.
	 */
	private PersonSynchroniserImpl(CTPRequestProcessor pCTPRequestProcessor,
								   Dispatcher pDispatcher, final PersonStore pUserStore, final UserDetailsStore pApiUserStore) {

		/* Set up dependencies. */

		this.ctpRequestProcessor = pCTPRequestProcessor;
		this.dispatcher = pDispatcher;

		/* Perform general setup. */
		this.ctpRequestProcessor.register(SERVICE_PERSON_FETCH, new NotifyChanges(pDispatcher, pUserStore, pApiUserStore, null) );
	}

	/**
	 * The arguments matter only on the call that creates the instance; later calls ignore them.
	 * The volatile read and the recheck under mutex ensure that concurrent first calls create only
	 * one instance.
	 */
	public static PersonSynchroniserImpl getInstance(
								   CTPRequestProcessor pCTPRequestProcessor, Dispatcher pDispatcher,
								   PersonStore pUserStore,
								   UserDetailsStore pApiUserStore) {
		PersonSynchroniserImpl result = instance;
		// Fast case
		if (null == result) {
			// Slow case.
			synchronized (mutex) {
				// Double lock.
				result = instance;
				if (null == result) {
					result = new PersonSynchroniserImpl(
							pCTPRequestProcessor, pDispatcher, pUserStore,
							pApiUserStore);
					instance = result;
				}
			}
		}
		return result;
	}

	/**
	 * After this, the next getInstance builds a new instance, which registers another handler.
	 * Nothing here removes the earlier registration.
	 */
	protected static void destroy() {
		if (null != instance) {
			synchronized (mutex) {
				instance = null;
			}
		}
	}

	@Override
	public void fetch(List<String> ids) {
		try
			{
				// For ids ["self", X], two packets are built, addressed to
				// SERVICE_PERSON_FETCH_SELF and to SERVICE_PERSON_FETCH + X.
				List<CTPPacket> payload = new ArrayList<CTPPacket>();
				for (String id : ids) {
					payload.add(encodeFetchRequest(id));
				}
				ctpRequestProcessor.processRequestList(payload);
			}
		catch(Exception e)
			{
			   	Boolean self_error = ( ids.size() == 1 && ids.get(0).equals("self") );
				// The error carries status 500, with the exception's localized message appended to
				// the text.
				dispatcher.post(new CTPError(NotifyChanges.CHANNEL, "Error fetching person data, " + e.getLocalizedMessage(), 500, dispatcher) );
			}
	}


	private CTPPacket encodeFetchRequest(String pId) {
		// The id is used both at the end of the destination and inside the body. For "self", the
		// body is {"id":"self"}.
		return CTPPacket.encodeRequest(SERVICE_PERSON_FETCH + pId, "{\"id\"" + ":" + "\"" + pId + "\"}");
	}


}
