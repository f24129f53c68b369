/*
 * Saves a newly captured hazard and, when the network allows it, starts a sync. perform posts a
 * StoreHazard action to the dispatcher, then checks connectivity. Without a usable network it
 * posts a CTPError and stops; otherwise it posts a HazardSync. A NopAction is returned either way.
 */
package com.syvonex.engage.modules.hazard;

import android.content.Context;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;
import com.syvonex.engage.utils.NetworkHelper;

public class HazardCapture implements Action {
    private Dispatcher dispatcher;
    private Hazard hazard;
    private HazardStore hazardStore;
    private HazardSynchroniser hazardSynchroniser;
    private FetchAction.FetchInfo fetchInfo;
    private NetworkHelper networkHelper;
    private boolean wifiOnly;

    public HazardCapture(Hazard newHazard, HazardStore store, HazardSynchroniser synchroniser,
                         Dispatcher dispatcher, FetchAction.FetchInfo fetchInfo,
                         NetworkHelper networkHelper, boolean wifiOnly) {
        this.hazardStore = store;
        this.hazardSynchroniser = synchroniser;
        this.dispatcher = dispatcher;
        this.hazard = newHazard;
        this.fetchInfo = fetchInfo;
        this.networkHelper = networkHelper;
        this.wifiOnly = wifiOnly;
    }

    @Override
    public Action perform(Context context) {
        // Posted before the connectivity check so the hazard is kept locally even offline and can
        // be submitted by a later sync.
        dispatcher.post(new StoreHazard(hazard, hazardStore, dispatcher));

        if(!connectionAvailable())
            return new NopAction();

        dispatcher.post(new HazardSync(fetchInfo, hazardSynchroniser, dispatcher, hazardStore));

        return new NopAction();
    }

    private boolean connectionAvailable() {

        // wifiOnly decides both which network is accepted and which error code is reported.
        if (!networkHelper.isDataSyncNetworkAvailable(wifiOnly)) {
            int errorType = wifiOnly ? Dispatcher.Result.RequiresWifiConnection.toValue()
                    : Dispatcher.Result.RequiresInternetConnection.toValue();
            dispatcher.post(new CTPError("com.syvonex.engage.HAZARD_SYNC_SERVICE", "", errorType, dispatcher));
            return false;
        }

        return true;
    }

}
