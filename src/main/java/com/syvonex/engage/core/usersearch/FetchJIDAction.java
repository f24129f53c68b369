/*
 * Checks each JID against the local person table one query at a time and passes only the unknown
 * ones, in one set, to the synchroniser.
 */
package com.syvonex.engage.core.usersearch;

import android.content.Context;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

import java.util.HashSet;
import java.util.Set;

/**
 * Fetches the people whose JIDs are not yet in the local store; nothing is sent when all are.
 */
public class FetchJIDAction implements Action {

    private final PersonDao dao;
    private final PersonSynchroniser synchroniser;
    private final Set<String> jids;

    public FetchJIDAction(PersonDao dao, PersonSynchroniser synchroniser, Set<String> jids) {
        this.dao = dao;
        this.synchroniser = synchroniser;
        this.jids = jids;
    }

    @Override
    public Action perform(Context context) {
        // For example, jids {a, b} with only a stored gives missing {b}; an empty jids set sends
        // nothing.
        Set<String> missing = new HashSet<>();
        for (String jid : jids) {
            if (dao.fetchByJID(jid) == null) {
                missing.add(jid);
            }
        }
        if (!missing.isEmpty()) {
            synchroniser.fetchByJID(missing);
        }
        // Returns a NopAction whether or not a fetch was asked for.
        return new NopAction();
    }
}
