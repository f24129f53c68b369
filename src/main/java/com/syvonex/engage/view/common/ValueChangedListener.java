/*
 * Callback that receives a widget's view id with its new Tag or text value.
 */
package com.syvonex.engage.view.common;

import com.syvonex.engage.model.Tag;

public interface ValueChangedListener {
    void onValueChanged(int widgetID, Tag value);
    void onValueChanged(int widgetID, String value);

}
