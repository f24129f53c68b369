/*
 * Requests a permissions fetch for one user id and a list of module numbers.
 */
package com.syvonex.engage.core.permissions;

import java.util.List;

public interface PermissionsSynchronizer {
    void fetchV3(String jid, List<Integer> modules);
}
