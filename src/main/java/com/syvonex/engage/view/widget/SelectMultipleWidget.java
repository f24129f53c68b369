/*
 * Shows a lookup field that allows several choices. Each selected option is stored under its own
 * binding, field binding + "." + id, with the id as its value. The constructor builds one
 * LookupChoice per lookup and marks a choice as selected by giving it the stored key. Stored
 * values that match no lookup are added as "unknown" choices. doClick opens a checkbox dialog in
 * lookupArray order, and onClick maps each tick back by index to add or clear that binding.
 */
package com.syvonex.engage.view.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.elements.Field;
import com.syvonex.engage.core.masterdata.Lookup;
import com.syvonex.engage.core.masterdata.LookupString;
import com.heapanalytics.android.internal.HeapInternal;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Renders an element as a multiple select.
 */
public class SelectMultipleWidget extends Widget implements DialogInterface.OnMultiChoiceClickListener {

    /**
     * A non-null binding means the choice is selected and records the key its value is stored
     * under.
     */
    private class LookupChoice {
        Lookup lookup;
        String binding;

        LookupChoice(Lookup lookup, String binding) {
            this.lookup = lookup;
            this.binding = binding;
        }
    }

    private final ArrayList<LookupChoice> lookupArray;
    private final TextView tvValue;

    public SelectMultipleWidget(Context context, DataNotifier notifier, Field field, Map<String, ArrayList<Lookup>> lookup_map, Map<String, Object> values) {
        super(context, notifier, field, values);

        if (field.getReadonly()) {
            initialize(context, R.layout.widget_multiple_select_readonly);
            tvValue = findViewById(R.id.text_multiple_select);
        }
        else {
            initialize(context, R.layout.widget_multiple_select);
            tvValue = findViewById(R.id.text_multiple_select);
            tvValue.setOnClickListener(view -> {
                HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
                doClick();
            });
        }

        // convert from lookup to lookup choice
        lookupArray = new ArrayList<>();
        // If no list exists for the lookup name, the only choices are stored values added below as
        // unknown.
        ArrayList<Lookup> lookups = lookup_map.get(field.getLookup());
        if (lookups != null) {
            for (Lookup lk : lookups) {
                LookupChoice lc = new LookupChoice(lk, null);
                lookupArray.add(lc);
            }
        }

        TreeMap<String,Object> sorted = new TreeMap<>(values);
        // The sorted sub-map keeps only keys that start with binding + ".", so for binding
        // "colors" it takes "colors.a" but not "colorsX".
        Map<String,Object> slice = sorted.subMap(field.getBinding() + ".", field.getBinding() + "." + Character.MAX_VALUE);
        for (Map.Entry<String,Object> entry : slice.entrySet()) {
            // check if the value is in the lookup list.
            boolean found = false;
            try {
                // Entries whose value cannot be read as a String are skipped by the catch below.
                String value = (String) getValueFromList(values, entry.getKey());
                for (LookupChoice l : lookupArray) {
                    if (l.lookup.getId().equals(value)) {
                        l.binding = entry.getKey();
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // An unmatched value gets a choice with the "unknown" description and its
                    // stored key, so it still shows as selected.
                    lookupArray.add(new LookupChoice(new LookupString(value, context.getString(R.string.unknown), ""), entry.getKey()));
                }
            }
            catch (ClassCastException | IllegalArgumentException | NullPointerException ignore) {}


        }

        setSelectedText();
    }

    private void setSelectedText() {
        StringBuilder text = new StringBuilder();

        for (LookupChoice lookup : lookupArray) {
            // Only selected choices are listed, joined by a comma and a line break.
            if (lookup.binding != null) {
                if (text.length() > 0) {
                    text.append(",\n");
                }
                text.append(lookup.lookup.getDesc());
            }
        }

        HeapInternal.suppress_android_widget_TextView_setText(tvValue, text.toString());
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

        // Ignores indexes beyond the current choices.
        if (which >= lookupArray.size()) {
            return;
        }

        LookupChoice lookup = lookupArray.get(which);
        if (isChecked && lookup.binding == null) {
            // select, and was not previously selected
            lookup.binding = field.getBinding() + "." + lookup.lookup.getId();
            notifier.onDataValueChanged(lookup.binding, lookup.lookup.getId());
        }
        else if (!isChecked && lookup.binding != null) {
            // unselect and was previously selected
            notifier.onDataValueChanged(lookup.binding);
            lookup.binding = null;
        }

        setSelectedText();
    }

    // make a string array of the lookups and display in a dialog
    private void doClick() {
        String[] list = new String[lookupArray.size()];
        boolean[] checked = new boolean[lookupArray.size()];
        for (int i = 0; i < lookupArray.size(); i++) {
           list[i] = lookupArray.get(i).lookup.getDesc();
           // The ticks come from binding state, and the arrays follow lookupArray order so onClick
           // can index straight back into it.
           checked[i] = lookupArray.get(i).binding != null;
        }

        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(field.getLabel());
        b.setMultiChoiceItems(list, checked, this);
        b.show();
    }

}
