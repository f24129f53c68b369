/*
 * Applies a person record fetched through the self path. It copies name, job title, email and UUID
 * into UserDetailsStore, then adds the same Person to PersonStore and notifies CHANNEL. Its
 * fromCTP produces only a NopAction, because the instances that do work come from
 * NotifyChanges.fromCTP.
 */
package com.syvonex.engage.core.person;

import android.content.Context;

import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.core.user.UserDetailsStore;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;

public class NotifyMyChanges implements ServerInitiatedAction {


	/**
	 * This has the same value as NotifyChanges.CHANNEL, so listeners on the person channel hear
	 * about both kinds of update.
	 */
	public static final String CHANNEL = "com.syvonex.engage.person_service";


    private Dispatcher dispatcher;
    private PersonStore personStore;
    private UserDetailsStore userDetailsStore;
	private Person person;



    public NotifyMyChanges(Dispatcher dispatcher, PersonStore pUserStore,
                      UserDetailsStore pApiUserStore, Person pPerson) {

        this.dispatcher = dispatcher;
        this.personStore = pUserStore;
        this.userDetailsStore = pApiUserStore;
	    this.person = pPerson;

    }

    @Override
    public Action perform(Context context) {
	    // Fields that were missing from the payload arrive as null and are passed to the store as
	    // null. User details are written before the notification is sent.
	    userDetailsStore.setFullName(person.getName());
	    userDetailsStore.setJobTitle(person.getJobTitle());
	    userDetailsStore.setEmailAddress(person.getEmail());
	    userDetailsStore.setUUID(person.getUUID());
	    personStore.addUser(person);
        dispatcher.notify(CHANNEL);
        return new NopAction();
    }

    @Override
    public Action fromCTP(CTPPacket pkt) {
        // Not used: NotifyMyChanges is only created from the NotifyChanges CTP action
	    return new NopAction();
    }

}
