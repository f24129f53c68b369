package com.syvonex.engage.core.forms;

import com.syvonex.engage.core.forms.elements.Flow;

import java.util.List;
import java.util.Set;

/**
 * Storage of flows keyed by id, with language used to pick which one fetch returns.
 */
public interface IFlowStore {
    /**
     * Fetches the a flow specified by flowID in the requested language
     *
     * @param flowID the flow to fetch
     * @param lang the language to return the flow in
     *
     * @return the requested flow in the specified language or null if not found
     */
    Flow fetch(String flowID, String lang);

    /**
     * Gets a list of all active flows, regardless of module.
     *
     * @return List<Flow> of all active flows
     */
    List<Flow> fetchActive();

    /**
     * Gets a list of all active flows in the given module
     * @param module
     * @return List<Flow> of all flows corresponding to the provided module.
     */
    List<Flow> fetchActive(String module);

    /**
     * Gets a list of all unique doctypes for the provided named module.
     *
     * @param module the module for which to get the doctypes
     * @return Set<String> of doctypes
     */
    Set<String> getDocTypes(String module);

    /**
     * Stores a flow to the database. Insert if flow does not exist, update otherwise.
     *
     * @param flow the flow to store
     */
    void store(Flow flow);
}
