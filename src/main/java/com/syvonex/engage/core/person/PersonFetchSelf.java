/*
 * Deferred action that holds a PersonSynchroniser. Its perform returns a NopAction without calling
 * the synchroniser, so no request is sent.
 */
package com.syvonex.engage.core.person;

import android.content.Context;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

public class PersonFetchSelf implements Action {
	private PersonSynchroniser personSynchroniser;


	public PersonFetchSelf(PersonSynchroniser pPersonSynchroniser) {
		personSynchroniser = pPersonSynchroniser;
	}

	public Action perform(Context context) {
		return new NopAction();
	}
}
