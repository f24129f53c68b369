/*
 * Array adapter for FormTag items that makes disabled tags unselectable and shows them in grey,
 * with enabled ones in black.
 */
package com.syvonex.engage.view.incident;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class FormTagAdapter extends ArrayAdapter<FormTag> {

    FormTagAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public boolean isEnabled(int position) {
        // A null item counts as disabled.
        FormTag tag = super.getItem(position);
        return tag != null && tag.isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = view.findViewById(android.R.id.text1);

        if (tv != null) {
            int color = isEnabled(position) ? Color.BLACK : Color.GRAY;
            tv.setTextColor(color);
        }
        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false tells the list that some rows may be disabled, so it asks
        // isEnabled(position) for each row.
        return false;
    }
}
