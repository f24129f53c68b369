package com.syvonex.engage.core.usersearch;

import java.util.Set;

/**
 * Looks people up by JID, fetching the ones not held locally.
 */
public interface PersonRepository {
    /**
     * Void: any people it fetches are not handed back to the caller.
     */
    void fetchJIDs(Set<String> jids);
}
