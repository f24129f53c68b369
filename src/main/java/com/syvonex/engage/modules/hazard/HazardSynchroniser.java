/*
 * Sends one hazard, or fetches hazards given the previously held list.
 */
package com.syvonex.engage.modules.hazard;

import java.util.List;

public interface HazardSynchroniser {
    void capture (Hazard hazard);
    void fetch (FetchAction.FetchInfo fetchInfo, List<Hazard> lastHazards);
}
