/*
 * Queued action that, when performed, submits its one hazard through the synchroniser's capture
 * and returns a no-op action; the constructor takes the hazard before the synchroniser.
 */
package com.syvonex.engage.modules.hazard;

import android.content.Context;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

public class CaptureAction implements Action {

    private Hazard hazard;
    private HazardSynchroniser hazardSynchroniser;

    public CaptureAction(Hazard hazard, HazardSynchroniser hazardSynchroniser) {
        this.hazard = hazard;
        this.hazardSynchroniser = hazardSynchroniser;
    }

    @Override
    public Action perform(Context context) {
        this.hazardSynchroniser.capture(this.hazard);
        return new NopAction();
    }
}
