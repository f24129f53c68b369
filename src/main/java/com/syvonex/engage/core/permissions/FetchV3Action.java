/*
 * Wraps a permissions fetch as an Action. The user id and module list given at construction go to
 * the synchronizer's fetchV3 when perform runs, and the returned NopAction means nothing follows.
 */
package com.syvonex.engage.core.permissions;

import android.content.Context;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.NopAction;

import java.util.ArrayList;
import java.util.List;

public class FetchV3Action implements Action {
    private final String jid;
    private final List<Integer> modules;
    PermissionsSynchronizer permissionsSynchronizer;

    public FetchV3Action(String jid, ArrayList<Integer> modules,PermissionsSynchronizer permissionsSynchronizer) {
        this.jid = jid;
        this.modules = modules;
        this.permissionsSynchronizer=permissionsSynchronizer;

    }
    @Override
    public Action perform(Context context) {
        permissionsSynchronizer.fetchV3(jid, modules);
        return new NopAction();
    }
}
