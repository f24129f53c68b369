/*
 * Shows a single lookup field as read-only text. It reads the stored id, looks for an equal entry
 * in the field's lookup list and shows that entry's description. If no entry matches, it shows the
 * probe, whose description is empty. If reading fails or no list exists, the resulting exception
 * is caught and the empty placeholder is shown.
 */
package com.syvonex.engage.view.widget;

import android.content.Context;
import android.widget.TextView;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.elements.Field;
import com.syvonex.engage.core.masterdata.Lookup;
import com.syvonex.engage.core.masterdata.LookupString;
import com.heapanalytics.android.internal.HeapInternal;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class SelectSingleROWidget extends Widget {

    private static final LookupString emptyLookup = new LookupString(new UUID(0, 0).toString(), "", "");

    public SelectSingleROWidget(Context context, DataNotifier notifier, Field field, Map<String, ArrayList<Lookup>> lookup, Map<String, Object> values) {
        super(context, notifier, field, values);

        initialize(context, R.layout.widget_single_select_read_only);

        TextView textView = findViewById(R.id.text_single_select);

        Lookup currentValue;
        ArrayList<Lookup> lookups = lookup.get(field.getLookup());

        try {
            String lookupId = (String) getValueFromList(values, field.getBinding());
            currentValue = new LookupString(lookupId,"","");
            // indexOf relies on the lookup type's equals; if no list exists, the
            // NullPointerException falls to the catch.
            int i = lookups.indexOf(currentValue);
            if (i != -1) {
                currentValue = lookups.get(i);
            }
        }
        catch (ClassCastException | IllegalArgumentException | NullPointerException ignore) {
            currentValue = emptyLookup;
        }

        HeapInternal.suppress_android_widget_TextView_setText(textView,currentValue.getDesc());
    }
}
