package com.syvonex.engage.modules.hazard;

import android.content.Context;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;

/**
 * Responsible for storing the hazard in the persistence layer.
 */
public class StoreHazard implements Action
{
    private Dispatcher dispatcher;
    private HazardStore hazardStore;
    private Hazard hazard;

    public StoreHazard(Hazard hazard, HazardStore hazardStore, Dispatcher dispatcher)
    {
        this.hazardStore = hazardStore;
        this.dispatcher = dispatcher;
        this.hazard = hazard;
    }

    /**
     * Revision 0 marks a hazard that has never been stored, so it is inserted; any other revision
     * is treated as an existing row and updated.
     */
    @Override
    public Action perform(Context context)
    {
        // Insert a new hazard or update an existing one; a failed insert is reported as an error.
        if (hazard.getRevision() == 0)
        {
            if (!hazard.insert(hazardStore))
            {
                // Code 901 is posted on the hazard sync channel so the failed local insert reaches
                // the same listeners as sync errors.
                dispatcher.post(new CTPError(HazardSynchroniserImpl.NOTIFY_CHANNEL, "Failed to store Hazard", 901, dispatcher));
            }
        }
        else
        {
            hazard.update();
        }

        // Return a NopAction to indicate that the processing has completed.
        return new NopAction();
    }
}
