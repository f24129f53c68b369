package com.syvonex.engage.core.forms;

import java.util.List;
import java.util.UUID;

/**
 * Starts requests to the forms server; results arrive by server-initiated actions.
 */
public interface FormSynchroniser {
    /**
     * Initiate a fetch of form data to ensure the system has up to date
     * versions of the given flow modules
     *
     * @param store
     * @param modules
     * @param lang
     */
    void fetch(IFlowStore store, List<String> modules, String lang);

    /**
     * Initiate a fetch a single specific flow
     * @param flowID
     * @param lang
     */
    void fetchOne(UUID flowID, String lang);
}
