package com.syvonex.engage.core.ctp;

import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;

/**
 * An action started by the server; fromCTP builds one from a received packet.
 */

public interface ServerInitiatedAction extends Action {

    /**
     * May return null when the packet cannot be mapped to an action.
     */
    Action fromCTP(CTPPacket packet);

}
