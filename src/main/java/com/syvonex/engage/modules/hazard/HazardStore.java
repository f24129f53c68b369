package com.syvonex.engage.modules.hazard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public interface HazardStore {
    long updateSyncStatus(Hazard hazard);
    /**
     * newHazard tells the store whether this is a first write of the hazard.
     */
    long replace(Hazard hazard, boolean newHazard);
    /**
     * Without include_closed, closed hazards are listed only while a sync is pending or has failed.
     */
    long fetchCardList(List<Hazard> hazardList, boolean include_closed);
    Hazard fetchOne(UUID uuid);
    ArrayList<Hazard> fetchAll(int sort_by, int sort_order);
    long delete(Hazard hazard);
}
