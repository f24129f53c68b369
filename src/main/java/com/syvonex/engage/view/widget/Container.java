/*
 * Lets a view be inserted among children at a given position.
 */
package com.syvonex.engage.view.widget;

import android.view.View;

public interface Container {
    void addView(View view, int index);
}
