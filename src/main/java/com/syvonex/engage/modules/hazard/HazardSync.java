/*
 * Scans every stored hazard, newest report first. Each hazard waiting for submission gets a
 * CaptureAction posted, and hazards whose response wait has expired are put back to pending. After
 * the scan, a FetchAction is posted to pull hazards through the synchroniser.
 */
package com.syvonex.engage.modules.hazard;

import android.content.Context;

import com.syvonex.engage.model.EffectiveDAO;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;

import java.util.ArrayList;

public class HazardSync implements Action {
    private FetchAction.FetchInfo fetchInfo;
    private HazardSynchroniser hazardSynchroniser;
    private Dispatcher dispatcher;
    private HazardStore hazardStore;

    public HazardSync(FetchAction.FetchInfo fetchInfo, HazardSynchroniser synchroniser,
                      Dispatcher dispatcher, HazardStore hazardStore) {
        this.fetchInfo = fetchInfo;
        this.hazardSynchroniser = synchroniser;
        this.dispatcher = dispatcher;
        this.hazardStore = hazardStore;
    }

    @Override
    public Action perform(Context context) {
        ArrayList<Hazard> hazards = hazardStore.fetchAll(EffectiveDAO.SORT_BY_DATE_REPORTED, EffectiveDAO.SORT_ORDER_DESCENDING);

        for(Hazard hazard : hazards) {
            if(hazard.needsSubmision()) {
                dispatcher.post(new CaptureAction(hazard, hazardSynchroniser));
            } else if(hazard.hasSyncWaitingTimeoutExpired()) {
               hazard.setSyncPending();
               hazard.updateSyncStatus(hazardStore);
            }
        }

        // Posted after all capture actions, so captures are queued first.
        dispatcher.post(new FetchAction(fetchInfo, hazardSynchroniser, hazardStore));

        return new NopAction();
    }
}
