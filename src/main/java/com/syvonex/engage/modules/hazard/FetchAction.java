/*
 * Carries a filter in a FetchInfo holder and, when performed, reads the full stored hazard list
 * and hands both to the synchroniser in one call, returning a no-op action.
 */
package com.syvonex.engage.modules.hazard;

import android.content.Context;

import com.syvonex.engage.model.EffectiveDAO;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

/**
 * Requests hazards from the server together with all local hazards, newest first.
 */
public class FetchAction implements Action {

    private FetchInfo fetchInfo;
    private HazardSynchroniser hazardSynchroniser;
    private HazardStore hazardStore;

    public FetchAction(FetchInfo fetchInfo, HazardSynchroniser hazardSynchroniser, HazardStore hazardStore) {
        this.fetchInfo = fetchInfo;
        this.hazardSynchroniser = hazardSynchroniser;
        this.hazardStore = hazardStore;
    }

    @Override
    public Action perform(Context context) {
        // The local list is read at perform time, not at construction, so it reflects the store as
        // it is when the action runs.
        this.hazardSynchroniser.fetch(fetchInfo, hazardStore.fetchAll(EffectiveDAO.SORT_BY_DATE_REPORTED, EffectiveDAO.SORT_ORDER_DESCENDING));
        return new NopAction();
    }

    /**
     * Holder for the filter with no setter, so its value is fixed at construction.
     */
    public static class FetchInfo {
        private String filter;

        public FetchInfo(String filter) {
            this.filter = filter;
        }

        public String getFilter() {
            return filter;
        }
    }
}
