/*
 * Looks up each UUID in the local person table, one query per id, and hands the unknown ones
 * together to the synchroniser in a single call.
 */
package com.syvonex.engage.core.usersearch;

import android.content.Context;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

import java.util.HashSet;
import java.util.Set;

/**
 * Fetches the people whose UUIDs are not yet in the local store; nothing is sent when all are.
 */
public class FetchUUIDAction implements Action {

    private final PersonDao dao;
    private final PersonSynchroniser synchroniser;
    private final Set<String> uuids;

    public FetchUUIDAction(PersonDao dao, PersonSynchroniser synchroniser, Set<String> uuids) {
        this.dao = dao;
        this.synchroniser = synchroniser;
        this.uuids = uuids;
    }

    @Override
    public Action perform(Context context) {
        Set<String> missing = new HashSet<>();
        for (String uuid : uuids) {
            // A UUID counts as known if any stored row has it, since fetchByUUID returns the first
            // match.
            if (dao.fetchByUUID(uuid) == null) {
                missing.add(uuid);
            }
        }
        if (!missing.isEmpty()) {
            synchroniser.fetchByUUID(missing);
        }
        return new NopAction();
    }
}
