/*
 * Contract for sending person fetches and searches to the remote store.
 */
package com.syvonex.engage.core.usersearch;

import java.util.Set;

public interface PersonSynchroniser {

    void fetchByJID(Set<String> jids);
    void fetchByUUID(Set<String> uuids);
    void search(SearchFilter searchFilter);

}
