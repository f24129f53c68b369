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
     * clearList controls whether hazardList is emptied before results are added.
     */
    long fetchCardList(List<Hazard> hazardList, boolean clearList);
    Hazard fetchOne(UUID uuid);
    ArrayList<Hazard> fetchAll(int status, int q_action);
    long delete(Hazard hazard);
}
