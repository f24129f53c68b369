package com.syvonex.engage.core.ctp;

import com.syvonex.engage.network.CTPPacket;

import java.util.List;

/**
 * The CTPRequestProcessor is an interface for objects who process CTP requests.
 */

public interface CTPRequestProcessor {

    /**
     * Handles one received packet; processRequestList is its batched form.
     */
    void processRequest(CTPPacket request);

    void processRequestList(final List<CTPPacket> requests);

    /**
     * Binds a server-initiated action to a channel; the second overload also takes a registration
     * code.
     */
    void register(final String channel, final ServerInitiatedAction action);

    void register(final String channel, final String regCode, final ServerInitiatedAction action);

}
