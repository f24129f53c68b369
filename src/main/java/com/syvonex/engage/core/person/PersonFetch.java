/*
 * Deferred action that, when performed, hands its id list to PersonSynchroniser.fetch. It returns
 * a NopAction, so no follow-up action is chained here.
 */
package com.syvonex.engage.core.person;

import android.content.Context;
import android.util.Log;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

import java.util.List;

public class PersonFetch implements Action {
	private List<String> ids;
	private PersonSynchroniser personSynchroniser;


	public PersonFetch(List<String> pIds, PersonSynchroniser pPersonSynchroniser) {

		// pIds must be non-null already at construction, because its size is read here rather than
		// in perform.
		Log.d("ENGAGE", "Perform PersonFetch for " + pIds.size());
		ids = pIds;
		personSynchroniser = pPersonSynchroniser;
	}

	public Action perform(Context context) {
		personSynchroniser.fetch(ids);
		return new NopAction();
	}
}
