/*
 * An Action whose perform does no work and returns a new NopAction.
 */
package com.syvonex.engage.platform;

import android.content.Context;

public class NopAction implements Action {
    @Override
    public Action perform(Context context) {
        return new NopAction();
    }
}
