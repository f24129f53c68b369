/*
 * Shows a single lookup field as a spinner. It copies the lookup list, puts an empty entry first,
 * and appends the stored value as "unknown" when it is not in the list, then selects it. Choosing
 * the empty entry clears the binding, and any other entry stores its id. The hint under the
 * spinner follows the chosen entry.
 */
package com.syvonex.engage.view.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.elements.Field;
import com.syvonex.engage.core.masterdata.Lookup;
import com.syvonex.engage.core.masterdata.LookupString;
import com.heapanalytics.android.internal.HeapInternal;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * Renders an element as a single select
 */
public class SelectSingleWidget extends Widget {

    /**
     * Compared by id to tell that nothing is chosen, and never stored as a value.
     */
    private static final LookupString emptyLookup = new LookupString(new UUID(0, 0).toString(), "", "");

    public SelectSingleWidget(Context context, DataNotifier notifier, Field field, Map<String, ArrayList<Lookup>> lookup, Map<String, Object> values) {
        super(context, notifier, field, values);

        initialize(context, R.layout.widget_single_select);

        Spinner spinner = findViewById(R.id.spinner_single_select);
        spinner.setEnabled(!field.getReadonly());
        ArrayList<Lookup> lookups = lookup.get(field.getLookup());
        if (lookups == null) {
            lookups = new ArrayList<>();
        }
        else {
            // create a copy of the lookups so the shared lookup list is not modified
            lookups = new ArrayList<>(lookups);
        }
        // Index 0 is always the empty entry, so the user can clear the field.
        lookups.add(0, emptyLookup);

        Lookup currentValue;
        try {
            String lookupId = (String) getValueFromList(values, field.getBinding());
            // The "unknown" description is shown only if this entry is appended below.
            currentValue = new LookupString(lookupId, this.getContext().getString(R.string.unknown), "");

            // if the value is not in the lookup list, add it as an unknown entry so the
            // current value can still be shown as selected.
            if (lookups.indexOf(currentValue) == -1) {
                lookups.add(currentValue);
            }
        }
        catch (ClassCastException | IllegalArgumentException | NullPointerException ignore) {
            // On failure the selection falls to the empty entry at index 0.
            currentValue = emptyLookup;
        }

        ArrayAdapter<Lookup> adapter = new ArrayAdapter<Lookup>(getContext(), android.R.layout.simple_spinner_dropdown_item, lookups);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(lookups.indexOf(currentValue));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                HeapInternal.capture_android_widget_AdapterView_OnItemSelectedListener_onItemSelected(view);
                Lookup selected = (Lookup) parent.getItemAtPosition(position);
                // handle selected value
                if (emptyLookup.getId().equals(selected.getId())) {
                    // remove the value from in-memory data model
                    notifier.onDataValueChanged(field.getBinding());
                }
                else {
                    // inform the in-memory data model with the new value
                    notifier.onDataValueChanged(field.getBinding(), selected.getId());
                }

                // update hint
                TextView hint = findViewById(R.id.hint);
                // The hint is hidden when the chosen entry has no hint text.
                if (selected.getHint().isEmpty()) {
                    hint.setVisibility(View.GONE);
                }
                else {
                    HeapInternal.suppress_android_widget_TextView_setText(hint, selected.getHint());
                    hint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
