/*
 * Callback receiving a binding together with its new values.
 */
package com.syvonex.engage.view.widget;

public interface DataObserver {
    void dataChanged(String binding, Object... values);
}
